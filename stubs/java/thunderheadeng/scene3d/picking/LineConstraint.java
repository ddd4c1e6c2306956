// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Keeps a dragged point on the line through origin along dir.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class LineConstraint implements ISnapConstraint {
    public final Point3d origin;
    public final Vector3d dir;

    public LineConstraint(Point3d origin, Vector3d dir) {
        this.origin = new Point3d(origin);
        this.dir = new Vector3d(dir);
        if (this.dir.lengthSquared() > 0) this.dir.normalize();
    }

    @Override
    public Point3d constrain(Point3d p) {
        Vector3d d = new Vector3d();
        d.sub(p, origin);
        Point3d result = new Point3d(dir);
        result.scale(d.dot(dir));
        result.add(origin);
        return result;
    }
}
