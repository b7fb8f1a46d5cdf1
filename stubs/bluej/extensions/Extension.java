/*
 * Stand-in for BlueJ's extension API, which no registry serves: only the members that the
 * updater calls. It is compiled for the tests and the start, and left out of extupdater.jar.
 */
package bluej.extensions;

import java.net.URL;

/**
 * the class that an extension jar names as its Main-Class. BlueJ makes it with its no-argument
 * constructor, asks isCompatible() and then calls startup().
 */
public abstract class Extension {
  public abstract boolean isCompatible();

  public abstract void startup(BlueJ bluej);

  public abstract String getName();

  public abstract String getVersion();

  public String getDescription() {
    return null;
  }

  /**
   * the address where more information about the extension can be found
   */
  public URL getURL() {
    return null;
  }
}
