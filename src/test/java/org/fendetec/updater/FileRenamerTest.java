/*
 * runs FileRenamer as its own Java process on the compiled classes and checks what it leaves on
 * disk.
 */
package org.fendetec.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

public class FileRenamerTest extends UpdaterTestCase {
  @Test
  public void deletesTheArgumentsAndRenamesTheNewFilesOfItsFolder() throws Exception {
    File replaced = write(new File(user, "a.jar"), "old");
    write(new File(user, "NEW_a.jar"), "new");
    File deleted = write(new File(lib, "b.jar"), "b");
    String java = new File(System.getProperty("java.home"), "bin/java").toString();
    String classes = new File(FileRenamer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    // the working folder is the user folder, which FileRenamer takes from user.dir to look for
    // NEW_ files; b.jar from the lib folder is the argument to delete.
    Process renamer = new ProcessBuilder(java, "-cp", classes, FileRenamer.class.getName(), deleted.toString())
        .directory(user).inheritIO().start();
    // exit code 0 means every delete and rename succeeded before the 120 tries ran out.
    assertEquals(0, renamer.waitFor());
    assertEquals("new", read(replaced));
    assertFalse(new File(user, "NEW_a.jar").exists());
    assertFalse(deleted.exists());
  }
}
