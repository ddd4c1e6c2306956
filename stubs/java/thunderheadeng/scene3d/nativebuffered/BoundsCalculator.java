// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Adds up the bounds of display objects.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;

public class BoundsCalculator {
    private final AABox d_bounds = new AABox();

    public void add(Object3D... objs) {
        for (Object3D o : objs) {
            AABox b = o.getBoundingBox();
            if (b != null && b.isValid())
                d_bounds.add(b);
        }
    }

    public AABox getBounds() {
        return d_bounds;
    }
}
