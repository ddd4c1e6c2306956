// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;

/** Builders of common transforms. */
public final class TransformUtil {
    private TransformUtil() {
    }

    public static final ITransform IDENTITY = IdentityXform.INSTANCE;

    public static ITransform translate(double x, double y, double z) {
        return new TransformInfo(Util.translateMat(x, y, z));
    }

    /** Rotation by angle (radians) about the axis through the origin. */
    public static ITransform rotate(double ax, double ay, double az, double angle) {
        return new TransformInfo(Util.rotMat(ax, ay, az, angle));
    }

    public static ITransform scale(double sx, double sy, double sz) {
        return new TransformInfo(Util.scaleMat(sx, sy, sz));
    }

    /** Reflection through the plane: p - 2 * dist(p) * n. */
    public static ITransform mirror(Plane3d plane) {
        double a = plane.x, b = plane.y, c = plane.z, d = plane.w;
        Matrix4d m = new Matrix4d(
            1 - 2 * a * a, -2 * a * b, -2 * a * c, -2 * a * d,
            -2 * a * b, 1 - 2 * b * b, -2 * b * c, -2 * b * d,
            -2 * a * c, -2 * b * c, 1 - 2 * c * c, -2 * c * d,
            0, 0, 0, 1);
        return new TransformInfo(m);
    }
}
