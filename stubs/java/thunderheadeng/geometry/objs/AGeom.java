// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Shared behaviour of the geometry objects, worked out from their list of primitives (getPrims):
 * counting, searching and picking. A primitive lists itself.
 */
public abstract class AGeom implements IGeom {
    private static final long serialVersionUID = 1L;

    /** Distance within which a ray picks a point or curve. */
    public static final double PICK_TOL = 1e-2;

    /** The primitives of this geometry, in order. */
    public List<IPrimitive> getPrims() {
        List<IPrimitive> r = new ArrayList<>();
        if (this instanceof IPrimitive p)
            r.add(p);
        return r;
    }

    /** Moves points by the transform into new points. */
    protected static Point3d[] xform(TransformInfo ti, Point3d... pts) {
        Point3d[] r = new Point3d[pts.length];
        for (int i = 0; i < pts.length; i++)
            r[i] = ti.transform(pts[i]);
        return r;
    }

    protected static Point3d[] pool(IPointOptimizer pool, Point3d... pts) {
        Point3d[] r = new Point3d[pts.length];
        for (int i = 0; i < pts.length; i++)
            r[i] = pool == null ? pts[i] : pool.optimize(pts[i]);
        return r;
    }

    @Override
    public IGeom optimize(IPointOptimizer pool) {
        return this;
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }

    @Override
    public IDOF getRetainingDOF() {
        return getDOF();
    }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo parentXform) {
        return false;
    }

    @Override
    public boolean isShell() {
        return true;
    }

    @Override
    public int getNumPrims(int types) {
        int n = 0;
        for (IPrimitive p : getPrims())
            if ((p.getPrimType() & types) != 0)
                n++;
        return n;
    }

    @Override
    public Iterator<Byte> iteratePrimTypes(int offset) {
        List<Byte> types = new ArrayList<>();
        List<IPrimitive> prims = getPrims();
        for (int i = offset; i < prims.size(); i++)
            types.add(prims.get(i).getPrimType());
        return types.iterator();
    }

    @Override
    public boolean canExplode() {
        return !(this instanceof IPrimitive);
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims) {
        prims.addAll(getPrims());
        return prims;
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
        Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        for (IPrimitive p : getPrims()) {
            if (tester != null && !tester.test(p.getBoundingBox(new AABox())).positive)
                continue;
            double t = rayHit(p, rayBegin, rayDirN);
            if (t >= 0 && t <= maxDist) {
                Point3d hit = new Point3d(rayDirN);
                hit.scaleAdd(t, rayBegin);
                isects.add(source, p, hit, t);
            }
        }
    }

    /** Distance along the ray to the primitive, or -1 for a miss. */
    private static double rayHit(IPrimitive p, Point3d o, Vector3d d) {
        if (p instanceof IPolygon poly) {
            var plane = poly.getPlane(true);
            double denom = plane.x * d.x + plane.y * d.y + plane.z * d.z;
            if (Math.abs(denom) < 1e-12)
                return -1;
            double t = -plane.dot(o) / denom;
            Point3d hit = new Point3d(d);
            hit.scaleAdd(t, o);
            return t >= 0 && inside(poly.getVerts(), hit, plane.getNormal()) ? t : -1;
        }
        Point3d[] v = p instanceof ICurve c ? c.getVerts() : p instanceof Point pt ? new Point3d[] { pt.loc } : null;
        if (v == null)
            return -1;
        double best = -1;
        for (int i = 0; i < Math.max(1, v.length - 1); i++) {
            Point3d a = v[i], b = v[Math.min(i + 1, v.length - 1)];
            double t = rayToSegment(o, d, a, b);
            if (t >= 0 && (best < 0 || t < best))
                best = t;
        }
        return best;
    }

    /** Ray parameter where the ray passes within PICK_TOL of segment ab, or -1. */
    private static double rayToSegment(Point3d o, Vector3d d, Point3d a, Point3d b) {
        double best = -1, bestDist = Double.POSITIVE_INFINITY;
        for (int i = 0; i <= 20; i++) {
            Point3d q = new Point3d();
            q.interpolate(a, b, i / 20.0);
            Vector3d oq = new Vector3d(q.x - o.x, q.y - o.y, q.z - o.z);
            double t = oq.dot(d);
            if (t < 0)
                continue;
            Point3d c = new Point3d(d);
            c.scaleAdd(t, o);
            double dist = c.distance(q);
            if (dist < bestDist) {
                bestDist = dist;
                best = t;
            }
        }
        return bestDist <= PICK_TOL ? best : -1;
    }

    /** Whether the point (on the polygon's plane) lies inside the convex or simple polygon. */
    static boolean inside(Point3d[] v, Point3d p, Vector3d n) {
        int axis = thunderheadeng.geometry.Util.getClosestAxis(n);
        boolean in = false;
        for (int i = 0, j = v.length - 1; i < v.length; j = i++) {
            double[] a = drop(v[i], axis), b = drop(v[j], axis), q = drop(p, axis);
            if ((a[1] > q[1]) != (b[1] > q[1]) && q[0] < (b[0] - a[0]) * (q[1] - a[1]) / (b[1] - a[1]) + a[0])
                in = !in;
        }
        return in;
    }

    private static double[] drop(Point3d p, int axis) {
        return switch (axis) {
            case 0 -> new double[] { p.y, p.z };
            case 1 -> new double[] { p.x, p.z };
            default -> new double[] { p.x, p.y };
        };
    }

    @Override
    public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
        IBoxCollector isects) {
        for (IPrimitive p : getPrims())
            if (region.test(p.getBoundingBox(new AABox())) == Containment.INSIDE)
                isects.add(source, p);
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
        List<IPrimitive> prims = getPrims();
        for (int i = 0; i < prims.size(); i++) {
            Containment c = test.test(prims.get(i).getBoundingBox(new AABox()));
            if (c.positive)
                result.mark(new FoundPrimitive(prims.get(i), i), c);
        }
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result) {
        for (IPrimitive p : getPrims())
            result.mark(p, Containment.INSIDE);
    }
}
