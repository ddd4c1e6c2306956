// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.HashPool;

/**
 * A rectangle lying in the plane axis d_plane = d_planeVal (0 x, 1 y, 2 z). Its in-plane
 * coordinates are (y, z) for plane 0, (x, z) for plane 1 and (x, y) for plane 2. It faces the
 * positive axis unless flipped.
 */
public class AARectangle extends AGeom implements IPolygon, IManipulatable {
    private static final long serialVersionUID = 1L;

    public final byte d_plane;
    public final double d_planeVal;
    public final double d_minx, d_miny, d_maxx, d_maxy;
    public final boolean flipped;

    /** The unit square at z = 0 facing +z. */
    public AARectangle() {
        this((byte) 2, 0, 0, 0, 1, 1, false);
    }

    public AARectangle(byte plane, double planeVal, double minx, double miny, double maxx, double maxy,
        boolean flipped) {
        d_plane = plane;
        d_planeVal = planeVal;
        d_minx = Math.min(minx, maxx);
        d_miny = Math.min(miny, maxy);
        d_maxx = Math.max(minx, maxx);
        d_maxy = Math.max(miny, maxy);
        this.flipped = flipped;
    }

    /**
     * The rectangle spanning two corners that agree (within tol) on exactly one axis, or null
     * when the box they span is not flat on exactly one axis.
     */
    public static AARectangle construct(Point3d p1, Point3d p2, double tol, boolean flipped) {
        double[] a = { p1.x, p1.y, p1.z }, b = { p2.x, p2.y, p2.z };
        int flat = -1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(a[i] - b[i]) <= tol) {
                if (flat >= 0)
                    return null;
                flat = i;
            }
        }
        if (flat < 0)
            return null;
        int u = flat == 0 ? 1 : 0, v = flat == 2 ? 1 : 2;
        return new AARectangle((byte) flat, (a[flat] + b[flat]) / 2, a[u], a[v], b[u], b[v], flipped);
    }

    /** The rectangle covering the flat box's extent on the given plane axis. */
    public static AARectangle fromBox(AABox box, int plane, double planeVal, boolean flipped) {
        Point3d mn = box.getMin(), mx = box.getMax();
        double[] a = { mn.x, mn.y, mn.z }, b = { mx.x, mx.y, mx.z };
        int u = plane == 0 ? 1 : 0, v = plane == 2 ? 1 : 2;
        return new AARectangle((byte) plane, planeVal, a[u], a[v], b[u], b[v], flipped);
    }

    private Point3d pt(double u, double v) {
        return switch (d_plane) {
            case 0 -> new Point3d(d_planeVal, u, v);
            case 1 -> new Point3d(u, d_planeVal, v);
            default -> new Point3d(u, v, d_planeVal);
        };
    }

    /** Nothing to pool: the rectangle holds plain coordinates. */
    public AARectangle optimize(HashPool<Point3d> pool) {
        return this;
    }

    @Override
    public byte getPrimType() {
        return FACES;
    }

    /** Corners counter-clockwise about the rectangle's facing direction. */
    @Override
    public Point3d[] getVerts() {
        Point3d[] v = { pt(d_minx, d_miny), pt(d_maxx, d_miny), pt(d_maxx, d_maxy), pt(d_minx, d_maxy) };
        // (u, v) order turns about +x for plane 0, -y for plane 1 and +z for plane 2
        boolean reverse = flipped != (d_plane == 1);
        return reverse ? new Point3d[] { v[3], v[2], v[1], v[0] } : v;
    }

    @Override
    public IDOF getDOF() {
        return IDOF.ALIGNED;
    }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo parentXform) {
        return false;
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        return aabb.add(pt(d_minx, d_miny)).add(pt(d_maxx, d_maxy));
    }

    /** An axis-aligned result when the transform keeps axes, otherwise a general polygon. */
    @Override
    public IPolygon transform(TransformInfo ti, int options) {
        if (ti.isIdentity())
            return this;
        if (!IDOF.ALIGNED.accepts(ti.xform))
            return new Polygon(getVerts()).transform(ti, options);
        Point3d a = ti.transform(pt(d_minx, d_miny)), b = ti.transform(pt(d_maxx, d_maxy));
        AARectangle r = construct(a, b, 1e-9, false);
        if (r == null)
            return new Polygon(getVerts()).transform(ti, options);
        // an axis-keeping matrix maps the facing direction with the right sign
        var newNormal = ti.transform(getPlane(true).getNormal());
        double comp = r.d_plane == 0 ? newNormal.x : r.d_plane == 1 ? newNormal.y : newNormal.z;
        return new AARectangle(r.d_plane, r.d_planeVal, r.d_minx, r.d_miny, r.d_maxx, r.d_maxy, comp < 0);
    }

    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles) {
        AABox box = getBoundingBox(new AABox());
        for (int axis = 0; axis < 3; axis++) {
            if (axis == d_plane)
                continue;
            for (boolean max : new boolean[] { false, true })
                handles.accept(new BoxHandle<>(box, axis, max, b -> fromBox(b, d_plane, d_planeVal, flipped)));
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AARectangle r && r.getClass() == getClass() && r.d_plane == d_plane
            && r.d_planeVal == d_planeVal && r.d_minx == d_minx && r.d_miny == d_miny && r.d_maxx == d_maxx
            && r.d_maxy == d_maxy && r.flipped == flipped;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(d_plane, d_planeVal, d_minx, d_miny, d_maxx, d_maxy, flipped);
    }
}
