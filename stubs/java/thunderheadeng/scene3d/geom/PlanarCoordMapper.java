// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Maps points on a plane to texture coordinates: u and v are the distances along two axes from
// an origin, divided by the texture size. Nothing is textured by the stand-in, so as a per-primitive
// source it gives each primitive the coordinate of the origin.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.objs.elem.IElemSource;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class PlanarCoordMapper implements IElemSource<Point2d> {
    private static final long serialVersionUID = 1L;

    public final Point3d origin;
    public final Vector3d uAxis, vAxis;
    public final double width, height;

    public PlanarCoordMapper(Point3d origin, Vector3d uAxis, Vector3d vAxis, double width, double height) {
        this.origin = new Point3d(origin);
        this.uAxis = new Vector3d(uAxis);
        this.vAxis = new Vector3d(vAxis);
        this.width = width;
        this.height = height;
    }

    @Override
    public Point2d getPrimElement(int pix) {
        return map(origin);
    }

    public Point2d map(Point3d p) {
        Vector3d d = new Vector3d();
        d.sub(p, origin);
        return new Point2d(d.dot(uAxis) / width, d.dot(vAxis) / height);
    }
}
