/*
 * Builds an OK/Cancel dialog that picks a split axis and a position for the selected meshes. The
 * bounds are kept in Geometry.LU, but the position field and the range label show values in the
 * unit system's length unit. Values are converted on the way in, and validateData converts the
 * entered value back to LU for the bounds check. Choosing another axis resets the position to that
 * axis's midpoint and rewrites the range text.
 */
package eltabex.gui.grid;

import java.awt.Window;
import java.text.DecimalFormat;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;

/**
 * Asks where to split the selected meshes: an axis and a position along it (the split goes to the
 * nearest cell line). The position starts at the middle of the meshes' bounds.
 */
public class SplitMeshDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Raw bounds in Geometry.LU; every midpoint, range end and validity test is derived from them.
     */
    private final AABox d_bounds;
    private final UnitSystem d_units;
    private final guiComboBox<Geometry.Axis> d_axis = new guiComboBox<>(Geometry.Axis.values());
    private final ValueField<UnitDouble> d_pos;
    private final guiLabel d_range = new guiLabel();

    public SplitMeshDlg(Window owner, UnitSystem units, AABox bounds) {
        super(owner, Intl.intl("Split Mesh"), OK | CANCEL);
        d_bounds = bounds;
        d_units = units;
        d_pos = ValueFields.udFld(center(Geometry.Axis.X), UnitSystem.getSource(0));
        // Switching axis overwrites whatever position was typed, since a value along the old axis
        // means nothing along the new one.
        d_axis.addActionListener(e -> {
            d_pos.setValue(center(getAxis()));
            updateRange();
        });

        GridBagHelper gbh = new GridBagHelper(getDialogPane());
        gbh.add(new guiLabel(Intl.intl("Split Axis:")), d_axis);
        gbh.add(new guiLabel(Intl.intl("Split Location:")), d_pos);
        gbh.addFilledRow(d_range);
        gbh.finalizeRows();
        // The listener only fires on a change, so the label needs this first call to have text
        // when the dialog opens.
        updateRange();
    }

    private UnitDouble center(Geometry.Axis axis) {
        // Midpoint in LU before conversion; bounds 0 to 4 along the chosen axis give 2.
        double v = 0.5 * (axis.get(d_bounds.getMin()) + axis.get(d_bounds.getMax()));
        return new UnitDouble(v, Geometry.LU).convert(d_units.getLengthUnit());
    }

    private void updateRange() {
        Geometry.Axis a = getAxis();
        // "0.###" prints at most three decimals and drops trailing zeros, so 1.25 shows as "1.25"
        // and 2.0 as "2".
        DecimalFormat f = new DecimalFormat("0.###");
        double lo = UnitDouble.convert(a.get(d_bounds.getMin()), Geometry.LU, d_units.getLengthUnit());
        double hi = UnitDouble.convert(a.get(d_bounds.getMax()), Geometry.LU, d_units.getLengthUnit());
        d_range.setText(String.format(Intl.intl("The meshes span %s to %s %s along %s."), f.format(lo), f.format(hi),
                d_units.getLengthUnit(), a));
    }

    public Geometry.Axis getAxis() {
        return d_axis.getSelectedItem();
    }

    public UnitDouble getValue() {
        return d_pos.getValue();
    }

    /** The split must lie strictly inside the bounds. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // The base check runs first so that getValue returns a parsed value here.
        if (!super.validateData(showWarn, allowModify))
            return false;
        // Converted back to LU so it compares directly with the stored bounds.
        double v = getValue().getValue(Geometry.LU);
        Geometry.Axis a = getAxis();
        // Both ends are excluded and no tolerance is applied, so a value exactly at either bound
        // is rejected.
        if (v <= a.get(d_bounds.getMin()) || v >= a.get(d_bounds.getMax()))
            return invalidateFld(showWarn, allowModify, d_pos, Intl.intl("The split location must lie inside the mesh."));
        return true;
    }
}
