// Stand-in for the agent library's utilities: runs a command and collects its output lines.
package com.egurkha.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class EgUtilities {
  public static EgUtilities createInstance() {
    return new EgUtilities();
  }

  /**
   * Runs the command and waits for it. The first element of the result is the list of its output
   * lines.
   */
  public ArrayList getExecOutputLines(String command) throws IOException, InterruptedException {
    Process process = Runtime.getRuntime().exec(command);
    ArrayList<String> lines = new ArrayList<String>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
    } finally {
      reader.close();
    }
    process.waitFor();
    ArrayList<Object> result = new ArrayList<Object>();
    result.add(lines);
    return result;
  }
}
