// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * A JTable with the conveniences the editors use: per-column fixed option lists, a check that no
 * filled cell is empty, flagging of an invalid cell, column auto-sizing, sorting, and copy/paste
 * of cells as tab-separated text (with optional per-column clipboard converters). UnitDouble cells
 * edit and render through UnitDoubleEditor and UnitDoubleRenderer.
 */
public class guiTable extends JTable {
    private static final long serialVersionUID = 1L;

    /** Converts the values of one column to and from clipboard text. */
    public interface ColumnClipboard {
        String toClipboard(Object value);
        /** The value for pasted text, or null if the text does not fit the column. */
        Object fromClipboard(String text);
    }

    private boolean nullValuesAllowed = true;
    private final Map<Integer, ColumnClipboard> clipboards = new HashMap<>();
    private int sortColumn = -1;

    public guiTable(TableModel model) { this(model, AUTO_RESIZE_SUBSEQUENT_COLUMNS); }

    public guiTable(TableModel model, int autoResizeMode) {
        super(model);
        setAutoResizeMode(autoResizeMode);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        setSurrendersFocusOnKeystroke(true);
        getTableHeader().setReorderingAllowed(false);
        setDefaultEditor(UnitDouble.class, new UnitDoubleEditor((IUnitSrc) null));
        setDefaultRenderer(UnitDouble.class, new UnitDoubleRenderer((IUnitSrc) null));
        int mask = java.awt.GraphicsEnvironment.isHeadless() ? java.awt.event.InputEvent.CTRL_DOWN_MASK
                : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, mask), "guiCopy");
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, mask), "guiPaste");
        getActionMap().put("guiCopy", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { copySelection(); }
        });
        getActionMap().put("guiPaste", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { paste(); }
        });
    }

    public void setNullValuesAllowed(boolean allowed) { nullValuesAllowed = allowed; }

    /** Makes the column editable only by choosing one of the given values. */
    public void setColumnOptions(int col, String[] options) { setColumnOptions(col, List.of(options)); }

    public void setColumnOptions(int col, Collection<?> options) {
        JComboBox<Object> cb = new JComboBox<>(options.toArray());
        getColumnModel().getColumn(col).setCellEditor(new DefaultCellEditor(cb));
    }

    public void setClipboard(int col, ColumnClipboard clipboard) { clipboards.put(col, clipboard); }

    public void setColumnEditable(int col, boolean editable) {
        if (getModel() instanceof guiDefaultTableModel m) m.setColumnEditable(col, editable);
    }

    public void clearRows() {
        if (getModel() instanceof guiDefaultTableModel m) m.clearRows();
        else if (getModel() instanceof ObjectTableModel<?> m) m.clear();
    }

    public void setRowLimit(int n) {
        if (getModel() instanceof guiDefaultTableModel m) m.setRowLimit(n);
    }

    /** Rows holding data (trailing blank entry rows of a guiDefaultTableModel are not counted). */
    public int getDataRowCount() {
        return getModel() instanceof guiDefaultTableModel m ? m.getFilledRowCount() : getModel().getRowCount();
    }

    // ---- sorting

    /** Sorts the rows on one column (the column's values are compared if Comparable, else as text). */
    public void setSortColumn(int col) {
        sortColumn = col;
        if (!(getRowSorter() instanceof TableRowSorter)) setRowSorter(new TableRowSorter<>(getModel()));
        setSortOrder(1);
    }

    /** 0 unsorted, 1 ascending, 2 descending. */
    public void setSortOrder(int order) {
        RowSorter<? extends TableModel> sorter = getRowSorter();
        if (sorter == null || sortColumn < 0) return;
        SortOrder so = order == 1 ? SortOrder.ASCENDING : order == 2 ? SortOrder.DESCENDING : SortOrder.UNSORTED;
        sorter.setSortKeys(List.of(new RowSorter.SortKey(sortColumn, so)));
    }

    // ---- validation

    /** With null values disallowed, every cell of every data row must hold a value. */
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (isEditing() && !getCellEditor().stopCellEditing()) return false;
        if (nullValuesAllowed) return true;
        int rows = getDataRowCount();
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < getModel().getColumnCount(); c++) {
                Object v = getModel().getValueAt(r, c);
                if (v == null || "".equals(v)) {
                    int vr = convertRowIndexToView(r), vc = convertColumnIndexToView(c);
                    return flagInvalidCell(vr, vc, showWarn, allowModify,
                            "A value is required in column \"" + getColumnName(vc) + "\", row " + (vr + 1) + ".");
                }
            }
        return true;
    }

    /** Selects the cell, scrolls to it, reports the message when showWarn, and returns false. */
    public boolean flagInvalidCell(int row, int col, boolean showWarn, boolean allowModify, String msg) {
        if (row >= 0 && row < getRowCount() && col >= 0 && col < getColumnCount()) {
            changeSelection(row, col, false, false);
            scrollRectToVisible(getCellRect(row, col, true));
        }
        if (showWarn)
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), msg, "Invalid Entry",
                    JOptionPane.WARNING_MESSAGE);
        requestFocusInWindow();
        return false;
    }

    // ---- column sizes

    public void autoSizeColumns() { autoSizeColumns(true, Integer.MAX_VALUE); }
    public void autoSizeColumns(int maxWidth) { autoSizeColumns(true, maxWidth); }
    public void autoSizeColumns(boolean includeHeader) { autoSizeColumns(includeHeader, Integer.MAX_VALUE); }

    /** Sets each column's preferred width to fit its cells (and header), at most maxWidth. */
    public void autoSizeColumns(boolean includeHeader, int maxWidth) {
        for (int c = 0; c < getColumnCount(); c++) {
            TableColumn col = getColumnModel().getColumn(c);
            int w = 20;
            if (includeHeader) {
                TableCellRenderer hr = col.getHeaderRenderer() != null ? col.getHeaderRenderer()
                        : getTableHeader().getDefaultRenderer();
                Component hc = hr.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, -1, c);
                w = Math.max(w, hc.getPreferredSize().width);
            }
            for (int r = 0; r < getRowCount(); r++) {
                Component rc = prepareRenderer(getCellRenderer(r, c), r, c);
                w = Math.max(w, rc.getPreferredSize().width);
            }
            w = Math.min(w + getIntercellSpacing().width + 8, maxWidth);
            col.setPreferredWidth(w);
        }
    }

    // ---- clipboard

    private void copySelection() {
        int[] rows = getSelectedRows(), cols = getSelectedColumns();
        if (rows.length == 0 || cols.length == 0) return;
        StringBuilder sb = new StringBuilder();
        for (int r : rows) {
            for (int i = 0; i < cols.length; i++) {
                if (i > 0) sb.append('\t');
                Object v = getValueAt(r, cols[i]);
                ColumnClipboard cb = clipboards.get(convertColumnIndexToModel(cols[i]));
                sb.append(cb != null ? cb.toClipboard(v) : v == null ? "" : v.toString());
            }
            sb.append('\n');
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sb.toString()), null);
    }

    private void paste() {
        String text;
        try {
            text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return;
        }
        int row0 = Math.max(0, getSelectedRow()), col0 = Math.max(0, getSelectedColumn());
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String[] cells = lines[i].split("\t", -1);
            for (int j = 0; j < cells.length; j++) {
                int r = row0 + i, c = col0 + j;
                if (c >= getColumnCount()) break;
                if (r >= getRowCount() && !(getModel() instanceof guiDefaultTableModel)) break;
                int mc = convertColumnIndexToModel(c);
                int mr = r < getRowCount() ? convertRowIndexToModel(r) : r;
                if (r < getRowCount() && !getModel().isCellEditable(mr, mc)) continue;
                Object v = parseCell(mc, cells[j].trim());
                if (v != null || nullValuesAllowed) getModel().setValueAt(v, mr, mc);
            }
        }
    }

    private Object parseCell(int modelCol, String text) {
        ColumnClipboard cb = clipboards.get(modelCol);
        if (cb != null) return cb.fromClipboard(text);
        if (text.isEmpty()) return null;
        Class<?> cls = getModel().getColumnClass(modelCol);
        try {
            if (cls == Double.class) return Double.valueOf(text);
            if (cls == Integer.class) return Integer.valueOf(text);
            if (cls == Boolean.class) return Boolean.valueOf(text);
            if (cls == UnitDouble.class) return UnitDouble.valueOf(text);
            if (cls == String.class || cls == Object.class) return text;
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    // ---- unit values

    private static final Pattern NUMBER_UNIT =
            Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*(.*)");

    static String formatNumber(double v) {
        if (v == 0) return "0.0";
        java.math.BigDecimal bd = new java.math.BigDecimal(v).round(new java.math.MathContext(8)).stripTrailingZeros();
        double abs = Math.abs(v);
        String s = (abs >= 1e-5 && abs < 1e12) ? bd.toPlainString() : bd.toString();
        return (s.contains(".") || s.contains("E")) ? s : s + ".0";
    }

    /** Loads the non-SI units so that their symbols can be typed. */
    private static final Object NON_SI_LOADED = org.jscience.physics.units.NonSI.FOOT;

    private static IUnitSrc src(Unit<?> unit) { return unit == null ? null : () -> unit; }

    /**
     * Edits a UnitDouble cell as a number in the given unit (a number followed by another
     * compatible unit is converted). Without a unit the value keeps the unit it had. Editing does
     * not stop while the text is not a number.
     */
    public static class UnitDoubleEditor extends DefaultCellEditor {
        private static final long serialVersionUID = 1L;

        private final IUnitSrc unitSrc;
        private Unit<?> currentUnit;

        public UnitDoubleEditor(Unit<?> unit) { this(src(unit)); }

        public UnitDoubleEditor(IUnitSrc unitSrc) {
            super(new JTextField());
            this.unitSrc = unitSrc;
            ((JTextField) getComponent()).setHorizontalAlignment(JTextField.RIGHT);
        }

        private Unit<?> unit() { return unitSrc != null ? unitSrc.getUnit() : currentUnit; }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            JTextField tf = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
            tf.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.GRAY));
            if (value instanceof UnitDouble ud) {
                currentUnit = ud.getUnit();
                tf.setText(formatNumber(ud.getValue(unit())));
            } else {
                tf.setText("");
            }
            return tf;
        }

        @Override
        public Object getCellEditorValue() { return parse(((JTextField) getComponent()).getText()); }

        @Override
        public boolean stopCellEditing() {
            String t = ((JTextField) getComponent()).getText().trim();
            if (!t.isEmpty() && parse(t) == null) {
                ((JComponent) getComponent()).setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.RED));
                return false;
            }
            return super.stopCellEditing();
        }

        private UnitDouble parse(String text) {
            Matcher m = NUMBER_UNIT.matcher(text.trim());
            if (!m.matches()) return null;
            try {
                double d = Double.parseDouble(m.group(1));
                Unit<?> u = unit();
                String us = m.group(2).trim();
                if (us.isEmpty()) return u == null ? null : new UnitDouble(d, u);
                Unit<?> typed = Unit.valueOf(us);
                if (u == null) return new UnitDouble(d, typed);
                if (!typed.isCompatible(u)) return null;
                return new UnitDouble(new UnitDouble(d, typed).getValue(u), u);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /** Renders a UnitDouble cell as its number in the given unit (or with its own unit symbol when none is given). */
    public static class UnitDoubleRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        private final IUnitSrc unitSrc;

        public UnitDoubleRenderer(Unit<?> unit) { this(src(unit)); }

        public UnitDoubleRenderer(IUnitSrc unitSrc) {
            this.unitSrc = unitSrc;
            setHorizontalAlignment(RIGHT);
        }

        @Override
        protected void setValue(Object value) {
            if (value instanceof UnitDouble ud) {
                if (unitSrc != null) setText(formatNumber(ud.getValue(unitSrc.getUnit())));
                else setText(formatNumber(ud.getValueNoUnit()) + " " + ud.getUnit());
            } else {
                setText(value == null ? "" : value.toString());
            }
        }
    }

}
