// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.HashPool;

/** A solid axis-aligned box from min to max, made of six outward-facing rectangles. */
public class AABoxGeom extends AGeom implements IManipulatable {
    private static final long serialVersionUID = 1L;

    public final Point3d min, max;

    public AABoxGeom(Point3d p1, Point3d p2) {
        AABox b = new AABox(p1, p2);
        min = b.getMin();
        max = b.getMax();
    }

    public AABoxGeom(AABox box) {
        this(box.getMin(), box.getMax());
    }

    /** A box of the same kind with other corners. */
    protected AABoxGeom newBox(Point3d p1, Point3d p2) {
        return new AABoxGeom(p1, p2);
    }

    @Override
    public AABoxGeom optimize(IPointOptimizer pool) {
        Point3d a = pool.optimize(min), b = pool.optimize(max);
        return a == min && b == max ? this : newBox(a, b);
    }

    /** The box with its corners taken from (or added to) the pool. */
    public AABoxGeom optimize(HashPool<Point3d> pool) {
        return optimize(pool::get);
    }

    @Override
    public List<IPrimitive> getPrims() {
        AABox b = new AABox(min, max);
        List<IPrimitive> r = new ArrayList<>(6);
        double[] lo = { min.x, min.y, min.z }, hi = { max.x, max.y, max.z };
        for (int axis = 0; axis < 3; axis++) {
            r.add(AARectangle.fromBox(b, axis, lo[axis], true));
            r.add(AARectangle.fromBox(b, axis, hi[axis], false));
        }
        return r;
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        return aabb.add(min).add(max);
    }

    @Override
    public IDOF getDOF() {
        return IDOF.ALIGNED;
    }

    @Override
    public boolean isShell() {
        return false;
    }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo parentXform) {
        return parentXform == null || IDOF.ALIGNED.accepts(parentXform.xform);
    }

    /** A box again when the transform keeps axes, otherwise a solid group of six polygons. */
    @Override
    public IGeom transform(TransformInfo ti, int options) {
        if (ti.isIdentity())
            return this;
        if (IDOF.ALIGNED.accepts(ti.xform))
            return newBox(ti.transform(min), ti.transform(max));
        List<IGeom> faces = new ArrayList<>();
        for (IPrimitive p : getPrims())
            faces.add(p.transform(ti, options));
        return new GeomGroup(faces, false);
    }

    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles) {
        AABox box = new AABox(min, max);
        for (int axis = 0; axis < 3; axis++)
            for (boolean mx : new boolean[] { false, true })
                handles.accept(new BoxHandle<>(box, axis, mx, b -> newBox(b.getMin(), b.getMax())));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AABoxGeom b && b.getClass() == getClass() && min.equals(b.min) && max.equals(b.max);
    }

    @Override
    public int hashCode() {
        return min.hashCode() * 31 + max.hashCode();
    }
}
