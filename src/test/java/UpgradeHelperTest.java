/*
 * Tests the upgrade helper against a fresh temporary install folder, either through
 * AutoUpgrade.main with a second temporary upgrade folder or by calling its methods directly. Each
 * test then inspects what the helper left behind: jar entries, backup files, the log under
 * agent/logs, the written manifest and started processes. The jar helpers write and read
 * name-to-text pairs, so expectations can be stated as plain maps.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeHelperTest {
  /**
   * JUnit injects a new empty folder for each test; one test reassigns it to a subfolder, and
   * helper() and log() then follow the new value.
   */
  @TempDir Path install;

  private static void writeJar(Path jar, String... namesAndContents) throws IOException {
    Files.createDirectories(jar.getParent());
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      // Arguments alternate entry name and entry text, so an odd count throws on the missing last
      // text.
      for (int i = 0; i < namesAndContents.length; i += 2) {
        out.putNextEntry(new JarEntry(namesAndContents[i]));
        out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  private static Map<String, String> readJar(Path jar) throws IOException {
    // Sorted by name so that a failed map comparison prints entries in a stable order; a repeated
    // entry name keeps only its last text.
    Map<String, String> entries = new TreeMap<>();
    try (JarInputStream in = new JarInputStream(Files.newInputStream(jar))) {
      JarEntry entry;
      while ((entry = in.getNextJarEntry()) != null) {
        entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return entries;
  }

  private ega_win2016_719_29I helper() throws IOException {
    // The log folder is created before the helper is built, because log() reads
    // agent/logs/autoupgrade.log.
    Files.createDirectories(install.resolve("agent/logs"));
    // Passes the folder with a trailing separator, the same form AutoUpgrade.main hands the
    // helper.
    return new ega_win2016_719_29I(install + File.separator);
  }

  private String log() throws IOException {
    return new String(Files.readAllBytes(install.resolve("agent/logs/autoupgrade.log")), StandardCharsets.UTF_8);
  }

  @Test
  void upgradeMergesTheOldJarIntoTheNewOne(@TempDir Path upgrade) throws IOException {
    helper();
    writeJar(install.resolve("lib/eg_agent.jar"), "only_old.txt", "old", "Test_ex.class", "ex", "both.txt", "old");
    writeJar(upgrade.resolve("lib/eg_agent.jar"), "both.txt", "new", "only_new.txt", "new", "Test_ex.class", "new");
    writeJar(install.resolve("lib/other.jar"), "x", "old");
    writeJar(upgrade.resolve("lib/other.jar"), "x", "new");

    AutoUpgrade.main(new String[] {install.toString(), upgrade.toString()});

    // Traced from the jars above: only_old.txt survives from the old jar, both.txt takes the new
    // text, and Test_ex.class keeps the old text "ex" even though the new jar had "new".
    Map<String, String> expected = new TreeMap<>();
    expected.put("only_old.txt", "old");
    expected.put("Test_ex.class", "ex");
    expected.put("both.txt", "new");
    expected.put("only_new.txt", "new");
    assertEquals(expected, readJar(install.resolve("lib/eg_agent.jar")));
    assertFalse(Files.exists(install.resolve("lib/eg_agent.jar.old")));
    assertFalse(Files.exists(install.resolve("lib/other.jar.old")));
    assertTrue(log().contains("Has been renamed to " + install.resolve("lib/eg_agent.jar.old")));
  }

  @Test
  void missingBackupOrMissingJarIsLoggedAsError() throws IOException {
    UpgradeHelper helper = helper();
    writeJar(install.resolve("lib/eg_agent.jar"), "a.txt", "new");
    byte[] before = Files.readAllBytes(install.resolve("lib/eg_agent.jar"));

    // With no eg_agent.jar.old present, the post step must log an error and leave the jar byte for
    // byte unchanged.
    helper.filePostProcessing("lib" + File.separator + "eg_agent.jar");
    assertTrue(log().contains("ERROR ega_win2016_719_29I:addICTestsToAgentJar()  eg_agent.jar.old does not exist"));
    assertArrayEquals(before, Files.readAllBytes(install.resolve("lib/eg_agent.jar")));

    Files.delete(install.resolve("lib/eg_agent.jar"));
    // With the jar deleted, the pre step has nothing to rename and must log that failure.
    helper.filePreProcessing("lib" + File.separator + "eg_agent.jar");
    assertTrue(log().contains("ERROR ega_win2016_719_29I:backupTheFile()Could not rename existing "));
  }

  @Test
  void postInstallWritesTheManifestAndStartsThePatch() throws Exception {
    // A space in the install path checks that paths with spaces reach the manifest and the patch
    // command.
    install = install.resolve("agent home");
    UpgradeHelper helper = helper();
    for (String name : new String[] {"agent/lib/a.jar", "agent/lib/ext/b.ZIP", "agent/lib/notes.txt",
        "ega_win2016_719_29I.class"}) {
      Files.createDirectories(install.resolve(name).getParent());
      Files.createFile(install.resolve(name));
    }
    Files.createDirectories(install.resolve("bin"));
    Files.createDirectories(install.resolve("lib"));
    Files.write(install.resolve("bin/updatepatch.bat"), "touch \"$1/patched\"\n".getBytes(StandardCharsets.UTF_8));

    helper.postInstallProcessing();

    String manifest = new String(Files.readAllBytes(install.resolve("lib/manifest.txt")), StandardCharsets.UTF_8);
    assertTrue(manifest.startsWith("Class-Path: ") && manifest.endsWith("\r\n"), manifest);
    // The manifest must list the .jar and the upper-case .ZIP relative to lib, skip notes.txt, and
    // also name ngdbc.jar although no such file exists.
    assertEquals(new HashSet<>(Arrays.asList("../agent/lib/a.jar", "../agent/lib/ext/b.ZIP", "../agent/lib/ngdbc.jar")),
        new HashSet<>(Arrays.asList(manifest.substring("Class-Path: ".length()).trim().split("\\s+"))));
    assertFalse(Files.exists(install.resolve("ega_win2016_719_29I.class")));
    // The patch runs apart from the helper, so this waits up to 100 polls of 50 ms, about five
    // seconds, for its marker file.
    for (int i = 0; i < 100 && !Files.exists(install.resolve("patched")); i++) {
      Thread.sleep(50);
    }
    assertTrue(Files.exists(install.resolve("patched")));
  }

  @Test
  void postInstallDoesNothingWhileNetFlowRuns(@TempDir Path bin) throws Exception {
    UpgradeHelper helper = helper();
    // A copy of sleep named eGNetFlowAgent, run for 60 seconds, gives the helper a live process
    // with that name to find.
    Path service = Files.copy(new File("/bin/sleep").toPath(), bin.resolve("eGNetFlowAgent"),
        StandardCopyOption.COPY_ATTRIBUTES);
    Process netFlow = new ProcessBuilder(service.toString(), "60").start();
    try {
      helper.postInstallProcessing();
    } finally {
      // Killed in finally so the sleeping process never outlives the test, even when the helper
      // throws.
      netFlow.destroy();
    }
    assertFalse(Files.exists(install.resolve("lib/manifest.txt")));
    assertTrue(log().contains("This agent is used for NetFlow monitoring."));
  }

  @Test
  void replaceAndRemoveFile() throws IOException {
    ega_win2016_719_29I helper = helper();
    assertEquals("a+b+c", helper.replace("a-b-c", "-", "+"));
    // Matches are replaced left to right without overlap: "aaa" has one "aa" at the start, giving
    // "baa".
    assertEquals("baa", helper.replace("aaa", "aa", "ba"));
    // An empty or null pattern returns the input unchanged, and a null input yields null.
    assertEquals("abc", helper.replace("abc", "", "x"));
    assertNull(helper.replace(null, "a", "x"));
    assertEquals("abc", helper.replace("abc", null, "x"));

    Path file = Files.createFile(install.resolve("f.txt"));
    Path dir = Files.createDirectory(install.resolve("empty"));
    helper.removeFile(file.toString());
    helper.removeFile(dir.toString());
    assertFalse(Files.exists(file) || Files.exists(dir));
  }
}
