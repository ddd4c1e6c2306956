// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Shared constant points, directions and matrices. Callers must not modify them. */
public final class GeomConstants {
    private GeomConstants() {
    }

    public static final Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);
    public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
    public static final Vector3d VEC3D_XNEG = new Vector3d(-1, 0, 0);
    public static final Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
    public static final Vector3d VEC3D_YNEG = new Vector3d(0, -1, 0);
    public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
    public static final Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);
    public static final Matrix4d IDENTITY4d = Util.identityMat();
}
