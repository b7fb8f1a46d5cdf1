/*
 * tests of the scan at startup: what the tables list, and whether the dialog pops up when a server
 * offers something new or nothing can be read.
 */
package org.fendetec.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.Test;

public class ExtupdaterTest extends UpdaterTestCase {
  @Test
  public void startupScansAndPopsUpWithWhatIsNew() throws Exception {
    installUpdater();
    // a file that is not a jar fails in LocalScan and is only logged, so the installed table still
    // has one row.
    write(new File(user, "broken.jar"), "not a jar");
    serve("<extension><name>Updater</name><class>org.fendetec.updater.Extupdater</class><version>2.0</version>"
        + "<url>extupdater.jar</url></extension>"
        + "<extension><name>Other</name><class>demo.Other</class><version>0.5</version><url>other.jar</url></extension>"
        + "<bluej><name>BlueJ</name><class>bluej.Boot</class><version>9</version><url>bluej.jar</url></bluej>");
    JFrame dialog = start();
    assertTrue(dialog.isVisible());
    JTable installed = table(dialog, 1);
    assertEquals(1, installed.getRowCount());
    assertEquals("1.0", installed.getValueAt(0, 3));
    // column 3 is the version Extupdater reports and column 4 the served one; the differing remote
    // leaves the Update box editable.
    assertEquals("2.0", installed.getValueAt(0, 4));
    assertTrue(installed.isCellEditable(0, 1));
    JTable newModules = table(dialog, 0);
    // the served updater entry matches the installed module, so only Other and the BlueJ release
    // count as new, in served order.
    assertEquals(2, newModules.getRowCount());
    assertEquals("Other", newModules.getValueAt(0, 1));
    assertEquals("BlueJ", newModules.getValueAt(1, 1));
  }

  @Test
  public void unreadableServerIsSkipped() throws Exception {
    installUpdater();
    JFrame dialog = start();
    assertFalse(dialog.isVisible());
    assertEquals(1, table(dialog, 1).getRowCount());
    assertEquals(0, table(dialog, 0).getRowCount());
  }
}
