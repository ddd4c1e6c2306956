/*
 * Edits the location of point-like geometry through one Point3DPanel, whose three length fields
 * are handed to the base editor by getFields. The shared property object converts between geometry
 * and coordinates: it reads the center of the geometry's bounding box, and it rebuilds the
 * geometry by translating it so that center lands on the entered point.
 */
package eltabex.gui.geom;

import javax.vecmath.Point3d;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;

/**
 * Edits the location of point-like geometry (the center of its bounds): a new location moves
 * the geometry there, keeping everything else about it.
 */
abstract class PointGeomEditor<T extends IGeom> extends AGeomEditor<T> {
    private static final long serialVersionUID = 1L;

    private final Point3DPanel d_loc;

    /**
     * One stateless instance serves every subclass, because both methods work only from the
     * geometry passed in.
     */
    private static final GeomGuiUtil.AGeomProp<IGeom> PROP = new GeomGuiUtil.AGeomProp<>() {
        @Override
        protected double[] saveData(IGeom g) {
            Point3d c = g.getBoundingBox(new AABox()).getCenter();
            return new double[] { c.x, c.y, c.z };
        }

        @Override
        protected IGeom constructGeom(IGeom base, double[] d) {
            // The move is the entered point minus the current center: a center of (1, 2, 0) and an
            // entry of (4, 2, 0) give translate(3, 0, 0).
            double[] c = saveData(base);
            return base.transform(TransformUtil.translate(d[0] - c[0], d[1] - c[1], d[2] - c[2]).getInfo(), 0);
        }
    };

    PointGeomEditor() {
        super.setLayout(new MigLayout("insets 0, gap 6"));
        d_loc = new Point3DPanel(Intl.intl("Location:"));
        add(d_loc, "growx");
    }

    @Override
    protected ValueField<UnitDouble>[] getFields() {
        return d_loc.fields();
    }

    @Override
    protected GeomGuiUtil.AGeomProp<IGeom> getProp() {
        return PROP;
    }

    @Override
    public String getGeomName() {
        return Intl.intl("Point");
    }
}
