/*
 * Shows a list of points as a three-column table of lengths, each column edited and rendered
 * through the first unit source. It converts between the table and Point3d lists in Geometry.LU:
 * load clears the model and writes the points row by row, save reads the filled rows back, and
 * validateData passes the check to the table.
 */
package eltabex.gui.geom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JScrollPane;
import javax.vecmath.Point3d;

import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/** A table of points (X, Y, Z lengths), one per row; a blank row at the end takes a new point. */
public class PointListEditor extends guiPanel {
    private static final long serialVersionUID = 1L;

    private final guiDefaultTableModel d_model;
    private final guiTable d_table;
    /**
     * @param allowNullValues whether rows with blank cells are accepted (they are skipped on save)
     * @param visibleRows rows shown without scrolling (at most 10 are shown)
     */
    public PointListEditor(boolean allowNullValues, int visibleRows) {
        super(new BorderLayout());
        d_model = new guiDefaultTableModel(new String[] { "X", "Y", "Z" },
                new Class<?>[] { UnitDouble.class, UnitDouble.class, UnitDouble.class });
        d_table = new guiTable(d_model);
        d_table.setNullValuesAllowed(allowNullValues);
        for (int c = 0; c < 3; c++) {
            d_table.getColumnModel().getColumn(c).setCellEditor(new guiTable.UnitDoubleEditor(UnitSystem.getSource(0)));
            d_table.getColumnModel().getColumn(c).setCellRenderer(new guiTable.UnitDoubleRenderer(UnitSystem.getSource(0)));
        }
        // The height is clamped to between 3 and 10 rows: visibleRows 1 shows 3 rows and 25 shows
        // 10.
        d_table.setPreferredScrollableViewportSize(new Dimension(300,
                d_table.getRowHeight() * Math.max(3, Math.min(visibleRows, 10))));
        add(new JScrollPane(d_table), BorderLayout.CENTER);
    }

    public guiDefaultTableModel getTableModel() {
        return d_model;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        d_table.setEnabled(enabled);
    }

    public void load(Collection<? extends Point3d> pts) {
        // Points are written by index starting at row 0, so rows from an earlier load are cleared
        // first.
        d_model.clearRows();
        int r = 0;
        // A null collection leaves the table empty.
        if (pts != null)
            for (Point3d p : pts) {
                // Values are stored in Geometry.LU, the same unit save reads them in, so a load
                // followed by a save gives back the same coordinates.
                d_model.setValueAt(new UnitDouble(p.x, Geometry.LU), r, 0);
                d_model.setValueAt(new UnitDouble(p.y, Geometry.LU), r, 1);
                d_model.setValueAt(new UnitDouble(p.z, Geometry.LU), r, 2);
                r++;
            }
    }

    /** @return the points of the complete rows, in order */
    public List<Point3d> save() {
        List<Point3d> pts = new ArrayList<>();
        // Only the first getFilledRowCount rows are read.
        for (int r = 0; r < d_model.getFilledRowCount(); r++) {
            Object x = d_model.getValueAt(r, 0), y = d_model.getValueAt(r, 1), z = d_model.getValueAt(r, 2);
            // A row is kept only when all three cells hold UnitDouble values, so a row with a
            // blank cell is skipped and the list can have fewer points than the table has rows.
            if (x instanceof UnitDouble ux && y instanceof UnitDouble uy && z instanceof UnitDouble uz)
                pts.add(new Point3d(ux.getValue(Geometry.LU), uy.getValue(Geometry.LU), uz.getValue(Geometry.LU)));
        }
        return pts;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return d_table.validateData(showWarn, allowModify);
    }
}
