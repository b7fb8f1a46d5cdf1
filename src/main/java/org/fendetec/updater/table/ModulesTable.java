package org.fendetec.updater.table;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.fendetec.updater.ModuleInfo;
import org.fendetec.updater.Stat;

/**
 * base of the module tables: a titled panel around a scrolled table with a module in each row.
 * the first columns show the module's own check boxes and edit them while they are enabled.
 */
public abstract class ModulesTable {
  private final Stat stat;
  private final String[] columnNames;
  /**
   * for the first checkboxColumns columns getColumnValue must return a JCheckBox, or the cast in
   * getCheckbox fails.
   */
  private final int checkboxColumns;
  private final Model model = new Model();
  private final JTable table;
  private final JPanel visiblePanel = new JPanel(new BorderLayout());

  protected ModulesTable(Stat stat, String title, String[] columnNames, int checkboxColumns) {
    this.stat = stat;
    this.columnNames = columnNames;
    this.checkboxColumns = checkboxColumns;
    table = new JTable(model);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // 64 pixels show about four rows at JTable's default row height of 16.
    table.setPreferredScrollableViewportSize(new Dimension(450, 64));
    table.getSelectionModel().addListSelectionListener(new WhenRowSelected());
    visiblePanel.setBorder(new TitledBorder(title));
    visiblePanel.add(new JScrollPane(table), BorderLayout.CENTER);
  }

  /**
   * return the check box or the text that the module shows in the column.
   */
  protected abstract Object getColumnValue(ModuleInfo module, int column);

  public JPanel getVisiblePanel() {
    return visiblePanel;
  }

  public Model getModel() {
    return model;
  }

  public void setTableData(ArrayList modules) {
    model.setData(modules);
  }

  /**
   * the modules shown by the table.
   */
  public final class Model extends AbstractTableModel {
    /**
     * setData keeps the given list itself, not a copy; changes to it show after the next
     * fireTableDataChanged.
     */
    private ArrayList data = new ArrayList();

    /**
     * show the modules of the list, or none if it is null.
     */
    public void setData(ArrayList modules) {
      data = (modules == null) ? new ArrayList() : modules;
      fireTableDataChanged();
    }

    public ArrayList getData() {
      return data;
    }

    /**
     * unselect every check box of the table.
     */
    public void clearCheckboxes() {
      for (int row = 0; row < data.size(); row++) {
        for (int column = 0; column < checkboxColumns; column++) {
          getCheckbox(row, column).setSelected(false);
        }
      }
      // the check boxes are not watched by the table, so it must be told to redraw them.
      fireTableDataChanged();
    }

    public int getRowCount() {
      return data.size();
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public String getColumnName(int column) {
      return columnNames[column];
    }

    public Class getColumnClass(int column) {
      // Boolean makes JTable draw and edit these columns as check boxes.
      return (column < checkboxColumns) ? Boolean.class : String.class;
    }

    public boolean isCellEditable(int row, int column) {
      // a disabled box makes its cell read-only; the tests use this for equal versions and for old
      // modules.
      return (column < checkboxColumns) && getCheckbox(row, column).isEnabled();
    }

    public Object getValueAt(int row, int column) {
      if (column < checkboxColumns) {
        // the state lives in the module's JCheckBox; the table only gets a Boolean of it.
        return Boolean.valueOf(getCheckbox(row, column).isSelected());
      }
      return getColumnValue((ModuleInfo) data.get(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
      // only for check box columns, and value must be a Boolean; no change event is fired.
      getCheckbox(row, column).setSelected(((Boolean) value).booleanValue());
    }

    private JCheckBox getCheckbox(int row, int column) {
      return (JCheckBox) getColumnValue((ModuleInfo) data.get(row), column);
    }
  }

  /**
   * selecting a row shows the information of its module.
   */
  private final class WhenRowSelected implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent e) {
      int row = table.getSelectedRow();
      // skips the events of a selection still being made and the -1 of an empty selection.
      if (e.getValueIsAdjusting() || (row < 0)) {
        return;
      }
      // the table has no sorter, so the view row is also the model row.
      stat.updateDialog.showModuleInformation((ModuleInfo) model.getData().get(row));
    }
  }
}
