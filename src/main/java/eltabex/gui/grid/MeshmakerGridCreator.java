package eltabex.gui.grid;

import static eltabex.Intl.intl;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import org.jscience.physics.units.Unit;

import net.miginfocom.swing.MigLayout;

import eltabex.EltaBex;
import eltabex.geom.Geometry;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Non-uniform divisions: a table of runs, each row giving an axis, a number of cells and their
 * size (in the current length unit). The cells of an axis are its rows in table order.
 */
public abstract class MeshmakerGridCreator implements GridCreator {
    /** Length tolerance in Geometry.LU for comparing cell sizes and extents. */
    public static final double TOL = 1e-5;

    /**
     * Number of blank rows kept at the end of the table for input.
     */
    private static final int BLANK_ROWS = 3;

    /** A run of equal cells; runs of one axis are chained through next. */
    public static class MeshmakerEntry {
        /**
         * Boxed and public fields, with no checks on their values.
         */
        public Integer numCells;
        public Double value;
        public MeshmakerEntry next;

        public MeshmakerEntry(int numCells, double value) {
            this.numCells = numCells;
            this.value = value;
        }
    }

    protected final MeshTable d_table;
    /** Cell sizes per axis in the current length unit, filled by calcCellSizes. */
    protected double[] d_XCells = new double[0], d_YCells = new double[0], d_ZCells = new double[0];
    private final guiPanel d_tablePanel;
    private boolean d_loading;

    protected MeshmakerGridCreator() {
        d_table = new MeshTable();
        d_tablePanel = new guiPanel(new MigLayout("insets 0"));
        d_tablePanel.add(new guiLabel(intl("Enter the cells of each axis as runs of equal size (axis X, Y or Z):")), "wrap");
        JScrollPane sp = new JScrollPane(d_table);
        sp.setPreferredSize(new java.awt.Dimension(360, 180));
        d_tablePanel.add(sp, "grow, push");
        clearTable();
    }

    public guiPanel getPanel() {
        return d_tablePanel;
    }

    /** The table: grows when rows past its end are set and keeps a few blank rows for input. */
    public class MeshTable extends JTable implements guiPanel.Tracked {
        private static final long serialVersionUID = 1L;
        private boolean d_modified;

        MeshTable() {
            super(new DefaultTableModel(new Object[] { intl("Axis"), intl("Cells"), intl("Cell Size") }, 0) {
                private static final long serialVersionUID = 1L;

                @Override
                public void setValueAt(Object v, int row, int col) {
                    // Writing past the end adds rows first. For example, setting row 5 of a 3-row
                    // table adds rows 3 to 5.
                    while (row >= getRowCount())
                        addRow(new Object[3]);
                    super.setValueAt(v, row, col);
                }
            });
            // Typing starts an edit, and leaving the table commits it, so a half-typed cell is not
            // lost.
            setSurrendersFocusOnKeystroke(true);
            putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        }

        @Override
        public void tableChanged(TableModelEvent e) {
            super.tableChanged(e);
            // tableChanged can run from the JTable constructor before d_table is set. d_loading
            // suppresses the padding during bulk changes.
            if (!d_loading && d_table != null)
                ensureBlankRows();
        }

        /** A user edit of a cell: marks the panel modified and reports the change. */
        @Override
        public void setValueAt(Object value, int row, int col) {
            // Only edits that go through the table mark it modified. Writes made directly to the
            // model do not.
            super.setValueAt(value, row, col);
            d_modified = true;
            guiPanel.changed(this, this);
            firePropertyChange("tableData", false, true);
        }

        @Override
        public boolean isModified() {
            return d_modified;
        }

        @Override
        public void setModified(boolean modified) {
            d_modified = modified;
        }
    }

    private DefaultTableModel model() {
        return (DefaultTableModel) d_table.getModel();
    }

    private void ensureBlankRows() {
        DefaultTableModel m = model();
        int blank = 0;
        // Counts trailing blanks only. For example, rows [X, blank, Y, blank] count 1, so 2 more
        // are added.
        for (int r = m.getRowCount() - 1; r >= 0 && isBlank(r); r--)
            blank++;
        if (blank < BLANK_ROWS) {
            // Stops the addRow events from re-entering. The old flag is restored because the
            // caller may already be loading.
            boolean old = d_loading;
            d_loading = true;
            for (; blank < BLANK_ROWS; blank++)
                m.addRow(new Object[3]);
            d_loading = old;
        }
    }

    private boolean isBlank(int r) {
        for (int c = 0; c < 3; c++) {
            Object v = model().getValueAt(r, c);
            // A cell holding only whitespace counts as blank.
            if (v != null && !v.toString().isBlank())
                return false;
        }
        return true;
    }

    /** Empties the table (leaving blank input rows); no change is reported. */
    protected void clearTable() {
        // Discards a pending edit so it cannot be committed into the emptied model.
        if (d_table.isEditing())
            d_table.getCellEditor().cancelCellEditing();
        d_loading = true;
        model().setRowCount(0);
        for (int i = 0; i < BLANK_ROWS; i++)
            model().addRow(new Object[3]);
        d_loading = false;
        d_table.setModified(false);
    }

