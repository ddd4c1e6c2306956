package eltabex.gui.geom;

import net.miginfocom.swing.MigLayout;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;

/**
 * Edits axis-aligned boxes: the minimum and maximum of x, y and z. A box whose minimum is above
 * its maximum, or that has no size at all, is refused.
 */
public class AABoxGeomEditor extends AGeomEditor<AABoxGeom> {
    private static final long serialVersionUID = 1L;
    /**
     * Face names run min x, max x, min y and so on. This is not the data order of PROP, which is
     * min x, y, z and then max x, y, z.
     */
    private static final String[] FACES = { "Min X", "Max X", "Min Y", "Max Y", "Min Z", "Max Z" };

    private final ValueField<UnitDouble>[] d_flds;
    private final guiLabel d_size;

    private static final GeomGuiUtil.AGeomProp<AABoxGeom> PROP = new GeomGuiUtil.AGeomProp<>() {
        @Override
        protected double[] saveData(AABoxGeom g) {
            // Data order is min x, y, z then max x, y, z, so d[i] and d[i + 3] are one axis. The
            // fields, checkData, load and valuesLoaded all rely on this.
            return new double[] { g.min.x, g.min.y, g.min.z, g.max.x, g.max.y, g.max.z };
        }

        @Override
        protected IGeom constructGeom(AABoxGeom base, double[] d) {
            return new AABoxGeom(new Point3d(d[0], d[1], d[2]), new Point3d(d[3], d[4], d[5]));
        }
    };

    public AABoxGeomEditor(boolean allowNullValues, boolean showSize) {
        this(allowNullValues, showSize, false);
    }

    /**
     * @param allowNullValues whether blank (differing) fields are accepted
     * @param showSize whether the size of the loaded box is shown under the fields
     * @param compact whether min and max go side by side on one row per axis (else two rows)
     */
    @SuppressWarnings("unchecked")
    public AABoxGeomEditor(boolean allowNullValues, boolean showSize, boolean compact) {
        super.setLayout(new MigLayout("insets 0, gap 6"));
        d_flds = new ValueField[6];
        for (int i = 0; i < 6; i++) {
            d_flds[i] = ValueFields.udFld(0, Geometry.LU, UnitSystem.getSource(0));
            d_flds[i].setColumns(7);
        }
        // An empty label fills the corner above the Min and Max labels so the X, Y and Z headers
        // line up over the fields.
        add(new guiLabel(""));
        add(new guiLabel("X"), "center");
        add(new guiLabel("Y"), "center");
        add(new guiLabel("Z"), "center, wrap");
        add(new guiLabel(Intl.intl("Min:")));
        add(d_flds[0], "growx");
        add(d_flds[1], "growx");
        add(d_flds[2], "growx, wrap");
        add(new guiLabel(Intl.intl("Max:")));
        add(d_flds[3], "growx");
        add(d_flds[4], "growx");
        add(d_flds[5], "growx, wrap");
        d_size = new guiLabel("");
        // Here compact only decides whether a gap goes above the size label.
        if (showSize)
            add(d_size, compact ? "span" : "span, gaptop 3");
        allowNullValues(allowNullValues);
    }

    @Override
    protected ValueField<UnitDouble>[] getFields() {
        return d_flds;
    }

    @Override
    protected GeomGuiUtil.AGeomProp<AABoxGeom> getProp() {
        return PROP;
    }

    @Override
    public String getGeomName() {
        return Intl.intl("Box");
    }

    @Override
    protected String checkData(double[] d) {
        // Min may equal max on one or two axes, giving a flat box. A box from 0 to 2, 0 to 2 and 1
        // to 1 passes.
        for (int i = 0; i < 3; i++)
            if (d[i] > d[i + 3])
                return Intl.intl("The minimum of the box may not be greater than its maximum.");
        if (d[0] == d[3] && d[1] == d[4] && d[2] == d[5])
            return Intl.intl("The box must have a size.");
        return null;
    }

    public void load(AABoxGeom box) {
        // Reuses saveData so the fields get the same order that save reads back.
        double[] d = PROP.saveData(box);
        UnitDouble[] vals = new UnitDouble[6];
        for (int i = 0; i < 6; i++)
            vals[i] = new UnitDouble(d[i], Geometry.LU);
        loadValues(vals);
    }

    /** @return the entered box, or null if a field is blank */
    public AABoxGeom save() {
        UnitDouble[] v = values();
        double[] d = new double[6];
        for (int i = 0; i < 6; i++) {
            // Blank fields, for example when several boxes differ, give no box at all rather than
            // a partial one.
            if (v[i] == null)
                return null;
            d[i] = v[i].getValue(Geometry.LU);
        }
        // This PROP's constructGeom ignores its base, so null is passed.
        return (AABoxGeom) PROP.constructGeom(null, d);
    }

    @Override
    protected void valuesLoaded() {
        UnitDouble[] v = values();
        // The size shows only when all six fields hold values; it is max minus min per axis, so
        // min 1 and max 4 give 3.
        for (UnitDouble u : v)
            if (u == null) {
                d_size.setText("");
                return;
            }
        d_size.setText(String.format(Intl.intl("Size: %s x %s x %s"),
                PyroGuiUtil.format(v[3].sub(v[0]), 3), PyroGuiUtil.format(v[4].sub(v[1]), 3),
                PyroGuiUtil.format(v[5].sub(v[2]), 3)));
    }

    @Override
    public int getNumFaces() {
        return 6;
    }

    @Override
    public String[] getFaceNames() {
        String[] names = new String[6];
        for (int i = 0; i < 6; i++)
            names[i] = Intl.intl(FACES[i]);
        return names;
    }

    /** Boxes list their faces min x, max x, min y, max y, min z, max z: the order of the names. */
    @Override
    public int[] getFaceOrder(IGeomNode geom) {
        // The names are already listed in face order, so the order is the identity.
        return new int[] { 0, 1, 2, 3, 4, 5 };
    }
}
