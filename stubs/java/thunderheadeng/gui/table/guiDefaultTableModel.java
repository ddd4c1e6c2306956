// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.table;

import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

/**
 * A table model with fixed, typed columns. Unless a row limit is set, it keeps a number of blank
 * entry rows (usually one) after the last filled row, so the user can type a new row at the
 * bottom; setting a value past the end grows the table.
 */
public class guiDefaultTableModel extends DefaultTableModel {
    private static final long serialVersionUID = 1L;

    private final Class<?>[] classes;
    private final boolean[] editable;
    private int blankRows;
    private int rowLimit = -1;
    private boolean adjusting;

    public guiDefaultTableModel(String[] headers, Class<?>[] classes) { this(headers, classes, 0, 1); }

    public guiDefaultTableModel(String[] headers, Class<?>[] classes, int rows, int blankRows) {
        super(headers, 0);
        this.classes = classes.clone();
        this.editable = new boolean[headers.length];
        Arrays.fill(editable, true);
        this.blankRows = blankRows;
        setRowCount(rows);
        ensureBlankRows();
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return col < classes.length && classes[col] != null ? classes[col] : Object.class;
    }

    public void setColumnEditable(int col, boolean isEditable) { editable[col] = isEditable; }

    @Override
    public boolean isCellEditable(int row, int col) { return editable[col]; }

    @Override
    public void setValueAt(Object value, int row, int col) {
        if (row >= getRowCount()) {
            if (rowLimit >= 0 && row >= rowLimit) return;
            adjusting = true;
            try { setRowCount(row + 1); } finally { adjusting = false; }
        }
        super.setValueAt(value, row, col);
        ensureBlankRows();
    }

    /** Keeps exactly n rows and no blank entry rows; a negative n removes the limit. */
    public void setRowLimit(int n) {
        rowLimit = n;
        if (n >= 0) setRowCount(n);
        else ensureBlankRows();
    }

    /** Removes every row (a row limit refills that many empty rows). */
    public void clearRows() {
        setRowCount(0);
        if (rowLimit > 0) setRowCount(rowLimit);
        ensureBlankRows();
    }

    /** True if the row holds no value at all. */
    public boolean isRowBlank(int row) {
        for (int c = 0; c < getColumnCount(); c++)
            if (getValueAt(row, c) != null && !"".equals(getValueAt(row, c))) return false;
        return true;
    }

    /** Number of rows that are not trailing blank entry rows. */
    public int getFilledRowCount() {
        int n = getRowCount();
        while (n > 0 && isRowBlank(n - 1)) n--;
        return n;
    }

    void ensureBlankRows() {
        if (adjusting || rowLimit >= 0 || blankRows <= 0) return;
        int want = getFilledRowCount() + blankRows;
        if (getRowCount() < want) {
            adjusting = true;
            try { setRowCount(want); } finally { adjusting = false; }
        }
    }
}
