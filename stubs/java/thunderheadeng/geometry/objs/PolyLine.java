// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A curve of straight segments through two or more vertices (one curve primitive). */
public class PolyLine extends AGeom implements ILinearCurve, IManipulatable {
    private static final long serialVersionUID = 1L;

    public final Point3d[] verts;

    public PolyLine(Point3d... points) {
        verts = new Point3d[points.length];
        for (int i = 0; i < points.length; i++)
            verts[i] = new Point3d(points[i]);
    }

    @Override
    public byte getPrimType() {
        return CURVES;
    }

    @Override
    public Point3d[] getVerts() {
        return verts.clone();
    }

    @Override
    public PolyLine newCurve(Point3d... points) {
        return new PolyLine(points);
    }

    @Override
    public PolyLine optimize(IPointOptimizer pool) {
        return this;
    }

    @Override
    public PolyLine transform(TransformInfo ti, int options) {
        return ti.isIdentity() ? this : newCurve(xform(ti, verts));
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        for (Point3d p : verts)
            aabb.add(p);
        return aabb;
    }

    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles) {
        for (int i = 0; i < verts.length; i++)
            handles.accept(new ILinearCurve.Handle(this, i));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PolyLine p && p.getClass() == getClass() && Arrays.equals(verts, p.verts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(verts);
    }
}
