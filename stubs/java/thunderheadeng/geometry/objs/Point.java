// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A single point. */
public class Point extends AGeom implements IPrimitive, IManipulatable {
    private static final long serialVersionUID = 1L;

    public final Point3d loc;

    public Point(Point3d loc) {
        this.loc = new Point3d(loc);
    }

    @Override
    public byte getPrimType() {
        return POINTS;
    }

    @Override
    public Point transform(TransformInfo ti, int options) {
        return ti.isIdentity() ? this : new Point(ti.transform(loc));
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        return aabb.add(loc);
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }

    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles) {
        handles.accept(new VertexHandle<>(this, 0, loc, p -> new Point(p[0])));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Point p && p.getClass() == getClass() && loc.equals(p.loc);
    }

    @Override
    public int hashCode() {
        return loc.hashCode();
    }
}
