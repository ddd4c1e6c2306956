package eltabex.io.fds.v6.common;

import javax.vecmath.Vector3d;

/** Geometry helpers shared by the FDS 6 reader and writer. */
public final class GeomUtil {
    private GeomUtil() {}

    /** @return the unit vector of an FDS orientation index (IOR: ±1 = ±x, ±2 = ±y, ±3 = ±z), or null for none. */
    public static Vector3d toWorldVec(Integer ior) {
        // 0 and values outside -3..3 give null; e.g. -2 gives (0,-1,0).
        if (ior == null || ior == 0 || Math.abs(ior) > 3)
            return null;
        Vector3d v = new Vector3d();
        double s = Math.signum(ior);
        switch (Math.abs(ior)) {
            case 1 -> v.x = s;
            case 2 -> v.y = s;
            default -> v.z = s;
        }
        return v;
    }

    /** @return the FDS orientation index of an axis-aligned direction (0 if it is none). */
    public static int toIOR(Vector3d v) {
        if (v == null)
            return 0;
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        // A component must exceed 99.9% of the length, i.e. lie within about 2.6° of the axis:
        // (0,0,-5) gives -3. A zero vector gives 0.
        if (ax > 0.999 * v.length())
            return (int) Math.signum(v.x);
        if (ay > 0.999 * v.length())
            return 2 * (int) Math.signum(v.y);
        if (az > 0.999 * v.length())
            return 3 * (int) Math.signum(v.z);
        return 0;
    }
}
