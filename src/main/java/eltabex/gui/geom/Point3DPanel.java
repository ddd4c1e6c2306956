package eltabex.gui.geom;

import java.awt.Container;

import net.miginfocom.swing.MigLayout;

import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Three length fields (X, Y, Z) with an optional label. A blank field stands for a value that
 * differs across several edited objects, when null values are allowed.
 */
public class Point3DPanel extends guiPanel {
    private static final long serialVersionUID = 1L;

    private final guiLabel d_label;
    private final ValueField<UnitDouble> d_x;
    private final ValueField<UnitDouble> d_y;
    private final ValueField<UnitDouble> d_z;

    public Point3DPanel(String label) {
        this(label, false);
    }

    public Point3DPanel(String label, boolean allowNull) {
        this(label, allowNull, 0, true, true);
    }

    /**
     * @param label text before the fields, or null for none
     * @param allowNull whether blank fields are accepted
     * @param gapLeft space before the first field's label, in pixels
     * @param axisLabels whether "X:", "Y:", "Z:" go before the fields
     * @param layoutSelf whether this panel lays out its own fields (false when they go into
     *        another panel through addToPanel)
     */
    public Point3DPanel(String label, boolean allowNull, int gapLeft, boolean axisLabels, boolean layoutSelf) {
        // No insets, so the fields line up with the rest of a panel that nests this one.
        super(new MigLayout("insets 0, gap 6"));
        d_label = label == null ? null : new guiLabel(label);
        d_x = newFld(allowNull);
        d_y = newFld(allowNull);
        d_z = newFld(allowNull);
        if (layoutSelf) {
            if (d_label != null)
                add(d_label, "gapleft " + gapLeft);
            addFld(this, axisLabels ? "X:" : null, d_x);
            addFld(this, axisLabels ? "Y:" : null, d_y);
            addFld(this, axisLabels ? "Z:" : null, d_z);
        }
    }

    private static ValueField<UnitDouble> newFld(boolean allowNull) {
        // Each field starts at 0 in Geometry.LU, with units from the source unit system.
        ValueField<UnitDouble> f = ValueFields.udFld(0, Geometry.LU, UnitSystem.getSource(0));
        f.setColumns(7);
        f.setNullAllowed(allowNull);
        return f;
    }

    private static void addFld(Container c, String lab, ValueField<UnitDouble> f) {
        if (lab != null)
            c.add(new guiLabel(lab));
        c.add(f, "growx");
    }

    /** Puts the label and the fields as one row into a panel that uses a MigLayout. */
    public void addToPanel(guiPanel panel, int gapLeft, int gapTop) {
        String gaps = "gapleft " + gapLeft + ", gaptop " + gapTop;
        if (d_label != null)
            panel.add(d_label, gaps);
        // With no label, the gaps go on the X label so the row still starts at the requested
        // offset. The axis labels are always added here, whatever axisLabels was.
        panel.add(new guiLabel("X:"), d_label == null ? gaps : "");
        panel.add(d_x, "growx");
        panel.add(new guiLabel("Y:"));
        panel.add(d_y, "growx");
        panel.add(new guiLabel("Z:"));
        // Ends the row, so the caller's next component starts a new one.
        panel.add(d_z, "growx, wrap");
    }

    public void setAllowNull(boolean allow) {
        d_x.setNullAllowed(allow);
        d_y.setNullAllowed(allow);
        d_z.setNullAllowed(allow);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (d_label != null)
            d_label.setEnabled(enabled);
        d_x.setEnabled(enabled);
        d_y.setEnabled(enabled);
        d_z.setEnabled(enabled);
    }

    public void load(UnitPoint3D p) {
        // A null point blanks all three fields.
        setX(p == null ? null : p.xu());
        setY(p == null ? null : p.yu());
        setZ(p == null ? null : p.zu());
    }

    /** @return the point; null if a coordinate is blank */
    public UnitPoint3D save() {
        // A partial point is never returned. One blank coordinate makes the whole result null.
        if (x() == null || y() == null || z() == null)
            return null;
        return new UnitPoint3D(x(), y(), z());
    }

    public void setX(UnitDouble v) { d_x.setValue(v); }
    public void setY(UnitDouble v) { d_y.setValue(v); }
    public void setZ(UnitDouble v) { d_z.setValue(v); }
    public UnitDouble x() { return d_x.getValue(); }
    public UnitDouble y() { return d_y.getValue(); }
    public UnitDouble z() { return d_z.getValue(); }

    /**
     * Gives a new array on each call. The cast is unchecked because Java cannot create a generic
     * array.
     */
    ValueField<UnitDouble>[] fields() {
        @SuppressWarnings("unchecked")
        ValueField<UnitDouble>[] f = new ValueField[] { d_x, d_y, d_z };
        return f;
    }
}
