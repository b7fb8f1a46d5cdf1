package org.fendetec.updater;

import java.io.File;

import bluej.extensions.BlueJ;

/**
 * global info shared by all parts of the updater.
 */
public class Stat {
  /**
   * all fields are filled by Extupdater.startup.
   */
  public BlueJ bluej;
  // <BlueJ lib>/extensions and <user config>/extensions
  public File libExtensionsDir;
  public File userExtensionsDir;
  /**
   * XmlParser sends the downloads of BlueJ releases here.
   */
  public File temporaryDir;
  // set once the dialog's constructor has returned
  public UpdaterDialog updateDialog;
  public Preferences preferences;
  public Utils utils;
  public LocalScan localScan;
  public XmlParser xmlParser;
}
