// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A straight segment from p1 to p2. */
public class LineSeg extends AGeom implements ILinearCurve, IManipulatable {
    private static final long serialVersionUID = 1L;

    public final Point3d p1, p2;

    public LineSeg(Point3d p1, Point3d p2) {
        this.p1 = new Point3d(p1);
        this.p2 = new Point3d(p2);
    }

    @Override
    public byte getPrimType() {
        return CURVES;
    }

    @Override
    public Point3d[] getVerts() {
        return new Point3d[] { new Point3d(p1), new Point3d(p2) };
    }

    public double length() {
        return p1.distance(p2);
    }

    @Override
    public ILinearCurve newCurve(Point3d... points) {
        return points.length == 2 ? new LineSeg(points[0], points[1]) : new PolyLine(points);
    }

    @Override
    public LineSeg transform(TransformInfo ti, int options) {
        return ti.isIdentity() ? this : new LineSeg(ti.transform(p1), ti.transform(p2));
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        return aabb.add(p1).add(p2);
    }

    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles) {
        handles.accept(new ILinearCurve.Handle(this, 0));
        handles.accept(new ILinearCurve.Handle(this, 1));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LineSeg s && s.getClass() == getClass() && p1.equals(s.p1) && p2.equals(s.p2);
    }

    @Override
    public int hashCode() {
        return p1.hashCode() * 31 + p2.hashCode();
    }
}
