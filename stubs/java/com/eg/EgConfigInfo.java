// Stand-in for the agent library's configuration of one component.
package com.eg;

public class EgConfigInfo {
  private final String component;

  public EgConfigInfo(String component) {
    this.component = component;
  }
}
