/*
 * a module table whose first two columns are the Delete and Update check boxes, so ModulesTable
 * edits those, and whose last three show the name, the installed version and the offered version.
 */
package org.fendetec.updater.table;

import org.fendetec.updater.ModuleInfo;
import org.fendetec.updater.Stat;

/**
 * the installed modules, with the version that a server offers.
 */
public class InstalledModules extends ModulesTable {
  private static final String[] COLUMNS = { "Delete", "Update", "Name", "Version", "New version" };

  public InstalledModules(Stat stat) {
    super(stat, "Installed modules", COLUMNS, 2);
  }

  protected Object getColumnValue(ModuleInfo module, int column) {
    if (column == 0) {
      return module.deleteCheckbox;
    }
    if (column == 1) {
      return module.updateCheckbox;
    }
    if (column == 2) {
      return module.moduleName;
    }
    if (column == 3) {
      return module.localVersion;
    }
    // any column after 3 gives the offered version, which LocalScan leaves unset.
    return module.remoteVersion;
  }
}
