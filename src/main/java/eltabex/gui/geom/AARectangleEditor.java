/*
 * Edits the plane, plane coordinate and two in-plane ranges of one or more axis-aligned rectangles
 * through five length fields and a plane combo box. The property object maps a rectangle to [plane
 * value, min u, min v, max u, max v]. The base editor uses that array to fill the fields with
 * shared values and to write edits back. When a rectangle is rebuilt, the combo box supplies its
 * plane, except while d_planeMixed is set: load raises that flag when the loaded rectangles lie in
 * different planes, and any combo box change clears it.
 */
package eltabex.gui.geom;

import java.util.Collection;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;

/**
 * Edits axis-aligned rectangles: the plane they lie in (X, Y or Z), its coordinate and the two
 * ranges across it. The facing (flipped) of each rectangle is kept.
 */
public class AARectangleEditor extends AGeomEditor<AARectangle> {
    private static final long serialVersionUID = 1L;
    private static final String[] PLANES = { "X", "Y", "Z" };

    private final guiComboBox<String> d_planeCB;
    private final ValueField<UnitDouble>[] d_flds;
    private final guiLabel d_uLab = new guiLabel();
    private final guiLabel d_vLab = new guiLabel();
    /**
     * True while the loaded rectangles lie in different planes and the user has not picked one;
     * rebuilt rectangles then keep their own plane.
     */
    private boolean d_planeMixed;

    /** data: plane value, min u, min v, max u, max v */
    private final GeomGuiUtil.AGeomProp<AARectangle> d_prop = new GeomGuiUtil.AGeomProp<>() {
        @Override
        protected double[] saveData(AARectangle r) {
            return new double[] { r.d_planeVal, r.d_minx, r.d_miny, r.d_maxx, r.d_maxy };
        }

        @Override
        protected IGeom constructGeom(AARectangle base, double[] d) {
            // With mixed planes or no selection, each rectangle keeps its plane; otherwise the
            // combo index (0 = X, 1 = Y, 2 = Z, the order of PLANES) becomes the plane byte.
            byte plane = d_planeMixed || d_planeCB.getSelectedIndex() < 0 ? base.d_plane
                    : (byte) d_planeCB.getSelectedIndex();
            return new AARectangle(plane, d[0], d[1], d[2], d[3], d[4], base != null && base.flipped);
        }
    };

    @SuppressWarnings("unchecked")
    public AARectangleEditor(boolean allowNullValues) {
        super.setLayout(new MigLayout("insets 0, gap 6"));
        d_planeCB = new guiComboBox<>(PLANES);
        d_planeCB.setSelectedIndex(2);
        d_flds = new ValueField[5];
        for (int i = 0; i < 5; i++) {
            d_flds[i] = ValueFields.udFld(0, Geometry.LU, UnitSystem.getSource(0));
            d_flds[i].setColumns(7);
        }
        // Any selection change, including one made by load, clears the mixed flag and relabels the
        // two range rows.
        d_planeCB.addItemListener(e -> {
            d_planeMixed = false;
            updateLabels();
        });
        add(new guiLabel(Intl.intl("Plane:")));
        add(d_planeCB);
        add(new guiLabel("="));
        // Field order follows the data order: field 0 is the plane value, fields 1 and 3 are min
        // and max of u, and fields 2 and 4 are min and max of v.
        add(d_flds[0], "growx, wrap");
        add(new guiLabel(""));
        add(new guiLabel(Intl.intl("Min")), "center");
        add(new guiLabel(""));
        add(new guiLabel(Intl.intl("Max")), "center, wrap");
        add(d_uLab);
        add(d_flds[1], "growx");
        add(new guiLabel(""));
        add(d_flds[3], "growx, wrap");
        add(d_vLab);
        add(d_flds[2], "growx");
        add(new guiLabel(""));
        add(d_flds[4], "growx, wrap");
        updateLabels();
        allowNullValues(allowNullValues);
    }

    private void updateLabels() {
        // No selection is treated as the X plane. The two in-plane axes are the other two in X, Y,
        // Z order: plane X gives Y and Z, plane Y gives X and Z, and plane Z gives X and Y.
        int p = Math.max(0, d_planeCB.getSelectedIndex());
        d_uLab.setText((p == 0 ? "Y" : "X") + ":");
        d_vLab.setText((p == 2 ? "Y" : "Z") + ":");
    }

    public guiComboBox<String> getPlaneCB() {
        return d_planeCB;
    }

    @Override
    protected ValueField<UnitDouble>[] getFields() {
        return d_flds;
    }

    @Override
    protected GeomGuiUtil.AGeomProp<AARectangle> getProp() {
        return d_prop;
    }

    @Override
    public String getGeomName() {
        return Intl.intl("Rectangle");
    }

    @Override
    protected String checkData(double[] d) {
        // Equal min and max pass; min u 2 with max u 1 (d[1] = 2, d[3] = 1) is rejected.
        if (d[1] > d[3] || d[2] > d[4])
            return Intl.intl("The minimum of the rectangle may not be greater than its maximum.");
        return null;
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> objs) {
        int plane = -1;
        boolean mixed = false;
        for (IPyroGeomSrc o : objs) {
            // Only rectangles count toward the plane. For planes Z, Z, X the last one seen, X, is
            // selected and mixed becomes true.
            if (GeomGuiUtil.getGeom(o) instanceof AARectangle r) {
                if (plane >= 0 && plane != r.d_plane)
                    mixed = true;
                plane = r.d_plane;
            }
        }
        if (plane >= 0)
            d_planeCB.setSelectedIndex(plane);
        // Set after setSelectedIndex because its listener clears the flag; in the other order a
        // mixed load would be lost.
        d_planeMixed = mixed;
        super.load(objs);
    }

    /**
     * Loads one rectangle without the base class load, so whether blank fields are allowed is left
     * as it was.
     */
    public void load(AARectangle r) {
        d_planeCB.setSelectedIndex(r.d_plane);
        d_planeMixed = false;
        double[] d = d_prop.saveData(r);
        UnitDouble[] vals = new UnitDouble[d.length];
        for (int i = 0; i < d.length; i++)
            vals[i] = new UnitDouble(d[i], Geometry.LU);
        loadValues(vals);
    }

    /** @return the entered rectangle (facing +axis), or null if a field is blank */
    public AARectangle saveData() {
        UnitDouble[] v = values();
        double[] d = new double[v.length];
        for (int i = 0; i < d.length; i++) {
            // Any blank field, including one blanked by a mixed load, gives null rather than a
            // partial rectangle.
            if (v[i] == null)
                return null;
            d[i] = v[i].getValue(Geometry.LU);
        }
        // A fresh rectangle serves as base, so the plane comes from the combo box unless the mixed
        // flag is set.
        return (AARectangle) d_prop.constructGeom(new AARectangle(), d);
    }
}
