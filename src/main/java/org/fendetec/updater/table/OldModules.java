package org.fendetec.updater.table;

import org.fendetec.updater.Stat;

/**
 * the modules seen before that are not installed, with the columns of the new modules.
 */
public class OldModules extends NewModules {
  /**
   * the columns and values of NewModules; only the title differs.
   */
  public OldModules(Stat stat) {
    super(stat, "Old modules");
  }
}
