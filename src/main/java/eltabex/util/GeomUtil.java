package eltabex.util;

import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitPoint3D;

/** Bounds, centers and transform freedom of collections of geometry objects. */
public final class GeomUtil {
    private GeomUtil() {
    }

    /** @return the union of the objects' bounds (invalid when there is no geometry). */
    public static AABox getBounds(Collection<? extends IPyroGeomSrc> objs) {
        AABox box = new AABox();
        for (IPyroGeomSrc o : objs) {
            if (o.getGeom() == null)
                continue;
            AABox b = o.getBounds();
            if (b != null && b.isValid())
                box.add(b);
        }
        return box;
    }

    /** @return the center of the objects' bounds in model length units (the origin if there are none). */
    public static UnitPoint3D getCenter(Collection<? extends IPyroGeomSrc> objs) {
        AABox box = getBounds(objs);
        Point3d c = new Point3d();
        if (box.isValid())
            c.interpolate(box.getMin(), box.getMax(), 0.5);
        return new UnitPoint3D(c, Geometry.LU);
    }

    /** @return the transforms every object's geometry can take and keep its kind (FREE if there are none). */
    public static IDOF getDOF(Collection<? extends IPyroGeomSrc> objs) {
        IDOF dof = IDOF.FREE;
        for (IPyroGeomSrc o : objs) {
            IGeomNode node = o.getGeom();
            if (node == null)
                continue;
            for (GeomNodeUtil.QuickFlatten qf : GeomNodeUtil.quickFlatten(node))
                if (qf.geom != null)
                    dof = dof.restrict(qf.geom.getDOF());
        }
        return dof;
    }
}
