package org.fendetec.updater;

import java.io.File;
import java.net.URL;

import javax.swing.JCheckBox;

/**
 * what is known about one module: installed here, offered by a server or saved from an earlier
 * scan.
 */
public class ModuleInfo {
  public String moduleName;
  public String moduleClassName;
  public String localVersion;
  public String remoteVersion;
  public String moduleDescription;
  // null when unknown
  public Long remoteByteSize;
  // bits: 2 = a BlueJ release, 4 = system extension, 8 = user extension
  public int moduleType;
  public boolean hasLocalInfo;
  // the information URL that the installed extension gives
  public URL moduleUrl;
  public URL remoteJarUrl;
  public File localJarFile;
  public File localBackupFile;
  public File remoteJarFile;
  public File moduleDownloadDir;
  public JCheckBox updateCheckbox;
  public JCheckBox deleteCheckbox;

  public boolean hasSameClass(ModuleInfo module) {
    // moduleClassName must not be null on this module.
    return moduleClassName.equals(module.moduleClassName);
  }

  /**
   * compares the text of the remote jar URLs: URL.equals would resolve the host names.
   */
  public boolean hasSameRemote(ModuleInfo module) {
    // this module's remoteJarUrl must not be null; a null one on the other gives "null", which
    // never matches.
    return remoteJarUrl.toString().equals(String.valueOf(module.remoteJarUrl));
  }

  public boolean hasModuleType(int typeBit) {
    // e.g. type 12 has bits 4 and 8, so both are true and 2 is false.
    return (moduleType & typeBit) != 0;
  }

  /**
   * take the remote version, jar and description and make sure that an enabled update checkbox
   * exists.
   */
  public void mergeRemoteInformation(ModuleInfo remote) {
    // name, class, local version and local jar stay those of the installed module.
    remoteVersion = remote.remoteVersion;
    remoteJarUrl = remote.remoteJarUrl;
    remoteByteSize = remote.remoteByteSize;
    moduleDescription = remote.moduleDescription;
    if (updateCheckbox == null) {
      updateCheckbox = new JCheckBox();
    }
    // enabled even when the box existed already, since it may have been disabled before.
    updateCheckbox.setEnabled(true);
  }

  public String toString() {
    return moduleName + " class=" + moduleClassName + " local=" + localVersion + " remote=" + remoteVersion
        + " url=" + remoteJarUrl + " jar=" + localJarFile;
  }
}
