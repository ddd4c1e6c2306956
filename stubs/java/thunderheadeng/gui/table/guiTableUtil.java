// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import thunderheadeng.util.Pair;

/** Factories for the two kinds of tables: fixed typed columns, and rows of objects. */
public final class guiTableUtil {
    private guiTableUtil() {}

    /** A table with the given typed columns, no rows and one blank entry row. */
    public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes) {
        return fixedColumnTable(headers, classes, 0, 1, 8);
    }

    public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes, int visibleRows) {
        return fixedColumnTable(headers, classes, 0, 1, visibleRows);
    }

    /**
     * @param rows        rows to start with
     * @param blankRows   blank entry rows kept after the last filled row
     * @param visibleRows rows shown without scrolling
     */
    public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes, int rows, int blankRows,
            int visibleRows) {
        guiTable table = new guiTable(new guiDefaultTableModel(headers, classes, rows, blankRows),
                JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        setVisibleRows(table, visibleRows);
        return table;
    }

    /** A table over objects made by factory, with one column per property. */
    public static <T> Pair<guiTable, ObjectTableModel<T>> objectTable(Supplier<T> factory,
            List<TableColProp<T>> columns, int visibleRows) {
        ObjectTableModel<T> model = new ObjectTableModel<>(factory, columns);
        guiTable table = new guiTable(model, JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        for (int c = 0; c < columns.size(); c++) {
            TableColProp<T> p = columns.get(c);
            TableColumn col = table.getColumnModel().getColumn(c);
            if (p.editor != null) col.setCellEditor(p.editor);
            if (p.renderer != null) col.setCellRenderer(p.renderer);
            if (p.tooltip != null) col.setHeaderRenderer(new HeaderTip(table, p.tooltip));
        }
        setVisibleRows(table, visibleRows);
        return new Pair<>(table, model);
    }

    private static void setVisibleRows(guiTable table, int visibleRows) {
        if (visibleRows <= 0) return;
        Dimension d = table.getPreferredScrollableViewportSize();
        table.setPreferredScrollableViewportSize(new Dimension(d.width, visibleRows * table.getRowHeight()));
    }

    private static final class HeaderTip extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        private final JTable table;
        private final String tip;

        HeaderTip(JTable table, String tip) {
            this.table = table;
            this.tip = tip;
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean sel, boolean focus, int row, int col) {
            Component c = table.getTableHeader().getDefaultRenderer()
                    .getTableCellRendererComponent(t, value, sel, focus, row, col);
            if (c instanceof JLabel l) l.setToolTipText(tip);
            return c;
        }
    }
}
