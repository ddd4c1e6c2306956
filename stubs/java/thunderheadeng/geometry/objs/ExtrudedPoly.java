// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A solid prism: a base polygon (counter-clockwise seen from above) pushed up by a height. */
public class ExtrudedPoly extends AGeom {
    private static final long serialVersionUID = 1L;

    public final Point3d[] base;
    public final double height;

    public ExtrudedPoly(Point3d[] base, double height) {
        this.base = base.clone();
        this.height = height;
    }

    private Point3d up(Point3d p) {
        return new Point3d(p.x, p.y, p.z + height);
    }

    @Override
    public List<IPrimitive> getPrims() {
        int n = base.length;
        List<IPrimitive> r = new ArrayList<>(n + 2);
        Point3d[] bottom = new Point3d[n], top = new Point3d[n];
        for (int i = 0; i < n; i++) {
            bottom[i] = base[n - 1 - i];
            top[i] = up(base[i]);
        }
        r.add(new Polygon(bottom));
        r.add(new Polygon(top));
        for (int i = 0; i < n; i++) {
            Point3d a = base[i], b = base[(i + 1) % n];
            r.add(new Polygon(a, b, up(b), up(a)));
        }
        return r;
    }

    @Override
    public IGeom transform(TransformInfo ti, int options) {
        if (ti.isIdentity())
            return this;
        if (IDOF.ZROT.accepts(ti.xform) && ti.xform.m22 > 0 && ti.xform.determinant() > 0)
            return new ExtrudedPoly(xform(ti, base), height * ti.xform.m22);
        List<IGeom> faces = new ArrayList<>();
        for (IPrimitive p : getPrims())
            faces.add(p.transform(ti, options));
        return new GeomGroup(faces, false);
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        for (Point3d p : base)
            aabb.add(p).add(up(p));
        return aabb;
    }

    @Override
    public IDOF getDOF() {
        return IDOF.ZROT;
    }

    @Override
    public boolean isShell() {
        return false;
    }
}
