import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Plays the agent upgrade program's part: drives the upgrade helper while it copies every file of
 * an upgrade folder into an agent install folder.
 *
 * <p>Usage: {@code AutoUpgrade INSTALL_DIR UPGRADE_DIR}
 */
public class AutoUpgrade {
  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: AutoUpgrade INSTALL_DIR UPGRADE_DIR");
      System.exit(2);
    }
    String installDir = args[0].endsWith(File.separator) ? args[0] : args[0] + File.separator;
    Path upgradeDir = Paths.get(args[1]);
    UpgradeHelper helper = new ega_win2016_719_29I(installDir);
    helper.preInstallProcessing();
    List<Path> files;
    try (Stream<Path> walk = Files.walk(upgradeDir)) {
      files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
    for (Path file : files) {
      String path = upgradeDir.relativize(file).toString();
      helper.filePreProcessing(path);
      Path target = Paths.get(installDir, path);
      Files.createDirectories(target.getParent());
      Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
      helper.filePostProcessing(path);
    }
    helper.postInstallProcessing();
  }
}
