/*
 * end-to-end tests of OK in the dialog: rows of the new and installed tables are ticked, then the
 * tests check which jars the download and the renamers leave in the user folder.
 */
package org.fendetec.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JFrame;

import org.junit.Test;

public class DownloadTest extends UpdaterTestCase {
  /**
   * an offered Other extension whose size String.format fills in; the served other.jar holds the 5
   * bytes of "other", so 5 matches and 6 does not.
   */
  private static final String OTHER = "<extension><name>Other</name><class>demo.Other</class><version>0.5</version>"
      + "<url>other.jar</url><size>%d</size></extension>";

  @Test
  public void installAndDeleteAreFinishedByTheRenamers() throws Exception {
    File updater = installUpdater();
    serve(String.format(OTHER, 5));
    write(new File(server, "other.jar"), "other");
    JFrame dialog = start();
    // row 0, column 0 is Install for Other in table 0 and Delete for the installed updater in
    // table 1.
    table(dialog, 0).setValueAt(Boolean.TRUE, 0, 0);
    table(dialog, 1).setValueAt(Boolean.TRUE, 0, 0);
    click(dialog, "OK");
    waitForRenamers();
    assertEquals("other", read(new File(user, "other.jar")));
    assertFalse(new File(user, "NEW_other.jar").exists());
    assertFalse(updater.exists());
    // besides the renamed and deleted jars, a copy of extupdater.jar is expected in the temporary
    // folder.
    assertTrue(new File(temp, "extupdater.jar").exists());
  }

  @Test
  public void updateReplacesTheJarOfTheSameName() throws Exception {
    File updater = installUpdater();
    serve("<extension><name>Updater</name><class>org.fendetec.updater.Extupdater</class><version>2.0</version>"
        + "<url>extupdater.jar</url></extension>");
    write(new File(server, "extupdater.jar"), "new updater");
    JFrame dialog = start();
    table(dialog, 1).setValueAt(Boolean.TRUE, 0, 1);
    click(dialog, "OK");
    waitForRenamers();
    assertEquals("new updater", read(updater));
    assertTrue(new File(temp, "extupdater.jar").exists());
  }

  @Test
  public void downloadOfTheWrongSizeLeavesNoFile() throws Exception {
    installUpdater();
    // size 6 against 5 served bytes makes downloadFileComplete delete what it wrote, so neither
    // NEW_other.jar nor other.jar may appear.
    serve(String.format(OTHER, 6));
    write(new File(server, "other.jar"), "other");
    JFrame dialog = start();
    table(dialog, 0).setValueAt(Boolean.TRUE, 0, 0);
    click(dialog, "OK");
    waitUntil(() -> dialog.isVisible() == false);
    assertFalse(new File(user, "NEW_other.jar").exists());
    assertFalse(new File(user, "other.jar").exists());
  }

  @Test
  public void downloadOfTheWrongSizeKeepsTheInstalledJar() throws Exception {
    File updater = installUpdater();
    long installed = updater.length();
    // the updater entry claims 99 bytes while 11 are served, so its download fails while Other's
    // succeeds; the installed jar must keep its length.
    serve(String.format(OTHER, 5) + "<extension><name>Updater</name><class>org.fendetec.updater.Extupdater</class>"
        + "<version>2.0</version><url>extupdater.jar</url><size>99</size></extension>");
    write(new File(server, "other.jar"), "other");
    write(new File(server, "extupdater.jar"), "new updater");
    JFrame dialog = start();
    table(dialog, 0).setValueAt(Boolean.TRUE, 0, 0);
    table(dialog, 1).setValueAt(Boolean.TRUE, 0, 1);
    click(dialog, "OK");
    waitForRenamers();
    assertEquals(installed, updater.length());
  }
}
