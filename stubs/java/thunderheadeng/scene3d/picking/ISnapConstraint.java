// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Limits where a dragged handle may go.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

public interface ISnapConstraint {
    /** The allowed point nearest to p. */
    Point3d constrain(Point3d p);
}
