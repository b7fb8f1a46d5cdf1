/*
 * builds per test BlueJ's lib and user extension folders, a server folder and a temporary folder,
 * and points the updater at them through system properties. tests install the updater's own
 * classes as a jar, write the server's extensions.xml, start the updater and drive its frame
 * through component lookups. polling helpers wait for the background scan and for child processes,
 * giving up after about 30 seconds.
 */
package org.fendetec.updater;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import bluej.extensions.BlueJ;

/**
 * BlueJ's folders, a server folder read through file: URLs, and the updater started in them as
 * BlueJ starts it.
 */
public abstract class UpdaterTestCase {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  protected File lib;
  protected File user;
  protected File server;
  protected File temp;

  @Before
  public void makeFolders() throws Exception {
    // the extensions subfolders match the paths startup builds from BlueJ's lib and user config
    // folders, whose parents start passes to BlueJ.
    lib = folder.newFolder("lib", "extensions");
    user = folder.newFolder("user", "extensions");
    server = folder.newFolder("server");
    temp = folder.newFolder("temp");
    // Extupdater reads java.io.tmpdir at each startup, so later starts see this temp folder; the
    // URL key is the one XmlParser asks BlueJ for.
    System.setProperty("java.io.tmpdir", temp.toString());
    System.setProperty("extension.updater.defaultUrl", new File(server, "extensions.xml").toURI().toString());
  }

  @After
  public void closeWindows() {
    // disposed frames can still be listed by Frame.getFrames, which is why start compares against
    // the frames that existed before.
    for (Window window : Window.getWindows()) {
      window.dispose();
    }
  }

  /** installs the updater's classes as user extension jar, with the manifest that BlueJ reads */
  protected File installUpdater() throws Exception {
    File jar = new File(user, "extupdater.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Extupdater.class.getName());
    Path classes = Paths.get(Extupdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
      // walks the tree holding Extupdater's compiled classes; backslashes become slashes because
      // jar entry names use '/'.
      for (Object file : Files.walk(classes).filter(Files::isRegularFile).toArray()) {
        out.putNextEntry(new JarEntry(classes.relativize((Path) file).toString().replace('\\', '/')));
        Files.copy((Path) file, out);
      }
    }
    return jar;
  }

  /** writes the server's extensions.xml with these entries */
  protected void serve(String entries) throws Exception {
    write(new File(server, "extensions.xml"), "<extensions-list>" + entries + "</extensions-list>");
  }

  protected static File write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** starts the updater as BlueJ does and returns its dialog once the scan is ready */
  protected JFrame start() throws Exception {
    List<Frame> before = Arrays.asList(Frame.getFrames());
    new Extupdater().startup(new BlueJ(lib.getParentFile(), user.getParentFile()));
    for (Frame frame : Frame.getFrames()) {
      if ((before.contains(frame) == false) && frame.getTitle().equals("Extensions manager")) {
        // a label reading Ready marks the scan as done, whether or not the dialog was made
        // visible, as unreadableServerIsSkipped needs.
        waitUntil(() -> find(frame, JLabel.class).stream().anyMatch(label -> "Ready".equals(((JLabel) label).getText())));
        return (JFrame) frame;
      }
    }
    throw new AssertionError("no dialog");
  }

  /** the new, installed and old modules tables */
  protected static JTable table(JFrame dialog, int index) {
    // the index follows find's depth-first component order.
    return (JTable) find(dialog, JTable.class).get(index);
  }

  protected static void click(JFrame dialog, String text) throws Exception {
    for (Component button : find(dialog, AbstractButton.class)) {
      if (text.equals(((AbstractButton) button).getText())) {
        // every button with that text is clicked on the event dispatch thread, and the call waits
        // for each click to finish.
        SwingUtilities.invokeAndWait(((AbstractButton) button)::doClick);
      }
    }
  }

  /** waits until the renamers that the dialog started, before it asked to close BlueJ, have ended */
  protected static void waitForRenamers() throws Exception {
    waitUntil(() -> Arrays.stream(Window.getWindows()).anyMatch(window -> (window instanceof JDialog) && window.isShowing()));
    // after a JDialog shows, the child processes of this JVM are polled until none remain, so file
    // checks run after the renamers exited.
    waitUntil(() -> ProcessHandle.current().children().count() == 0);
  }

  protected static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  protected static List<Component> find(Container container, Class<?> type) {
    List<Component> found = new ArrayList<>();
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        found.add(component);
      }
      // a matching container is added before its own matches, giving depth-first order.
      if (component instanceof Container) {
        found.addAll(find((Container) component, type));
      }
    }
    return found;
  }

  protected static void waitUntil(Callable<Boolean> condition) throws Exception {
    for (int tries = 0; condition.call() == false; tries++) {
      // 300 tries 100 ms apart give about 30 seconds before the test fails.
      if (tries == 300) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(100);
    }
  }
}
