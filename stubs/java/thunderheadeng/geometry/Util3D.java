// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/** Point and vector helpers that return new objects and leave their arguments alone. */
public final class Util3D {
    private Util3D() {
    }

    public static final Vector3d VEC3D_ZPOS = GeomConstants.VEC3D_ZPOS;

    public static Point3d xform(Matrix4d m, Point3d p) {
        Point3d r = new Point3d(p);
        m.transform(r);
        return r;
    }

    public static Vector3d xform(Matrix4d m, Vector3d v) {
        Vector3d r = new Vector3d(v);
        m.transform(r);
        return r;
    }

    public static Point3d getMidPoint(Tuple3d a, Tuple3d b) {
        return new Point3d((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    /** The midpoint of a and b with their distance. */
    public static Pair<Point3d, Double> getMidpointAndDist(Point3d a, Point3d b) {
        return new Pair<>(getMidPoint(a, b), a.distance(b));
    }

    /** The point a + t * (b - a). */
    public static Point3d linesegPoint(Tuple3d a, Tuple3d b, double t) {
        return new Point3d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
    }

    /** The parameter t of the projection of p onto the line origin + t * dir. */
    public static double tOnLine(Tuple3d origin, Vector3d dir, Tuple3d p) {
        double len2 = dir.lengthSquared();
        if (len2 == 0)
            return 0;
        return ((p.x - origin.x) * dir.x + (p.y - origin.y) * dir.y + (p.z - origin.z) * dir.z) / len2;
    }

    /** The vector from a to b. */
    public static Vector3d vector(Tuple3d a, Tuple3d b) {
        return new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
    }

    /** The unit vector from a to b. */
    public static Vector3d vectorN(Tuple3d a, Tuple3d b) {
        Vector3d v = vector(a, b);
        if (v.lengthSquared() > 0)
            v.normalize();
        return v;
    }

    public static Vector3d scale(Vector3d v, double s) {
        Vector3d r = new Vector3d(v);
        r.scale(s);
        return r;
    }

    public static Vector3d negate(Vector3d v) {
        return new Vector3d(-v.x, -v.y, -v.z);
    }

    public static Vector3d cross(Vector3d a, Vector3d b) {
        Vector3d r = new Vector3d();
        r.cross(a, b);
        return r;
    }

    public static Point3d add(Tuple3d p, Tuple3d v) {
        return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
    }

    /** The vector turned by angle (radians) about the axis. */
    public static Vector3d rotate(Vector3d v, Vector3d axis, double angle) {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.setRotation(new AxisAngle4d(axis, angle));
        return xform(m, v);
    }

    public static int getClosestAxis(Tuple3d v) {
        return Util.getClosestAxis(v);
    }
}
