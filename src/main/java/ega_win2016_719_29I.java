/*
 * Upgrade hooks for eg_agent.jar and the agent class path. Before eg_agent.jar is replaced it is
 * renamed to eg_agent.jar.old, and after the new jar lands the two are merged into one jar. After
 * install, sc is asked whether the eGNetFlowAgent service is running; if not, lib/manifest.txt
 * gets a Class-Path built from the jars and zips under agent/lib, updatepatch.bat is started, and
 * in either case the helper's own class file is removed. The merge depends on the .old file from
 * the pre step, so the file hooks must run in that order. Progress and errors are appended to
 * autoupgrade.log.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

public class ega_win2016_719_29I implements UpgradeHelper {
  /**
   * Prefix for every path built here, mostly joined by plain concatenation with no separator, so
   * the value is expected to end with one.
   */
  private String egInstallDir = null;
  /**
   * Fixed at construction; each log write reopens this file in append mode.
   */
  private String egAgentAutoUpgradeOut = null;
  public static final String fileSeparator = System.getProperty("file.separator");

  public ega_win2016_719_29I(String installdir) {
    // Store the location of the agent install directory.
    egInstallDir = installdir;
    egAgentAutoUpgradeOut = egInstallDir + "agent"+ fileSeparator + "logs"+ fileSeparator + "autoupgrade.log";
  }


  public void preInstallProcessing() {
  }


  /**
   * Only a file whose last path part is eg_agent.jar is backed up; any other file passes through
   * untouched.
   */
  public void filePreProcessing(String filename) {
    File f = new File(egInstallDir + filename);
    if (f.getName().equals("eg_agent.jar")) {
      backupTheFile(filename);
    }
  }


  /**
   * The merge reads lib/eg_agent.jar and lib/eg_agent.jar.old, so it only finds the backup when
   * filename pointed into lib.
   */
  public void filePostProcessing(String filename) {
    File f = new File(egInstallDir + filename);
    if (f.getName().equals("eg_agent.jar")) {
        updateEgAgentJar();
     }
  }


  private void backupTheFile(String filename) {
    File f1 = new File(egInstallDir + filename);
    File f2 = new File(egInstallDir + filename + ".old");
    // renameTo returns false rather than throwing; if it fails no .old file exists and the later
    // merge stops at its existence check.
    if (f1.renameTo(f2)) {
      writeToAgentAutoUpgradeLog("", "", "Has been renamed to " + f2.toString());
    } else {
     writeToAgentAutoUpgradeLog("ERROR",
       "ega_win2016_719_29I:backupTheFile()",
       "Could not rename existing " + f1);
      writeToAgentAutoUpgradeLog("ERROR", "ega_win2016_719_29I:backupTheFile()", "Please manually update the file " + f1);
    }
  }

  /**
   * Synchronized so writers through this instance don't interleave lines. The line is type, a
   * space, then callingMethod and message with no gap, so ("", "", "x") writes " x". If the file
   * can't be opened the message is dropped after a stderr note.
   */
  synchronized private void writeToAgentAutoUpgradeLog(String type, String callingMethod, String message)  {
    PrintWriter pw;
    new EgDateInfo().egetDate();
    new EgConfigInfo("agent");
    try {
        pw = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
    } catch(Exception ex) {
        System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file ");
        return;
    }
    pw.println(type+ " "+callingMethod + message);
        pw.close();
  }

  /**
   * Builds the merged jar in lib/eg_agent_tmp.jar, then deletes the new and old jars and renames
   * the temp jar to eg_agent.jar. Entries are written as fresh JarEntry objects, so only names and
   * bytes carry over. On any IO failure the error is logged and the originals stay, since deletion
   * comes only after both copies finish.
   */
  private void updateEgAgentJar() {
    JarInputStream jis = null;
    JarOutputStream out = null;
    try {    
      File tempEgAgentJarFileName = new File(egInstallDir + "lib" + fileSeparator +"eg_agent_tmp.jar");
      // The FileOutputStream below truncates this file, so content left by an earlier run is
      // overwritten.
      if(!tempEgAgentJarFileName.exists()) {
        tempEgAgentJarFileName.createNewFile();
      }
      File oldEgAgentJarFileName = new File(egInstallDir + "lib" + fileSeparator +"eg_agent.jar.old");
      // Without the backup there is nothing to merge, and the new jar stays as installed.
      if (!oldEgAgentJarFileName.exists()) {
        writeToAgentAutoUpgradeLog("ERROR", "ega_win2016_719_29I:addICTestsToAgentJar()", "  eg_agent.jar.old does not exist");
        writeToAgentAutoUpgradeLog("ERROR", "ega_win2016_719_29I:addICTestsToAgentJar()", "  eg_agent.jar.old does not exist");
        return;
      }
      jis = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator +"eg_agent.jar"));
      JarEntry nextJarEntry=null;
      // Used as a set of the new jar's names; the value repeats the key.
      Hashtable jarEntries = new Hashtable();
      while((nextJarEntry = jis.getNextJarEntry()) !=  null) {
        String jarEntryName = nextJarEntry.getName();
        jarEntries.put(jarEntryName,jarEntryName);
        jis.closeEntry();
      }
      jis.close();
      jis = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator +"eg_agent.jar.old"));
      out = new JarOutputStream(new FileOutputStream(egInstallDir + "lib" + fileSeparator +"eg_agent_tmp.jar"));
      nextJarEntry=null;
      Hashtable copiedEntries = new Hashtable();
      while((nextJarEntry = jis.getNextJarEntry()) !=  null) {
        String jarEntryName = nextJarEntry.getName();
        // Old entries are kept when the new jar lacks them or when they end in _ex.class. Example:
        // new holds a.class and b_ex.class, old holds a.class, b_ex.class and c.class; this pass
        // copies b_ex.class and c.class, and the next adds a.class from the new jar.
        if(!jarEntryName.endsWith("_ex.class") && jarEntries.get(jarEntryName) != null) {
          continue;
        }
        out.putNextEntry(new JarEntry(jarEntryName));
        // Recorded so the second pass skips these names; writing a name twice would make
        // JarOutputStream throw a ZipException.
        copiedEntries.put(jarEntryName,jarEntryName);
        // Transfer bytes from the jar file to the output file
        byte [] buf = new byte[1024];
        int len=0;
        // read returns -1 at the end of the current entry, not the whole jar, so this copies one
        // entry's bytes.
        while ((len = jis.read(buf, 0, buf.length)) != -1) {
          out.write(buf, 0, len);
        }
        jis.closeEntry();
        out.closeEntry();
      }
      jis.close();
      // The new jar is copied after the kept old entries, except the "_ex.class" entries that the
      // old jar already gave, so the merged jar holds both sets and the old "_ex.class" copies win.
      jis = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator +"eg_agent.jar"));
      while((nextJarEntry = jis.getNextJarEntry()) !=  null) {
        String jarEntryName = nextJarEntry.getName();          
        if(copiedEntries.get(jarEntryName) != null) {
          continue;
        }
        out.putNextEntry(new JarEntry(jarEntryName));
        // Transfer bytes from the jar file to the output file
        byte [] buf = new byte[1024];
        int len=0;
        while ((len = jis.read(buf, 0, buf.length)) != -1) {
          out.write(buf, 0, len);
        }
        jis.closeEntry();
        out.closeEntry();
      }
      jis.close();
      out.close();
      File agentJarFileName = new File(egInstallDir + "lib" + fileSeparator +"eg_agent.jar");
      // Each delete result is logged as true or false; eg_agent.jar must be gone first because
      // renameTo may fail when the target exists.
      writeToAgentAutoUpgradeLog("", "", "deleting eg_agent.jar file....."+agentJarFileName.delete());
      writeToAgentAutoUpgradeLog("", "", "deleting eg_agent_old.jar file....."+oldEgAgentJarFileName.delete());
      // If the rename fails nothing is logged and the merged content stays in eg_agent_tmp.jar.
      if(tempEgAgentJarFileName.renameTo(agentJarFileName)) {
        writeToAgentAutoUpgradeLog("", "", "Newly created eg_agent_tmp.jar has been renamed to eg_agent.jar");
      }
    } catch(InterruptedIOException e) {
      writeToAgentAutoUpgradeLog("ERROR", "ega_win2016_719_29I:addICTestsToAgentJar()", e.toString());
    } catch(FileNotFoundException e) {
      writeToAgentAutoUpgradeLog("ERROR", "ega_win2016_719_29I:addICTestsToAgentJar()", e.toString());
    } catch(IOException e) {
      writeToAgentAutoUpgradeLog("ERROR", "ega_win2016_719_29I:addICTestsToAgentJar()", e.toString());
    } finally {
      try { if(jis != null) jis.close(); } catch(IOException e) { }
      try { if(out != null) out.close(); } catch(IOException e) { }
    }
  }

  /**
   * Starts the process and returns at once, without waiting or reading its output, so the script's
   * result is not known here.
   */
  private void executeCommand(String[] cmd) {
    try {
      Runtime.getRuntime().exec(cmd);
    } catch(Exception ex) {
      ex.printStackTrace();
      writeToAgentAutoUpgradeLog("ERROR", "ega_win2016_719_29I:executeCommand()", ex.toString());
    }
  }

  public void postInstallProcessing() {
    // make sure this is not netFlow agent
    // if not then modify the classpath with the new ngdbc.jar

    if(!isNetFlowServiceRunning() ) {
      updateManifest();
      // "call" keeps cmd.exe from stripping the quotes that an install path with spaces gets.
      executeCommand(new String[] {"cmd.exe", "/c", "call", egInstallDir+"/bin/updatepatch.bat", egInstallDir});
    } else {
      writeToAgentAutoUpgradeLog("", "", "This agent is used for NetFlow monitoring. Update is not performed at this time to remove log4j. Please wait for the next agent update.:");
    }

    // Runs whether or not the manifest branch ran.
    File classFile = new File (egInstallDir + "ega_win2016_719_29I.class");
    if (classFile.exists()) {
      classFile.delete();
    }
    // Logged even when the file was absent or the delete returned false.
    writeToAgentAutoUpgradeLog("", "", "Deleted helper class ega_win2016_719_29I.class");
  }

  /**
   * File.delete removes only a file or an empty directory; anything else stays, with no error
   * reported.
   */
  public void removeFile(String dirPath) {
    try {
      File dir = new File(dirPath);
      if (dir != null && dir.exists()) {
        dir.delete();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes lib/manifest.txt as one Class-Path header in UTF-8 ending in CRLF. Failures are printed
   * to stderr only and never reach the upgrade log.
   */
  private void updateManifest() {
    String agentDir="agent";
    String oriClassPathPrefix = "../" + agentDir + "/lib/";
    String libDir = egInstallDir + "/lib/";
    OutputStreamWriter os = null;
    try {  
      // Scans egInstallDir/agent/lib/ recursively, naming each jar as ../agent/lib/ plus its path
      // below that folder.
      String classPath = buildClassPath(oriClassPathPrefix, egInstallDir + "/" + agentDir + "/lib/","");
      // The trim drops the first leading space and the last line break, so the header value starts
      // and ends on a path. A space then separates ngdbc.jar from that last path.
      classPath = classPath.trim();
      classPath = classPath + " ../agent/lib/ngdbc.jar";
      try {
        os = new OutputStreamWriter(new FileOutputStream(libDir+"manifest.txt"), "UTF-8");
        os.write("Class-Path: " + classPath +"\r\n");
      } catch(Exception ex) {
        ex.printStackTrace();
      } finally {
        try {
          if(os !=  null) {
            os.close();
          }
        } catch(Exception ex) { }
      }
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if(os !=  null) {
          os.close();
        }
      } catch(Exception ex) { }
    }
  }

  /**
   * Recursively adds every .jar and .zip (case-insensitive) under dirPath to classPathSet and
   * returns the longer string. Subfolder names are appended to both prefix and dirPath, so dirPath
   * must end with a separator. A missing or unreadable folder makes listFiles return null and
   * leaves classPathSet unchanged; order follows listFiles, which is unspecified.
   */
  public String buildClassPath(String oriClassPathPrefix , String dirPath,
     String classPathSet) {
    File dirFile = new File(dirPath);
    File[] fileArray = dirFile.listFiles();
    if(fileArray !=  null && fileArray.length > 0) {
      String fileName, lowerCaseName;
      int len = fileArray.length;
      for(int i = 0; i < len; i++) {
        if(fileArray[i].isFile()) {
          fileName = fileArray[i].getName();
          lowerCaseName = fileName.toLowerCase();
          if (lowerCaseName.endsWith(".jar") || lowerCaseName.endsWith(".zip")) {
            String classPathEntry;
            if(oriClassPathPrefix.endsWith("/")) {
              classPathEntry = oriClassPathPrefix + fileName;
            } else {
              classPathEntry = oriClassPathPrefix + "/" + fileName;
            }
            // Each entry is space, path, CRLF, space: the space after the break marks a manifest
            // continuation line, the one before the path separates it from the last. For a.jar
            // then b.jar this gives " ../agent/lib/a.jar\r\n  ../agent/lib/b.jar\r\n ", which
            // reads as "../agent/lib/a.jar ../agent/lib/b.jar".
            classPathSet = classPathSet + " " + classPathEntry + "\r\n ";
          }
        } else if(fileArray[i].isDirectory()) {
          fileName = fileArray[i].getName();
          if( !fileName.endsWith("/"))
            fileName = fileName +"/";
          // The subfolder's result replaces classPathSet, so entries from all levels gather in one
          // string.
          classPathSet = buildClassPath(oriClassPathPrefix + fileName,
           dirPath + fileName, classPathSet);
        }
      }
    }
    return classPathSet;
  }

  /**
   * Replaces every non-overlapping match, left to right. Null input or search, an empty search, a
   * null replacement or no match return input itself.
   */
  public String replace(String input, String searchStr, String replStr) {
    if (input == null || searchStr == null) {
        return input;
    }
    if (searchStr.length() == 0 || replStr == null) {
        return input;
    }
    int n = input.indexOf(searchStr);
    if (n < 0) {
        return input;
    }
    char []  chars = input.toCharArray();
    int replLen = replStr.length();

    // Example: input "a.b.c", search ".", replacement "::" gives growth 1 and capacity 5 + 16 =
    // 21; the loop appends "a::", "b::", then the tail "c". The builder still grows if there are
    // more matches.
    int increment = replLen - searchStr.length();
    increment = (increment < 0)?0:increment;
    // Reserve extra room for up to 16 longer replacements.
    increment = 16 * increment;
    StringBuilder buf = new StringBuilder(input.length() + increment);

    int last = 0;
    while (n >= 0) {
      buf.append(chars, last, n - last).append(replStr);
      // Searching resumes past the match, so inserted text is never rescanned.
      last = n + searchStr.length();
      n = input.indexOf(searchStr, last);
    }
    buf.append(chars, last, input.length() - last);
    return buf.toString();
  }


 /**
  * Returns true only when a trimmed sc output line starts with STATE and contains RUNNING after
  * its start, as in "STATE : 4 RUNNING". A missing service, empty output or any exception gives
  * false.
  */
 private boolean isNetFlowServiceRunning() {
   String query = "sc query eGNetFlowAgent";

   boolean serviceRunning = false;

   try {
     ArrayList outputList = EgUtilities.createInstance().getExecOutputLines(query);
     if(outputList != null && outputList.size() > 0) {
       // The first element is taken as the list of output lines; if it is not an ArrayList the
       // cast throws and the result is false.
       outputList = (ArrayList)outputList.get(0);
     }

     int queryOutputSize = 0;

     if(outputList != null ) {
       queryOutputSize = outputList.size();
     }
     String queryOutput;
     for(int i=0; i < queryOutputSize; i++) {
       queryOutput = (String)outputList.get(i);
       if(queryOutput == null || queryOutput.trim().length() == 0 ) {
         continue;
       }
       queryOutput  = queryOutput.trim();
       if(queryOutput.toUpperCase().startsWith("STATE") &&
             queryOutput.toUpperCase().indexOf("RUNNING") > 0  ) {
         serviceRunning = true;
         return serviceRunning;
       }
     }
   } catch(Exception ex) {
     ex.printStackTrace();
   }
   return serviceRunning;
 }
}
