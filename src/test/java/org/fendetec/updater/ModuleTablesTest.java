/*
 * checks which check boxes the tables let the user edit.
 */
package org.fendetec.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.Test;

public class ModuleTablesTest extends UpdaterTestCase {
  @Test
  public void equalVersionsAndVanishedModulesCannotBeUpdated() throws Exception {
    installUpdater();
    // the server offers the installed version 1.0 again, so the Update box stays locked while
    // Delete remains editable.
    serve("<extension><name>Updater</name><class>org.fendetec.updater.Extupdater</class><version>1.0</version>"
        + "<url>extupdater.jar</url></extension>");
    // an updater.xml entry that is neither installed nor served lands in the old modules table,
    // table 2, with its Install box locked.
    write(new File(user, "updater.xml"), "<extensions-list><extension><name>Gone</name><class>demo.Gone</class>"
        + "<version>3</version><url>gone.jar</url></extension></extensions-list>");
    JFrame dialog = start();
    JTable installed = table(dialog, 1);
    assertFalse(installed.isCellEditable(0, 1));
    assertTrue(installed.isCellEditable(0, 0));
    JTable old = table(dialog, 2);
    assertEquals("Gone", old.getValueAt(0, 1));
    assertFalse(old.isCellEditable(0, 0));
  }
}
