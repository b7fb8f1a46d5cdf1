package org.fendetec.updater;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.fendetec.updater.table.InstalledModules;
import org.fendetec.updater.table.NewModules;
import org.fendetec.updater.table.OldModules;

/**
 * main purpose of this class is to represent a dialog where the user can select which BlueJ
 * modules to check for updated versions.
 * 
 * This dialog has it's own log() console.
 * 
 * This class will start new threads See: UpdateExtensionTable to pre-scan the list of jar files,
 * and the remote Web server for older and newer BlueJ modules. All this information is displayed in
 * this dialog.
 * 
 * When downloading after the user select 'done', this class will spawn new threads to download
 * files. See: BeginDownloadProcess
 */
public class UpdaterDialog implements ActionListener {
  private final String className = "UpdateDialog.";
  // global info
  private final Stat stat;
  // local frame and panel
  private final JFrame workFrame;
  private final JPanel workPanel;
  // local frame and panel for console logs
  private final JFrame logFrame;
  private JTextArea logArea;
  // GUI components
  private JTextArea extensionDescArea;
  private JLabel extensionInfoLabel;
  private JButton doneButton;
  private JButton cancelButton;
  private JProgressBar progressBar;

  // keep track of the following 2 lists while reading info
  private ArrayList availModulesInfo = new ArrayList();
  private ArrayList instModulesInfo = new ArrayList();
  // static saved info subtract local information
  private ArrayList savedModulesInfo = new ArrayList();
  private ArrayList newModulesInfo = new ArrayList();
  // keep track of tables update so they can be upated in 1 pass.
  private NewModules newModules;
  private InstalledModules instModules;
  // modules in the 'save' list but have no local installation
  private OldModules oldModules;
  // background process management
  private volatile Thread backgroundThread;
  private volatile boolean interruptSent;
  // keep the dialog visible if at least 1 new distribution is available
  private volatile boolean haveNewlyReleasedExtensions;

  public UpdaterDialog(Stat stat) {
    this.stat = stat;
    newModules = new NewModules(stat); // component of dialog
    instModules = new InstalledModules(stat); // component of dialog
    oldModules = new OldModules(stat); // component of dialog
    // create log frame
    File updateLog1 = new File(stat.libExtensionsDir, "debug.updater");
    File updateLog2 = new File(stat.userExtensionsDir, "debug.updater");
    // Logging always goes to logArea. The file only decides whether the log frame is visible, and
    // either extensions dir counts.
    boolean showConsole = updateLog1.exists() || updateLog2.exists();
    // the log frame is visible only when a debug.updater file exists
    logFrame = newLoggingFrame(showConsole);
    // will hold information panel and list of modules in a scroll pane
    workFrame = new JFrame("Extensions manager");
    // create image icon from jar file resource
    ImageIcon autoUpdate = new ImageIcon(getClass().getResource("Extupdater.gif"));
    workFrame.setIconImage(autoUpdate.getImage());
    workPanel = (JPanel) workFrame.getContentPane();
    workPanel.setBorder(new EmptyBorder(5, 5, 5, 5)); // top,left,bottom,right
    // create GUI choices panel
    workPanel.add(newChoicePanel(), BorderLayout.CENTER);
    // closing the window acts like the cancel button
    workFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    workFrame.addWindowListener(new WhenWindowClosing(this));
  }

  /**
   * if 'show' is true the dialog is shown. unless one is already running, a background process
   * pre-loads the tables by looking at jar files and web server.
   */
  public void checkNow(boolean show) {
    if (show) {
      // must calculate the size before set visible true!
      workFrame.pack();
      workFrame.setLocationRelativeTo(null);
      workFrame.setVisible(true);
    }
    // Only one background thread runs at a time. The tables are cleared only when a new scan
    // actually starts.
    if (isThreadAlive() == false) {
      // clean up from previous if any
      newModules.getModel().setData(null);
      instModules.getModel().setData(null);
      oldModules.getModel().setData(null);
      extensionDescArea.setText("");
      extensionInfoLabel.setText("");
      logArea.setText("");
      // show the progress
      workPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      extensionInfoLabel.setText("Downloading new module information");
      backgroundThread = new Thread(new UpdateExtensionTable());
      backgroundThread.start();
    }
  }

