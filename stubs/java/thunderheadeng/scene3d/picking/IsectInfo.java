// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// One pick hit: the object, where it was hit and how far along the ray. The stand-in view
// performs no picking, so none are produced by it.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class IsectInfo {
    public final Object obj;
    public final Point3d point;
    public final Vector3d normal;
    public final double dist;

    public IsectInfo(Object obj, Point3d point, Vector3d normal, double dist) {
        this.obj = obj;
        this.point = point;
        this.normal = normal;
        this.dist = dist;
    }
}
