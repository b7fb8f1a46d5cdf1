/*
 * Stand-in for BlueJ's extension API, which no registry serves: only the members that the
 * updater calls, and a main() that plays BlueJ's part. It is compiled for the tests and the
 * start, and left out of extupdater.jar.
 */
package bluej.extensions;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * what an extension sees of BlueJ. BlueJ properties are Java system properties, so -Dname=value
 * sets them; extension properties are kept in memory.
 */
public class BlueJ {
  private final File systemLibDir;
  private final File userConfigDir;
  private final ArrayList preferenceGenerators = new ArrayList();
  /**
   * Here extension properties live only in memory and all extensions share them. BlueJ keeps them
   * per extension and saves them between runs.
   */
  private final Properties extensionProperties = new Properties();

  public BlueJ(File systemLibDir, File userConfigDir) {
    this.systemLibDir = systemLibDir;
    this.userConfigDir = userConfigDir;
  }

  public File getSystemLibDir() {
    return systemLibDir;
  }

  public File getUserConfigDir() {
    return userConfigDir;
  }

  public void setPreferenceGenerator(PreferenceGenerator generator) {
    // Each call adds another panel here. BlueJ keeps one generator per extension.
    preferenceGenerators.add(generator);
  }

  public String getBlueJPropertyString(String name, String defaultValue) {
    return System.getProperty(name, defaultValue);
  }

  public String getExtensionPropertyString(String name, String defaultValue) {
    return extensionProperties.getProperty(name, defaultValue);
  }

  public void setExtensionPropertyString(String name, String value) {
    extensionProperties.setProperty(name, value);
  }

  /**
   * plays BlueJ's part: args are the BlueJ lib folder and the user config folder. starts the
   * extension jars of both extensions folders and shows the preferences they registered.
   */
  public static void main(String[] args) {
    BlueJ bluej = new BlueJ(new File(args[0]).getAbsoluteFile(), new File(args[1]).getAbsoluteFile());
    bluej.startExtensions(new File(bluej.systemLibDir, "extensions"));
    bluej.startExtensions(new File(bluej.userConfigDir, "extensions"));
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    for (int nd = 0; nd < bluej.preferenceGenerators.size(); nd++) {
      PreferenceGenerator generator = (PreferenceGenerator) bluej.preferenceGenerators.get(nd);
      generator.loadValues();
      panel.add(generator.getPanel());
    }
    JFrame frame = new JFrame("Preferences");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setContentPane(panel);
    frame.pack();
    frame.setVisible(true);
  }

  /**
   * make and start the Main-Class of every jar in the folder.
   */
  private void startExtensions(File folder) {
    File[] jars = folder.listFiles();
    for (int nd = 0; (jars != null) && (nd < jars.length); nd++) {
      if (jars[nd].getName().endsWith(".jar") == false) {
        continue;
      }
      try {
        JarFile jarFile = new JarFile(jars[nd]);
        String className = jarFile.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
        jarFile.close();
        ClassLoader loader = new URLClassLoader(new URL[] { jars[nd].toURI().toURL() });
        Extension extension = (Extension) loader.loadClass(className).newInstance();
        if (extension.isCompatible()) {
          extension.startup(this);
        }
      }
      catch (Exception e) {
        System.err.println("Cannot start extension " + jars[nd] + ": " + e);
      }
    }
  }
}
