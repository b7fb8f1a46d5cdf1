package org.fendetec.updater;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import bluej.extensions.PreferenceGenerator;

/**
 * the updater's panel in BlueJ's preferences: a button to check now and the time of the last
 * update.
 */
public class Preferences implements PreferenceGenerator, ActionListener {
  /**
   * key of the extension property that BlueJ stores for the updater.
   */
  private static final String LAST_UPDATE = "lastUpdate";
  private final Stat stat;
  private final JPanel panel;
  private final JButton checkNowButton;
  private final JLabel lastUpdateLabel;

  public Preferences(Stat stat) {
    this.stat = stat;
    panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.setBorder(new TitledBorder("Extensions manager"));
    checkNowButton = new JButton("Check now");
    checkNowButton.addActionListener(this);
    panel.add(checkNowButton);
    lastUpdateLabel = new JLabel();
    panel.add(lastUpdateLabel);
  }

  public JPanel getPanel() {
    return panel;
  }

  /**
   * show the stored time of the last update.
   */
  public void loadValues() {
    // "never" is shown until setLastUpdate has stored a time.
    lastUpdateLabel.setText("Last update: " + stat.bluej.getExtensionPropertyString(LAST_UPDATE, "never"));
  }

  /**
   * nothing on the panel can be edited, so there is nothing to save.
   */
  public void saveValues() {
  }

  /**
   * store the current time as the time of the last update and show it.
   */
  public void setLastUpdate() {
    // stored as the text of Date.toString in the local time zone; it is only shown, never parsed
    // back.
    stat.bluej.setExtensionPropertyString(LAST_UPDATE, new Date().toString());
    loadValues();
  }

  public void disableCheckNowButton() {
    checkNowButton.setEnabled(false);
  }

  /**
   * the 'check now' button shows the dialog and scans again.
   */
  public void actionPerformed(ActionEvent e) {
    // true: unlike at startup, the dialog is shown even when nothing is new.
    stat.updateDialog.checkNow(true);
  }
}
