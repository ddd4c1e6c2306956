// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Matrix builders and axis helpers. */
public final class Util {
    private Util() {
    }

    public static Matrix4d identityMat() {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        return m;
    }

    public static Matrix4d translateMat(double x, double y, double z) {
        Matrix4d m = identityMat();
        m.setTranslation(new Vector3d(x, y, z));
        return m;
    }

    /** Rotation by angle (radians) about the axis (x, y, z) through the origin. */
    public static Matrix4d rotMat(double x, double y, double z, double angle) {
        Matrix4d m = identityMat();
        m.setRotation(new AxisAngle4d(x, y, z, angle));
        return m;
    }

    public static Matrix4d scaleMat(double sx, double sy, double sz) {
        Matrix4d m = identityMat();
        m.m00 = sx;
        m.m11 = sy;
        m.m22 = sz;
        return m;
    }

    /** 0, 1 or 2 for the axis (x, y or z) the vector is most nearly parallel to. */
    public static int getClosestAxis(Tuple3d v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ax >= ay && ax >= az)
            return 0;
        return ay >= az ? 1 : 2;
    }
}
