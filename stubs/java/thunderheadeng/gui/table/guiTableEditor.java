// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.table;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import thunderheadeng.gui.guiPanel;

/**
 * A table in a scroll pane with row buttons chosen by flags: ADD (2) inserts a new row after the
 * selection, DELETE (4) removes the selected rows, MOVE (8) moves the selected row up or down,
 * DUPLICATE (16) appends copies of the selected rows. With 0 there are no buttons.
 */
public class guiTableEditor extends guiPanel {
    private static final long serialVersionUID = 1L;

    public static final int ADD = 2, DELETE = 4, MOVE = 8, DUPLICATE = 16;

    private final guiTable table;

    public guiTableEditor(guiTable table, int buttons) {
        super(new BorderLayout(6, 0));
        this.table = table;
        add(new JScrollPane(table), BorderLayout.CENTER);
        if (buttons != 0) {
            JPanel btns = new JPanel(new GridLayout(0, 1, 0, 4));
            if ((buttons & ADD) != 0) btns.add(button("Add", this::addRow));
            if ((buttons & DUPLICATE) != 0) btns.add(button("Copy", this::duplicateRows));
            if ((buttons & DELETE) != 0) btns.add(button("Delete", this::deleteRows));
            if ((buttons & MOVE) != 0) {
                btns.add(button("Up", () -> moveRow(-1)));
                btns.add(button("Down", () -> moveRow(1)));
            }
            JPanel east = new JPanel(new BorderLayout());
            east.add(btns, BorderLayout.NORTH);
            add(east, BorderLayout.EAST);
        }
    }

    public guiTable getTable() { return table; }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return table.validateData(showWarn, allowModify);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    private static JButton button(String text, Runnable r) {
        JButton b = new JButton(text);
        b.addActionListener(e -> r.run());
        return b;
    }

    private boolean stopEditing() {
        return !table.isEditing() || table.getCellEditor().stopCellEditing();
    }

    private int selectedModelRow() {
        int v = table.getSelectedRow();
        return v < 0 ? -1 : table.convertRowIndexToModel(v);
    }

    private void addRow() {
        if (!stopEditing()) return;
        TableModel m = table.getModel();
        int sel = selectedModelRow();
        int at = sel < 0 ? dataRows() : sel + 1;
        if (m instanceof guiDefaultTableModel gm && at >= dataRows()) {
            // the blank entry row at the bottom is the new row
            gm.ensureBlankRows();
            if (at < gm.getRowCount()) {
                select(at);
                table.editCellAt(table.convertRowIndexToView(at), 0);
            }
            return;
        }
        if (m instanceof ObjectTableModel<?> om) om.insertNew(at);
        else if (m instanceof DefaultTableModel dm) dm.insertRow(at, new Object[dm.getColumnCount()]);
        else return;
        select(at);
        setModified(true);
    }

    private void duplicateRows() {
        if (!stopEditing()) return;
        int[] rows = modelRows();
        TableModel m = table.getModel();
        for (int r : rows) copyRow(m, r, dataRows());
        setModified(true);
    }

    private static void copyRow(TableModel m, int from, int to) {
        if (m instanceof ObjectTableModel<?> om) {
            copyObject(om, from, to);
        } else if (m instanceof DefaultTableModel dm) {
            Object[] vals = new Object[dm.getColumnCount()];
            for (int c = 0; c < vals.length; c++) vals[c] = dm.getValueAt(from, c);
            dm.insertRow(to, vals);
        }
    }

    private static <T> void copyObject(ObjectTableModel<T> om, int from, int to) {
        T src = om.getObject(from);
        T copy = om.insertNew(to);
        int idx = om.getRows().indexOf(copy);
        for (int c = 0; c < om.getColumnCount(); c++)
            if (om.isCellEditable(idx, c)) om.setValueAt(om.getColumns().get(c).get(src), idx, c);
    }

    private void deleteRows() {
        if (!stopEditing()) return;
        int[] rows = modelRows();
        TableModel m = table.getModel();
        for (int i = rows.length - 1; i >= 0; i--) {
            if (m instanceof ObjectTableModel<?> om) om.removeRow(rows[i]);
            else if (m instanceof DefaultTableModel dm) dm.removeRow(rows[i]);
        }
        if (m instanceof guiDefaultTableModel gm) gm.ensureBlankRows();
        setModified(true);
    }

    private void moveRow(int delta) {
        if (!stopEditing()) return;
        int r = selectedModelRow();
        int to = r + delta;
        if (r < 0 || to < 0 || to >= dataRows()) return;
        TableModel m = table.getModel();
        if (m instanceof ObjectTableModel<?> om) om.moveRow(r, to);
        else if (m instanceof DefaultTableModel dm) dm.moveRow(r, r, to);
        select(to);
        setModified(true);
    }

    private int dataRows() { return table.getDataRowCount(); }

    private int[] modelRows() {
        return Arrays.stream(table.getSelectedRows()).map(table::convertRowIndexToModel).sorted()
                .filter(r -> r < dataRows()).toArray();
    }

    private void select(int modelRow) {
        if (modelRow < 0 || modelRow >= table.getModel().getRowCount()) return;
        int v = table.convertRowIndexToView(modelRow);
        table.setRowSelectionInterval(v, v);
        table.scrollRectToVisible(table.getCellRect(v, 0, true));
    }
}
