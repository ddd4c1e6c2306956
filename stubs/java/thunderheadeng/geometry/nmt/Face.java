// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.Polygon;

/**
 * A flat convex face of a model, with vertices counter-clockwise about its outward normal and
 * integer group ids (group 0 usually says which props the face takes).
 */
public class Face implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Point3d[] verts;
    public final Plane3d plane;
    public final int[] groups;

    public Face(Point3d[] verts, int... groups) {
        this(verts, planeOf(verts), groups);
    }

    public Face(List<Point3d> verts, int... groups) {
        this(verts.toArray(new Point3d[0]), groups);
    }

    Face(Point3d[] verts, Plane3d plane, int[] groups) {
        this.verts = verts;
        this.plane = plane;
        this.groups = groups;
    }

    static Plane3d planeOf(Point3d[] v) {
        return new Polygon(v).getPlane(true);
    }

    public AABox getBounds() {
        AABox b = new AABox();
        for (Point3d p : verts)
            b.add(p);
        return b;
    }

    /** The face as a polygon geometry. */
    public Polygon toPolygon() {
        return new Polygon(verts);
    }
}
