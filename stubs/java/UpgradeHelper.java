/**
 * Stand-in for the agent upgrade program's helper interface: the calls that the upgrade program
 * makes on a helper while it installs an upgrade.
 */
public interface UpgradeHelper {
  void preInstallProcessing();

  void filePreProcessing(String filename);

  void filePostProcessing(String filename);

  void postInstallProcessing();
}