    /**
     * Runs of equal sizes (within TOL) of the given divisions, values in unit. Null for no
     * divisions.
     */
    protected MeshmakerEntry buildEntryList(UnitDouble[] divs, Unit unit) {
        MeshmakerEntry first = null, last = null;
        for (UnitDouble d : divs) {
            double v = d.get(unit);
            // Each size is compared with the first size of the run, so drift cannot build up. For
            // example, 0.1, 0.1, 0.1000001, 0.2 give (3 x 0.1) and (1 x 0.2).
            if (last != null && Math.abs(UnitDouble.convert(v - last.value, unit, Geometry.LU)) <= TOL) {
                last.numCells++;
                continue;
            }
            MeshmakerEntry e = new MeshmakerEntry(1, v);
            if (first == null)
                first = e;
            else
                last.next = e;
            last = e;
        }
        return first;
    }

    private static Integer parseInt(Object o) {
        // Numbers from the model are used directly, and intValue truncates 2.7 to 2. Text such as
        // "3.0" does not parse, which gives null.
        if (o instanceof Number n)
            return n.intValue();
        try {
            return o == null ? null : Integer.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double parseDouble(Object o) {
        if (o instanceof Number n)
            return n.doubleValue();
        try {
            return o == null ? null : Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The axis index (0-2) of a row, -1 for an unknown axis. */
    private static int axisOf(Object o) {
        // Case and surrounding spaces are ignored, so " x" means X.
        String s = o == null ? "" : o.toString().trim().toUpperCase();
        return switch (s) {
            case "X" -> 0;
            case "Y" -> 1;
            case "Z" -> 2;
            default -> -1;
        };
    }

    /** Expands the table rows into per-axis cell sizes; invalid rows are skipped. */
    @Override
    public void calcCellSizes() {
        // Commits a pending edit so it is counted.
        if (d_table.isEditing())
            d_table.getCellEditor().stopCellEditing();
        List<List<Double>> cells = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        DefaultTableModel m = model();
        for (int r = 0; r < m.getRowCount(); r++) {
            int axis = axisOf(m.getValueAt(r, 0));
            Integer n = parseInt(m.getValueAt(r, 1));
            Double sz = parseDouble(m.getValueAt(r, 2));
            // Bad rows are skipped silently here. validateData is what reports them.
            if (axis < 0 || n == null || sz == null || n < 1 || sz <= 0)
                continue;
            // A run of n cells becomes n equal sizes in the current length unit.
            for (int i = 0; i < n; i++)
                cells.get(axis).add(sz);
        }
        d_XCells = cells.get(0).stream().mapToDouble(Double::doubleValue).toArray();
        d_YCells = cells.get(1).stream().mapToDouble(Double::doubleValue).toArray();
        d_ZCells = cells.get(2).stream().mapToDouble(Double::doubleValue).toArray();
    }

    /** Every non-blank row must be complete and valid, and each axis needs at least one cell. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // Commits a pending edit before checking.
        if (d_table.isEditing())
            d_table.getCellEditor().stopCellEditing();
        DefaultTableModel m = model();
        int[] count = new int[3];
        for (int r = 0; r < m.getRowCount(); r++) {
            // Blank rows, the padding included, are ignored.
            if (isBlank(r))
                continue;
            int axis = axisOf(m.getValueAt(r, 0));
            Integer n = parseInt(m.getValueAt(r, 1));
            Double sz = parseDouble(m.getValueAt(r, 2));
            String err = null;
            if (axis < 0)
                err = intl("The axis must be X, Y or Z.");
            else if (n == null || n < 1)
                err = intl("The number of cells must be a whole number of at least 1.");
            else if (sz == null || sz <= 0)
                err = intl("The cell size must be a number greater than 0.");
            if (err != null) {
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(d_table, String.format(intl("Row %d: %s"), r + 1, err));
                return false;
            }
            count[axis] += n;
        }
        // An axis with no rows at all fails here.
        for (int a = 0; a < 3; a++) {
            if (count[a] < 1) {
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(d_table,
                            String.format(intl("There must be at least one %s cell."), "XYZ".charAt(a)));
                return false;
            }
        }
        return true;
    }

    /** Tells the user that the cells of an axis do not span the mesh. */
    protected void showDimensionError(String axis, double extent, double length, double tol) {
        // extent, length and tol are shown in the application's length unit.
        Unit unit = EltaBex.getApp().getUnitSystem().getLengthUnit();
        guiDialog.showInvalidEntryMessage(d_table, String.format(
                intl("The %1$s cells add up to %2$s %4$s but the mesh is %3$s %4$s long (tolerance %5$s %4$s)."),
                axis, fmt(extent), fmt(length), unit, fmt(tol)));
    }

    private static String fmt(double v) {
        // Gives at most six decimals with no trailing zeros and no grouping. For example, 2.50
        // gives "2.5" and 1.23456789 gives "1.234568".
        return new java.text.DecimalFormat("0.######").format(v);
    }
}
