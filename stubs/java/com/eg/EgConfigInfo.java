// Stand-in for the agent library's configuration of one component.
package com.eg;

public class EgConfigInfo {
  public EgConfigInfo(String component) {
  }
}
