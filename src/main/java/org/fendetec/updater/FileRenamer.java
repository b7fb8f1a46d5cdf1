package org.fendetec.updater;

import java.io.File;

/**
 * finishes a change in its own Java VM, after BlueJ has let go of the files: deletes each file
 * given as argument, and renames each NEW_<name> of the working folder to <name>, replacing the
 * old <name>. what fails is tried again once a second, for two minutes at the most.
 */
public class FileRenamer {
  private static final int MAX_TRIES = 120;

  public static void main(String[] args) throws InterruptedException {
    // the working folder is where the NEW_ files are looked for, so the process must be started in
    // that folder.
    File folder = new File(System.getProperty("user.dir"));
    // '&' deletes and renames at every try
    for (int tries = 1; (deleteFiles(args) & renameNewFiles(folder)) == false; tries++) {
      // with the one-second sleep, 120 tries come to about two minutes; exit code 1 tells the
      // starter that files are left.
      if (tries == MAX_TRIES) {
        System.err.println("FileRenamer: giving up in " + folder);
        System.exit(1);
      }
      Thread.sleep(1000);
    }
  }

  /**
   * delete the files that still exist. true if none is left.
   */
  private static boolean deleteFiles(String[] names) {
    boolean done = true;
    for (int nd = 0; nd < names.length; nd++) {
      File file = new File(names[nd]);
      // a file that is already gone counts as done, so a try after a partial success can still
      // succeed.
      if (file.exists() && (file.delete() == false)) {
        done = false;
      }
    }
    return done;
  }

  /**
   * rename each NEW_<name> of the folder to <name>. true if none is left.
   */
  private static boolean renameNewFiles(File folder) {
    boolean done = true;
    String[] names = folder.list();
    for (int nd = 0; nd < names.length; nd++) {
      if (names[nd].startsWith("NEW_")) {
        // cuts the four characters of "NEW_": NEW_a.jar becomes a.jar.
        File target = new File(folder, names[nd].substring(4));
        // renameTo can fail on some platforms when the target exists; a failed delete shows up as
        // a failed rename below.
        target.delete();
        if (new File(folder, names[nd]).renameTo(target) == false) {
          done = false;
        }
      }
    }
    return done;
  }
}
