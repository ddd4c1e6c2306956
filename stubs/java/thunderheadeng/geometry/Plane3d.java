// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/** The plane x*px + y*py + z*pz + w = 0, with (x, y, z) its unit normal. */
public class Plane3d implements Serializable {
    private static final long serialVersionUID = 1L;

    public final double x, y, z, w;

    /** Normalizes the given coefficients so the normal has unit length. */
    public Plane3d(double x, double y, double z, double w) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len == 0)
            len = 1;
        this.x = x / len;
        this.y = y / len;
        this.z = z / len;
        this.w = w / len;
    }

    /** The plane through the point with the given normal. */
    public Plane3d(Tuple3d point, Vector3d normal) {
        this(normal.x, normal.y, normal.z, -(normal.x * point.x + normal.y * point.y + normal.z * point.z));
    }

    public Vector3d getNormal() {
        return new Vector3d(x, y, z);
    }

    /** Signed distance of the point from the plane (positive on the normal side). */
    public double dot(Tuple3d p) {
        return x * p.x + y * p.y + z * p.z + w;
    }

    /** The same plane with the opposite normal. */
    public Plane3d negate() {
        return new Plane3d(-x, -y, -z, -w);
    }

    /** The closest point of the plane to p. */
    public Point3d project(Tuple3d p) {
        double d = dot(p);
        return new Point3d(p.x - d * x, p.y - d * y, p.z - d * z);
    }

    /** This plane moved by the transform (points on it map to points on the result). */
    public Plane3d transformBy(Matrix4d xform) {
        Matrix4d m = new Matrix4d(xform);
        m.invert();
        m.transpose();
        Vector4d v = new Vector4d(x, y, z, w);
        m.transform(v);
        return new Plane3d(v.x, v.y, v.z, v.w);
    }

    public boolean epsilonEquals(Plane3d o, double tol) {
        return o != null && Math.abs(x - o.x) <= tol && Math.abs(y - o.y) <= tol && Math.abs(z - o.z) <= tol
            && Math.abs(w - o.w) <= tol;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Plane3d o && x == o.x && y == o.y && z == o.z && w == o.w;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] { x, y, z, w });
    }

    @Override
    public String toString() {
        return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
