package org.fendetec.updater;

import java.io.File;

import bluej.extensions.BlueJ;
import bluej.extensions.Extension;

/**
 * the extension that BlueJ starts: it makes the updater's parts and checks for new modules.
 */
public class Extupdater extends Extension {
  public boolean isCompatible() {
    return true;
  }

  /**
   * fill the global info, register the preferences panel and scan in the background. the dialog
   * pops up only when newly released modules exist.
   */
  public void startup(BlueJ bluej) {
    // the folders are set before any part is made, and every part keeps this one stat, so later
    // fields are seen by all of them.
    Stat stat = new Stat();
    stat.bluej = bluej;
    stat.libExtensionsDir = new File(bluej.getSystemLibDir(), "extensions");
    stat.userExtensionsDir = new File(bluej.getUserConfigDir(), "extensions");
    stat.temporaryDir = new File(System.getProperty("java.io.tmpdir"));
    stat.utils = new Utils(stat);
    stat.localScan = new LocalScan(stat);
    stat.xmlParser = new XmlParser(stat);
    stat.preferences = new Preferences(stat);
    bluej.setPreferenceGenerator(stat.preferences);
    // the dialog is made after the parts: until its constructor returns stat.updateDialog is null,
    // and scanning and downloading log through it.
    stat.updateDialog = new UpdaterDialog(stat);
    // false: the dialog stays hidden unless new modules are found; the preferences button passes
    // true.
    stat.updateDialog.checkNow(false);
  }

  public String getName() {
    return "Extensions manager";
  }

  public String getVersion() {
    return "1.0";
  }
}
