// Stand-in for the agent library's date helper.
package com.eg;

import java.util.Date;

public class EgDateInfo {
  /** Returns the current date as text. */
  public String egetDate() {
    return new Date().toString();
  }
}
