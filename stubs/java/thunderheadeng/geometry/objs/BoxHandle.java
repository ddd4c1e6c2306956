// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.util.Pair;

/**
 * Drags one side (the min or max side on an axis) of an axis-aligned box along that axis; the
 * side may not cross the opposite one. rebuild makes the edited geometry from the new box.
 */
class BoxHandle<G> implements IHandle {
    private final AABox box;
    private final int axis;
    private final boolean max;
    private final Function<AABox, G> rebuild;
    private G current;

    BoxHandle(AABox box, int axis, boolean max, Function<AABox, G> rebuild) {
        this.box = box;
        this.axis = axis;
        this.max = max;
        this.rebuild = rebuild;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BoxHandle<?> h && h.axis == axis && h.max == max;
    }

    @Override
    public int hashCode() {
        return axis * 2 + (max ? 1 : 0);
    }

    private Point3d location() {
        Point3d c = box.getCenter();
        double v = get(max ? box.getMax() : box.getMin());
        set(c, v);
        return c;
    }

    private double get(Point3d p) {
        return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
    }

    private void set(Point3d p, double v) {
        if (axis == 0) p.x = v; else if (axis == 1) p.y = v; else p.z = v;
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(new Point(location()));
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getPickFilter() {
        return null;
    }

    @Override
    public ISnapConstraint getConstraint(Point3d handleLoc) {
        Vector3d dir = new Vector3d();
        if (axis == 0) dir.x = 1; else if (axis == 1) dir.y = 1; else dir.z = 1;
        return new LineConstraint(handleLoc, dir);
    }

    @Override
    public void begin(Point3d handleLoc, ISnapConstraint constraint) {
        current = null;
    }

    @Override
    public G modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
        Point3d min = box.getMin(), mx = box.getMax();
        double v = get(newLoc);
        if (max ? v < get(min) : v > get(mx))
            throw new ManipException("The side cannot pass the opposite side.");
        set(max ? mx : min, v);
        current = rebuild.apply(new AABox(min, mx));
        return current;
    }

    @Override
    public G end() {
        G r = current;
        current = null;
        return r;
    }
}
