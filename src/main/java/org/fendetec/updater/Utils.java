package org.fendetec.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * downloads and copies files, showing the progress in the dialog.
 */
public class Utils {
  private final Stat stat;

  public Utils(Stat stat) {
    this.stat = stat;
  }

  /**
   * download 'from' into 'to'. true only if the download finished and, when a size is given, has
   * that size; otherwise the file is deleted and the reason logged.
   */
  public boolean downloadFileComplete(File to, URL from, Long size) {
    String reason;
    try {
      URLConnection connection = from.openConnection();
      // a size from the list wins over the header; getContentLengthLong gives -1 when the length
      // is unknown.
      long length = (size != null) ? size.longValue() : connection.getContentLengthLong();
      long copied = copyStream(to, connection.getInputStream(), length);
      // an interrupted copy is not kept; the partial file is deleted below.
      if (copied < 0) {
        reason = "interrupted";
      }
      else if ((size != null) && (copied != size.longValue())) {
        reason = "got " + copied + " bytes of " + size;
      }
      else {
        return true;
      }
    }
    catch (IOException e) {
      reason = e.toString();
    }
    // a failed download leaves no file; the tests expect no NEW_ file after a wrong size.
    to.delete();
    stat.updateDialog.logWriteln("Download of " + from + " failed: " + reason);
    return false;
  }

  /**
   * copy 'from' into 'to'. true if the copy has the length of 'from'.
   */
  public boolean copyFileComplete(File to, File from) {
    try {
      // copyStream closes the input stream, also when it throws.
      return copyStream(to, new FileInputStream(from), from.length()) == from.length();
    }
    catch (IOException e) {
      stat.updateDialog.logWriteln("Copy of " + from + " failed: " + e);
      return false;
    }
  }

  /**
   * copy the stream into the file and close both. return the number of bytes copied, or -1 when
   * the dialog was interrupted.
   */
  private long copyStream(File to, InputStream in, long length) throws IOException {
    final JProgressBar progressBar = stat.updateDialog.getProgressBar();
    // the cast keeps lengths up to Integer.MAX_VALUE exact; a -1 length gives a maximum of -1.
    final int maximum = (int) length;
    // the progress bar is changed on the AWT event dispatch thread only
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        progressBar.setMaximum(maximum);
      }
    });
    OutputStream out = new FileOutputStream(to);
    try {
      byte[] buffer = new byte[8192];
      long copied = 0;
      for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
        // checked before each write, so an interrupt stops within one 8192-byte buffer; the
        // finally block still closes both streams.
        if (stat.updateDialog.isInterrupted()) {
          return -1;
        }
        out.write(buffer, 0, count);
        copied += count;
        // a final copy, since the Runnable runs later and must show this count, not the running
        // total.
        final int value = (int) copied;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            progressBar.setValue(value);
          }
        });
      }
      return copied;
    }
    finally {
      out.close();
      in.close();
    }
  }
}
