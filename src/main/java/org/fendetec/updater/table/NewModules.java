/*
 * a module table with one check box column, Install, backed by the module's update checkbox, then
 * the name and the offered version.
 */
package org.fendetec.updater.table;

import org.fendetec.updater.ModuleInfo;
import org.fendetec.updater.Stat;

/**
 * the modules that a server offers and that were not seen before.
 */
public class NewModules extends ModulesTable {
  private static final String[] COLUMNS = { "Install", "Name", "Version" };

  public NewModules(Stat stat) {
    this(stat, "New modules");
  }

  /**
   * lets a subclass keep these columns under another title.
   */
  protected NewModules(Stat stat, String title) {
    super(stat, title, COLUMNS, 1);
  }

  protected Object getColumnValue(ModuleInfo module, int column) {
    if (column == 0) {
      return module.updateCheckbox;
    }
    if (column == 1) {
      return module.moduleName;
    }
    return module.remoteVersion;
  }
}
