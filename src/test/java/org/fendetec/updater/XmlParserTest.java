/*
 * checks that cancelling the update dialog unticks the offered extension and downloads nothing,
 * yet writes updater.xml, so a second start stays hidden and lists the extension in table 2
 * instead of the offer table.
 */
package org.fendetec.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JFrame;

import org.junit.Test;

public class XmlParserTest extends UpdaterTestCase {
  @Test
  public void cancelClearsTicksAndSavesWhatWasSeenAsOld() throws Exception {
    installUpdater();
    serve("<extension><name>Other</name><class>demo.Other</class><version>0.5</version><url>other.jar</url>"
        + "<size>5</size><description>one &amp; two</description></extension>");
    write(new File(server, "other.jar"), "other");
    JFrame dialog = start();
    assertTrue(dialog.isVisible());
    // ticks the first row so the test can see Cancel clear it.
    table(dialog, 0).setValueAt(Boolean.TRUE, 0, 0);
    click(dialog, "Cancel");
    File saved = new File(user, "updater.xml");
    // waits for the closing tag, since the file can exist before it is fully written.
    waitUntil(() -> saved.exists() && read(saved).trim().endsWith("</extensions-list>"));
    assertEquals(Boolean.FALSE, table(dialog, 0).getValueAt(0, 0));
    assertFalse(new File(user, "NEW_other.jar").exists());
    JFrame again = start();
    assertFalse(again.isVisible());
    assertEquals(0, table(again, 0).getRowCount());
    assertEquals("Other", table(again, 2).getValueAt(0, 1));
    assertTrue(table(again, 2).isCellEditable(0, 0));
    // selecting the row should show its description, with the &amp; entity decoded.
    table(again, 2).setRowSelectionInterval(0, 0);
    assertTrue(find(again, javax.swing.JTextArea.class).stream()
        .anyMatch(area -> "one & two".equals(((javax.swing.JTextArea) area).getText())));
  }
}
