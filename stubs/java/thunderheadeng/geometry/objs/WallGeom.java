// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * Solid walls along a curve seen from above: each segment becomes a box of the given thickness,
 * from base above the curve to base + height, placed left of, right of or centred on the curve.
 */
public class WallGeom extends AGeom {
    private static final long serialVersionUID = 1L;

    /** Walls stay upright: they turn only about z. */
    public static final IDOF DOF = IDOF.ZROT;

    public enum Alignment {
        LEFT, RIGHT, CENTER
    }

    public final ICurve curve;
    public final Alignment alignment;
    public final double thickness, height, base;

    public WallGeom(ICurve curve, Alignment alignment, double thickness, double height, double base) {
        this.curve = curve;
        this.alignment = alignment;
        this.thickness = thickness;
        this.height = height;
        this.base = base;
    }

    @Override
    public List<IPrimitive> getPrims() {
        List<IPrimitive> r = new ArrayList<>();
        Point3d[] v = curve.getVerts();
        for (int i = 0; i + 1 < v.length; i++) {
            Vector3d d = new Vector3d(v[i + 1].x - v[i].x, v[i + 1].y - v[i].y, 0);
            if (d.lengthSquared() == 0)
                continue;
            d.normalize();
            Vector3d left = new Vector3d(-d.y, d.x, 0);
            double l = switch (alignment) {
                case LEFT -> thickness;
                case RIGHT -> 0;
                case CENTER -> thickness / 2;
            };
            Point3d[] foot = {
                off(v[i], left, l - thickness), off(v[i + 1], left, l - thickness),
                off(v[i + 1], left, l), off(v[i], left, l) };
            r.addAll(new ExtrudedPoly(foot, height).getPrims());
        }
        return r;
    }

    private Point3d off(Point3d p, Vector3d dir, double dist) {
        return new Point3d(p.x + dir.x * dist, p.y + dir.y * dist, p.z + base);
    }

    @Override
    public IGeom transform(TransformInfo ti, int options) {
        if (ti.isIdentity())
            return this;
        if (DOF.accepts(ti.xform) && ti.xform.m22 > 0 && ti.xform.determinant() > 0)
            return new WallGeom((ICurve) curve.transform(ti, options), alignment, thickness, height * ti.xform.m22,
                base * ti.xform.m22);
        List<IGeom> faces = new ArrayList<>();
        for (IPrimitive p : getPrims())
            faces.add(p.transform(ti, options));
        return new GeomGroup(faces, false);
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        for (IPrimitive p : getPrims())
            p.getBoundingBox(aabb);
        return aabb;
    }

    @Override
    public IDOF getDOF() {
        return DOF;
    }

    @Override
    public boolean isShell() {
        return false;
    }
}
