package org.fendetec.updater;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.JCheckBox;

import bluej.extensions.Extension;

/**
 * finds the extensions installed in the lib and user extension folders.
 */
public class LocalScan {
  private final Stat stat;

  public LocalScan(Stat stat) {
    this.stat = stat;
  }

  /**
   * return a module for every extension jar of the two extension folders.
   */
  public ArrayList scanInstalled() {
    ArrayList modules = new ArrayList();
    // 4 and 8 are the ModuleInfo type bits; a jar in both folders gives two modules.
    scanFolder(modules, stat.libExtensionsDir, 4);
    scanFolder(modules, stat.userExtensionsDir, 8);
    return modules;
  }

  /**
   * add a module of the given type for each extension jar of the folder. other jars are logged.
   */
  private void scanFolder(ArrayList modules, File folder, int moduleType) {
    File[] jars = folder.listFiles();
    // listFiles gives null for a missing or unreadable folder, which then adds nothing.
    for (int nd = 0; (jars != null) && (nd < jars.length); nd++) {
      if (jars[nd].getName().endsWith(".jar") == false) {
        continue;
      }
      try {
        modules.add(newModuleInfo(jars[nd], moduleType));
      }
      catch (Exception e) {
        stat.updateDialog.logWriteln("LocalScan: not an extension " + jars[nd] + " " + e);
      }
    }
  }

  /**
   * make the extension class named by the jar's manifest as BlueJ does and ask it about itself.
   */
  private ModuleInfo newModuleInfo(File jar, int moduleType) throws Exception {
    JarFile jarFile = new JarFile(jar);
    // a jar without manifest or Main-Class throws here and is skipped by the caller.
    String className = jarFile.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
    jarFile.close();
    // with the updater's loader as parent the jar's loader asks it first, so Extension is the same
    // class and the cast below works.
    ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
    // only the getters are called on this instance; its startup is never run.
    Extension extension = (Extension) loader.loadClass(className).newInstance();
    ModuleInfo module = new ModuleInfo();
    module.moduleName = extension.getName();
    module.moduleClassName = className;
    module.localVersion = extension.getVersion();
    module.moduleDescription = extension.getDescription();
    module.moduleUrl = extension.getURL();
    module.moduleType = moduleType;
    module.localJarFile = jar;
    module.moduleDownloadDir = jar.getParentFile();
    // only a delete box here: the update box comes from mergeRemoteInformation once a server
    // offers the module.
    module.deleteCheckbox = new JCheckBox();
    return module;
  }
}
