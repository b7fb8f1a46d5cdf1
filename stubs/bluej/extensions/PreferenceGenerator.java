/*
 * Stand-in for BlueJ's extension API, which no registry serves: only the members that the
 * updater calls. It is compiled for the tests and the start, and left out of extupdater.jar.
 */
package bluej.extensions;

import javax.swing.JPanel;

/**
 * an extension's panel in BlueJ's preferences window.
 */
public interface PreferenceGenerator {
  JPanel getPanel();

  void loadValues();

  void saveValues();
}
