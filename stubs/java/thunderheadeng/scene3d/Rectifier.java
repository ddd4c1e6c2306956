// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Puts two corners in order so that min <= max on each axis.
package thunderheadeng.scene3d;

import javax.vecmath.Tuple3d;

public final class Rectifier {
    private Rectifier() {
    }

    public static void rectify(Tuple3d min, Tuple3d max) {
        double t;
        if (min.x > max.x) { t = min.x; min.x = max.x; max.x = t; }
        if (min.y > max.y) { t = min.y; min.y = max.y; max.y = t; }
        if (min.z > max.z) { t = min.z; min.z = max.z; max.z = t; }
    }
}