  public JProgressBar getProgressBar() {
    return progressBar;
  }

  /**
   * create a panel to hold and show several subpanels including status subpanel and div model
   * choices panel
   */
  private JPanel newChoicePanel() {
    progressBar = new JProgressBar();
    progressBar.setBorderPainted(true);
    JPanel statusPanel = new JPanel(new BorderLayout());
    statusPanel.add(newModulesInformationPanel(), BorderLayout.CENTER);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(progressBar, BorderLayout.NORTH);
    panel.add(newButtonPanel(), BorderLayout.SOUTH);
    panel.setBorder(new EmptyBorder(3, 3, 3, 3));
    statusPanel.add(panel, BorderLayout.SOUTH);
    // return the created choice panel back to caller
    return statusPanel;
  }

  /**
   * returns a panel to display all information available about local or remote modules. the module
   * tables are stacked vertically above an information area.
   */
  private JPanel newModulesInformationPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(newModules.getVisiblePanel());
    panel.add(instModules.getVisiblePanel());
    panel.add(oldModules.getVisiblePanel());
    // the lower part only holds job information if available
    JPanel infoPanel = new JPanel(new BorderLayout());
    infoPanel.setBorder(new EmptyBorder(2, 0, 2, 0)); // top,left,bottom,right
    extensionInfoLabel = new JLabel("Current Version: ");
    infoPanel.add(extensionInfoLabel, BorderLayout.NORTH);
    // create area for extension text
    extensionDescArea = new JTextArea(6, 50);
    extensionDescArea.setEditable(false);
    extensionDescArea.setLineWrap(true);
    extensionDescArea.setWrapStyleWord(true);
    extensionDescArea.setCursor(null);
    infoPanel.add(new JScrollPane(extensionDescArea), BorderLayout.CENTER);
    panel.add(infoPanel);
    return panel;
  }

  /**
   * creates a separate log dialog to print information statements
   */
  private JFrame newLoggingFrame(boolean visible) {
    logArea = new JTextArea();
    logArea.setEditable(false);
    JScrollPane activityPane = new JScrollPane(logArea);
    JFrame frame = new JFrame("Extension Manager Log");
    frame.setContentPane(activityPane);
    frame.setSize(600, 400);
    frame.setLocationRelativeTo(null);
    frame.setVisible(visible);
    return frame;
  }

  /**
   * print a line to the logger dialog and scroll to its end.
   */
  public void logWriteln(final String s) {
    // the log area is written on the AWT event dispatch thread only
    if (SwingUtilities.isEventDispatchThread() == false) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          logWriteln(s);
        }
      });
      return;
    }
    logArea.append(s);
    // The caret moves to the end of the appended text before the newline is added, so the view
    // scrolls to show the new line.
    logArea.setCaretPosition(logArea.getText().length());
    logArea.append("\n");
  }

  private JPanel newButtonPanel() {
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    doneButton = new JButton("OK");
    doneButton.addActionListener(this);
    buttonPanel.add(doneButton);
    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(this);
    buttonPanel.add(cancelButton);
    JPanel southPanel = new JPanel(new BorderLayout());
    southPanel.add(buttonPanel, BorderLayout.EAST);
    return southPanel;
  }

  /**
   * a thread only exist while running, so new threads can be freely created
   */
  private boolean isThreadAlive() {
    if (backgroundThread == null) {
      return false;
    }
    return backgroundThread.isAlive();
  }

  /**
   * handle 'done' and 'cancel' buttons here.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == cancelButton) {
      handleCancelButton();
    }
    if (source == doneButton) {
      handleDoneButton();
    }
  }

  /**
   * handle event from cancelButton
   */
  private void handleCancelButton() {
    if (isThreadAlive() == false) {
      // The button is enabled first because doClick on a disabled button fires no action.
      doneButton.setEnabled(true);
      newModules.getModel().clearCheckboxes();
      instModules.getModel().clearCheckboxes();
      oldModules.getModel().clearCheckboxes();
      // simulate a done button click
      doneButton.doClick();
      return;
    }
    // A second cancel while the thread is still running only hides the window and does not wait
    // for the thread.
    if (isInterrupted()) {
      stat.updateDialog.logWriteln("CANCEL(Interrupted)");
      doneButton.setEnabled(true);
      workFrame.setVisible(false);
      return;
    }
    stat.updateDialog.logWriteln("CANCEL");
    backgroundThread.interrupt();
    // This flag keeps the cancel visible even if the thread's own interrupt status is cleared
    // later, for example by a caught InterruptedException.
    interruptSent = true;
  }

  /**
   * handle event from doneButton
   */
  private void handleDoneButton() {
    if (isThreadAlive()) {
      JOptionPane.showMessageDialog(workFrame, "Operation running, wait for termination or cancel");
      return;
    }
    // remember the time of this update
    stat.preferences.setLastUpdate();
    // The flag is reset before the new thread starts, or isInterrupted would report the new run as
    // cancelled.
    interruptSent = false;
    backgroundThread = new Thread(new BeginDownloadProcess());
    backgroundThread.start();
  }

  /**
   * return the content of availModulesInfo that has no module with the same remote in savedList
   */
  private ArrayList makeNewModulesInfo(ArrayList availModulesInfo, ArrayList savedList) {
    // New modules are matched by remote here, whereas subtractModules matches by class.
    ArrayList newList = new ArrayList();
    int max = availModulesInfo.size();
    for (int nd = 0; nd < max; nd++) {
      ModuleInfo available = (ModuleInfo) availModulesInfo.get(nd);
      ModuleInfo found = findRemoteModule(savedList, available);
      if (found == null) {
        newList.add(available);
      }
    }
    return newList;
  }

  /**
   * return the content of list1 that does not share the same class as in list2. used to
   * prevent modules from appearing in both New and old modes
   */
  private ArrayList subtractModules(ArrayList list1, ArrayList list2) {
    ArrayList outModules = new ArrayList();
    int max = list1.size();
    for (int nd = 0; nd < max; nd++) {
      ModuleInfo module1 = (ModuleInfo) list1.get(nd);
      ModuleInfo module2 = findSimilarModule(list2, module1);
      if (module2 == null) {
        outModules.add(module1);
      }
    }
    return outModules;
  }

  /**
   * for each saved module merge in the information of the matching remote module. saved modules
   * without a remote match get their update checkbox disabled.
   */
  private ArrayList mergeSavedModulesInfo(ArrayList savedModulesInfo, ArrayList remoteModulesInfo) {
    ArrayList outList = new ArrayList();
    int max = savedModulesInfo.size();
    for (int nd = 0; nd < max; nd++) {
      ModuleInfo savedInfo = (ModuleInfo) savedModulesInfo.get(nd);
      ModuleInfo remoteInfo = findRemoteModule(remoteModulesInfo, savedInfo);
      if (remoteInfo == null) {
        // A saved module that is no longer offered remotely cannot be selected for update. This
        // needs saved entries to carry an updateCheckbox.
        savedInfo.updateCheckbox.setEnabled(false);
      }
      else {
        savedInfo.mergeRemoteInformation(remoteInfo);
      }
      logWriteln("mergeSavedModulesInfo: want=" + savedInfo + " found=" + remoteInfo);
      // save in a collection used to show remote modules
      outList.add(savedInfo);
    }
    return outList;
  }

  /**
   * scan array to find an element that has the same remote classname has the 'match' module.
   */
  public ModuleInfo findRemoteModule(ArrayList arrayList, ModuleInfo matchModule) {
    int max = arrayList.size();
    for (int nd = 0; nd < max; nd++) {
      ModuleInfo nextModule = (ModuleInfo) arrayList.get(nd);
      if (nextModule.hasSameRemote(matchModule)) {
        return nextModule;
      }
    }
    // nothing found
    return null;
  }

  /**
   * scan array to find an element that has the same class as the 'match' module.
   */
  public ModuleInfo findSimilarModule(ArrayList arrayList, ModuleInfo matchModule) {
    int max = arrayList.size();
    for (int nd = 0; nd < max; nd++) {
      ModuleInfo nextModule = (ModuleInfo) arrayList.get(nd);
      if (nextModule.hasSameClass(matchModule)) {
        return nextModule;
      }
    }
    // nothing found
    return null;
  }

  /**
   * scan array to find an element that has the same remote as the 'match' module.
   */
  private ModuleInfo findLocalModule(ArrayList arrayList, ModuleInfo matchModule) {
    int max = arrayList.size();
    for (int nd = 0; nd < max; nd++) {
      ModuleInfo nextModule = (ModuleInfo) arrayList.get(nd);
      if (nextModule.hasSameRemote(matchModule)) {
        return nextModule;
      }
    }
    // nothing found
    return null;
  }

  /**
   * this methods for each 'local installed module' try to merge in remote information with the same
   * remote classname, so we show how current the installed extension is when we can elaborate the
   * local class version with the remote class version.
   */
  private void mergeInstalledModuleInfo(ArrayList localModules, Collection remoteModules) {
    // for each 'local' try to find a 'remote' and copy in remote and version
    for (int nd = 0; nd < localModules.size(); nd++) {
      ModuleInfo localModule = (ModuleInfo) localModules.get(nd);
      // set the local flag so we can tell functions using mixed sets
      localModule.hasLocalInfo = true;
      mergeLocalWithRemote(localModule, remoteModules);
    }
    // make sure all local_remote modules have check-boxes
    int max = localModules.size();
    // This runs after the merge so checkboxes set by mergeRemoteInformation are kept. Missing ones
    // get disabled placeholders, so later code can call isSelected without null checks, and
    // hasRemoteInfo reports false.
    for (int nd = 0; nd < max; nd++) {
      ModuleInfo localModule = (ModuleInfo) localModules.get(nd);
      if (localModule.deleteCheckbox == null) {
        localModule.deleteCheckbox = new JCheckBox();
        localModule.deleteCheckbox.setEnabled(false);
      }
      if (localModule.updateCheckbox == null) {
        localModule.updateCheckbox = new JCheckBox();
        localModule.updateCheckbox.setEnabled(false);
      }
    }
  }

  /**
   * return true if this module was found installed locally.
   */
  private boolean hasLocalInfo(ModuleInfo module) {
    return module.hasLocalInfo;
  }

  /**
   * return true if this module has an enabled update checkbox.
   */
  private boolean hasRemoteInfo(ModuleInfo module) {
    if (module.updateCheckbox == null) {
      return false;
    }
    return module.updateCheckbox.isEnabled();
  }

  /**
   * merge the information of the first remote module with the same classname into the local
   * module. returns false if no such remote module exists.
   */
  private boolean mergeLocalWithRemote(ModuleInfo local, Collection remoteArray) {
    String localClass = local.moduleClassName;
    // The version is read before merging, so the comparison uses the installed version from before
    // the merge.
    String oldVersion = local.localVersion;
    logWriteln("mergeLocalWithRemote: local=" + local);
    // This is an unchecked cast, and every element must be a ModuleInfo. Only the first remote
    // with a matching class name is merged.
    for (ModuleInfo remote : (Collection<ModuleInfo>) remoteArray) {
      if (!localClass.equals(remote.moduleClassName)) {
        continue;
      }
      logWriteln("mergeLocalWithRemote: merging " + remote);
      local.mergeRemoteInformation(remote);
      // disable updating when the remote version equals the installed one
      if ((oldVersion != null) && oldVersion.equals(remote.remoteVersion)) {
        local.updateCheckbox.setEnabled(false);
      }
      return true;
    }
    return false;
  }

  /**
   * show all known information about the given module.
   */
  public void showModuleInformation(ModuleInfo module) {
    if (module == null) {
      return;
    }
    // create a description text and display it in the text area
    StringBuffer desc = new StringBuffer(100);
    if (module.localVersion != null) {
      desc.append(" Current Version: " + module.localVersion + " ");
    }
    if (module.remoteVersion != null) {
      desc.append(" New Version: " + module.remoteVersion + " ");
    }
    if (module.remoteByteSize != null) {
      desc.append(", Size: " + module.remoteByteSize + " bytes");
    }
    if (module.hasModuleType(4)) {
      desc.append(", System extension");
    }
    if (module.hasModuleType(8)) {
      desc.append(", User extension");
    }
    extensionInfoLabel.setText(desc.toString());
    if (module.moduleDescription != null) {
      extensionDescArea.setText(module.moduleDescription);
    }
    else {
      extensionDescArea.setText("No further information available");
    }
    this.logWriteln("Module info=" + module);
  }

  /**
   * called for every module, downloads it if its 'update' checkbox is checked and it has no
   * downloaded jar file yet. the installed jar file is backed up first.
   */
  private void shouldDownloadExtension(ModuleInfo module) {
    if (module == null) {
      return;
    }
    if (module.updateCheckbox == null) {
      return;
    }
    if (module.updateCheckbox.isSelected() == false) {
      return;
    }
    // A module downloaded in an earlier pass is not downloaded again.
    if (module.remoteJarFile != null) {
      return;
    }
    // The download dir must exist and be writable. A null dir is reported the same way.
    if ((module.moduleDownloadDir == null) || (!module.moduleDownloadDir.canWrite())) {
      JOptionPane.showMessageDialog(null, className + "BAD download directory=" + module.moduleDownloadDir);
      return;
    }
    // back up the installed jar before downloading its replacement
    this.backupLocalExtension(module);
    logWriteln("Downloading " + module.moduleName + " version " + module.remoteVersion);
    this.downloadRemoteExtension(module);
    // without a replacement the installed jar stays, unless it is checked for deletion
    if ((module.remoteJarFile == null) && (module.localBackupFile != null)) {
      this.shouldUndeleteExtension(module);
    }
  }

  /**
   * downloads the remote jar file of the module into the download directory, or into the temporary
   * directory for modules of type 2.
   */
  private void downloadRemoteExtension(ModuleInfo module) {
    if (module == null) {
      return;
    }
    // this could be a module without remote stuff - we have directly local installed classes
    // of this module in several locations but none of them are in the remote database.
    URL remoteUrl = module.remoteJarUrl;
    if (remoteUrl == null) {
      return;
    }
    // use the file name part of the remote path
    String fileName = remoteUrl.getFile();
    logWriteln("DownloadRemoteExtension: RemoteUrl=" + remoteUrl + " fileName=" + fileName);
    File remoteFile = new File(fileName);
    String jarName = remoteFile.getName();
    File downloadFile = null;
    // modules of type 2 go to the temporary dir, others to their download dir
    if ((module.moduleType & 2) != 0) {
      downloadFile = new File(stat.temporaryDir, "RUN_" + jarName);
    }
    else {
      downloadFile = new File(module.moduleDownloadDir, "NEW_" + jarName);
    }
    logWriteln("Download new module=" + module + " remoteUrl=" + remoteUrl + " to=" + downloadFile);
    // remoteJarFile is set only on a complete download, so a failed or partial one leaves it null.
    if (stat.utils.downloadFileComplete(downloadFile, remoteUrl, module.remoteByteSize)) {
      module.remoteJarFile = downloadFile;
      logWriteln("Download complete");
    }
  }

  /**
   * copy the installed jar file of the module into the temp folder. the original file is deleted
   * later by the renamer process.
   */
  private void backupLocalExtension(ModuleInfo module) {
    File localFile = module.localJarFile;
    if (localFile == null) {
      return;
    }
    // copy file to temporary folder
    File localCopy = new File(stat.temporaryDir, localFile.getName());
    logWriteln("Saving module=" + module + " copy " + localFile + " to " + localCopy);
    // localBackupFile is set only when the copy completed.
    if (stat.utils.copyFileComplete(localCopy, localFile)) {
      module.localBackupFile = localCopy;
      logWriteln("Module=" + module.moduleName + " will be deleted");
    }
  }

  /**
   * return the jarfile holding the updater, preferring its backup copy.
   */
  private String getExtupdaterJar() {
    for (int nd = 0; nd < instModulesInfo.size(); nd++) {
      ModuleInfo module = (ModuleInfo) instModulesInfo.get(nd);
      if ("org.fendetec.updater.Extupdater".equals(module.moduleClassName)) {
        // The class path points to the temp copy when one exists, because the installed jar may be
        // on the delete list passed to the renamer.
        if (module.localBackupFile != null) {
          return module.localBackupFile.toString();
        }
        return module.localJarFile.toString();
      }
    }
    JOptionPane.showMessageDialog(null, "getExtupdaterJar() Cannot find updater jar");
    // This relative fallback is resolved against the working directory of each renamer process,
    // which differs between the two runs.
    return "updater.jar";
  }

  /**
   * add the jar file of every backed up installed module to the commandLine.
   */
  private void addFilesToDelete(ArrayList commandLine) {
    for (int nd = 0; nd < instModulesInfo.size(); nd++) {
      ModuleInfo module = (ModuleInfo) this.instModulesInfo.get(nd);
      // a jar that a download of the same name replaces is left to the renamer of its folder
      File replacement = new File(module.localJarFile.getParentFile(), "NEW_" + module.localJarFile.getName());
      if ((module.localBackupFile != null) && (replacement.equals(module.remoteJarFile) == false)) {
        logWriteln("Add file to delete=" + module.localJarFile.toString());
        commandLine.add(module.localJarFile.toString());
      }
    }
  }

  /**
   * return true if any module has been backed up or downloaded
   */
  private boolean shouldStartRenamer(ArrayList downloadList) {
    // A backup alone is enough, since it marks an installed jar for deletion.
    for (int nd = 0; nd < downloadList.size(); nd++) {
      ModuleInfo module = (ModuleInfo) downloadList.get(nd);
      if (module.localBackupFile != null) {
        return true;
      }
      if (module.remoteJarFile != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * start the file renamer in a separate VM, once in the user extensions dir and once, with the
   * files to delete, in the lib extensions dir.
   */
  private void startRenamerProcess() {
    // locate the java executable of this VM
    String jhome = System.getProperty("java.home");
    File jhomeBin = new File(jhome, "bin");
    File javaFile = new File(jhomeBin, "java");
    ArrayList command = new ArrayList();
    command.add(javaFile.toString());
    command.add("-cp");
    command.add(getExtupdaterJar());
    command.add("org.fendetec.updater.FileRenamer");
    // The first renamer runs in the user extensions dir with no file arguments. addFilesToDelete
    // then appends the jars to delete to the same list, so only the second run, in the lib
    // extensions dir, gets them. Swapping these lines would pass the delete list to both runs.
    execRenamerProcess((String[]) command.toArray(new String[command.size()]), stat.userExtensionsDir);
    addFilesToDelete(command);
    execRenamerProcess((String[]) command.toArray(new String[command.size()]), stat.libExtensionsDir);
  }

  /**
   * execute command in a subprocess with dirPath as working directory. errors are shown in a
   * message dialog.
   */
  private void execRenamerProcess(String[] command, File dirPath) {
    try {
      // The renamer is started and not waited for. This method returns once the process is
      // launched.
      Runtime.getRuntime().exec(command, null, dirPath);
    }
    catch (Exception e) {
      // A failure is only reported, and the second renamer run is still attempted.
      JOptionPane.showMessageDialog(null, "execRenamerProcess: Exception=" + e);
    }
  }

  /**
   * delete the backup file in temp if the module is not checked for deletion.
   */
  private void shouldUndeleteExtension(ModuleInfo module) {
    if (module == null) {
      return;
    }
    // deleteCheckbox must be non-null here. mergeInstalledModuleInfo guarantees this for installed
    // modules.
    if (module.deleteCheckbox.isSelected()) {
      return;
    }
    // not selected, delete local backup
    if (module.localBackupFile == null) {
      return;
    }
    // The field is cleared only after a successful delete, so a backup that cannot be removed
    // still counts for the renamer.
    if (module.localBackupFile.delete() == false) {
      JOptionPane.showMessageDialog(workFrame, "Cannot delete " + module.localBackupFile);
      return;
    }
    module.localBackupFile = null;
  }

  /**
   * delete the downloaded file if the module is not checked for update (if we changed our mind
   * before installing)
   */
  private void shouldDeleteDownloadedExtension(ModuleInfo module) {
    if (module == null) {
      return;
    }
    // updateCheckbox must be non-null here. The caller checks it first.
    if (module.updateCheckbox.isSelected()) {
      return;
    }
    // not selected, delete downloaded file
    if (module.remoteJarFile == null) {
      return;
    }
    if (module.remoteJarFile.delete() == false) {
      JOptionPane.showMessageDialog(workFrame, "Cannot delete " + module.remoteJarFile);
      return;
    }
    module.remoteJarFile = null;
  }

  /**
   * return true if the running background thread has been interrupted or cancelled.
   */
  boolean isInterrupted() {
    if (backgroundThread == null) {
      return false;
    }
    // a finished thread is not interrupted
    if (backgroundThread.isAlive() == false) {
      return false;
    }
    if (interruptSent) {
      return true;
    }
    return backgroundThread.isInterrupted();
  }

  private void printModulesList(ArrayList modules, String debugText) {
    this.logWriteln(debugText);
    for (int nd = 0; nd < modules.size(); nd++) {
      ModuleInfo module = (ModuleInfo) modules.get(nd);
      this.logWriteln(module.toString());
    }
  }

  /**
   * called from AWT swing event dispatch thread after the module lists have been updated to update
   * gui with new table data.
   */
  private final class WhenUpdateTableDone implements Runnable {
    public void run() {
      // show only the new modules that do not exist in the installed modules
      newModules.setTableData(subtractModules(newModulesInfo, instModulesInfo));
      // show all installed modules
      instModules.setTableData(instModulesInfo);
      // show the saved modules that are not installed
      oldModules.setTableData(subtractModules(savedModulesInfo, instModulesInfo));
      extensionInfoLabel.setText("Ready");
      progressBar.setValue(progressBar.getMinimum());
      // restore the default cursor
      workPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      doneButton.setEnabled(true);
      // show the dialog only when newly released extensions exist
      workFrame.pack();
      if (haveNewlyReleasedExtensions) {
        workFrame.setLocationRelativeTo(null);
        workFrame.setVisible(true);
      }
    }
  }

  /**
   * called from AWT swing event dispatch thread to enable or disable the done button for the
   * background threads.
   */
  private final class WhenDoneButtonEnabled implements Runnable {
    private final boolean enabled;

    private WhenDoneButtonEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    public void run() {
      doneButton.setEnabled(enabled);
    }
  }

  /**
   * scan installed, remote and saved modules in the background and then update the tables.
   */
  private final class UpdateExtensionTable implements Runnable {
    public void run() {
      // enabled again when the tables are updated
      SwingUtilities.invokeLater(new WhenDoneButtonEnabled(false));
      // The order matters. Installed modules are scanned first because the remote scan takes them.
      // Saved modules are merged before the new list is built, since new means available minus
      // saved, matched by remote.
      instModulesInfo = stat.localScan.scanInstalled();
      printModulesList(instModulesInfo, " ----------- Installed modules ------------");
      availModulesInfo = stat.xmlParser.scanForExtensions(instModulesInfo);
      // This needs the list returned by scanForExtensions to be mutable.
      availModulesInfo.addAll(stat.xmlParser.scanForBluej());
      printModulesList(availModulesInfo, " ----------- available remote modules ------------");
      mergeInstalledModuleInfo(instModulesInfo, availModulesInfo);
      savedModulesInfo = stat.xmlParser.loadSavedModuleInfo();
      printModulesList(savedModulesInfo, " ----------- saved modules ------------");
      savedModulesInfo = mergeSavedModulesInfo(savedModulesInfo, availModulesInfo);
      newModulesInfo = makeNewModulesInfo(availModulesInfo, savedModulesInfo);
      printModulesList(newModulesInfo, " ----------- new modules ------------");
      // the dialog pops up only if something new is available
      haveNewlyReleasedExtensions = (0 < newModulesInfo.size());
      SwingUtilities.invokeLater(new WhenUpdateTableDone());
    }
  }

  /**
   * code to start the background threads (a full install update if all modules downloaded OK. if
   * not show error and bail.
   */
  private final class BeginDownloadProcess implements Runnable {
    // this method make a first pass through all tables and store user modes.
    // when everything is stored it starts the downloads.
    public void run() {
      logWriteln("BeginDownloadProcess: CALLED");
      // collect all modules from all three lists into one list
      ArrayList local = new ArrayList();
      local.addAll(newModules.getModel().getData());
      local.addAll(instModules.getModel().getData());
      local.addAll(oldModules.getModel().getData());
      int max = local.size();
      // On the normal path the button stays disabled while the frame is hidden. The next table
      // scan re-enables it.
      SwingUtilities.invokeLater(new WhenDoneButtonEnabled(false));
      // drop backups no longer wanted and back up modules selected for deletion
      for (int nd = 0; nd < max; nd++) {
        ModuleInfo module = (ModuleInfo) local.get(nd);
        if (hasLocalInfo(module)) {
          shouldUndeleteExtension(module);
          if (module.deleteCheckbox.isSelected()) {
            backupLocalExtension(module);
          }
        }
      }
      // now 'local' stored, download individual selected packages
      for (int nd = 0; (nd < max) && (!isInterrupted()); nd++) {
        ModuleInfo module = (ModuleInfo) local.get(nd);
        if (module.updateCheckbox != null) {
          // A file downloaded earlier is removed first when its update box is now unchecked.
          shouldDeleteDownloadedExtension(module);
          shouldDownloadExtension(module);
        }
      }
      // stop here if the user cancelled
      if (isInterrupted()) {
        SwingUtilities.invokeLater(new WhenDoneButtonEnabled(true));
        logWriteln("BeginDownloadProcess: Interrupted");
        return;
      }
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          workFrame.setVisible(false);
        }
      });
      // save the module information
      stat.xmlParser.saveModuleInfo(newModulesInfo, savedModulesInfo);
      // the renamer is needed only if files were backed up or downloaded
      if (shouldStartRenamer(local) == false) {
        return;
      }
      // do not allow the user to manually download anymore
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          stat.preferences.disableCheckNowButton();
        }
      });
      startRenamerProcess();
      JOptionPane.showMessageDialog(null, "Please close BlueJ now to complete the changes");
    }
  }

  /**
   * closing the window acts like pressing the cancel button.
   */
  private static final class WhenWindowClosing extends WindowAdapter {
    private final UpdaterDialog dialog;

    private WhenWindowClosing(UpdaterDialog dialog) {
      this.dialog = dialog;
    }

    public void windowClosing(WindowEvent e) {
      // windowClosing runs on the event dispatch thread, so the click is handled there like a real
      // one.
      dialog.cancelButton.doClick();
    }
  }
}
