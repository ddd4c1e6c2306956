// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.function.Function;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

/** Drags one vertex (index ix) of a geometry freely; rebuild makes the edited geometry from the vertices. */
class VertexHandle<G> implements IHandle {
    private final Object owner;
    private final int ix;
    private final Point3d[] verts;
    private final Function<Point3d[], G> rebuild;
    private G current;

    VertexHandle(Object owner, int ix, Point3d[] verts, Function<Point3d[], G> rebuild) {
        this.owner = owner;
        this.ix = ix;
        this.verts = verts;
        this.rebuild = rebuild;
    }

    VertexHandle(Object owner, int ix, Point3d vert, Function<Point3d[], G> rebuild) {
        this(owner, ix, new Point3d[] { vert }, rebuild);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VertexHandle<?> h && h.ix == ix && h.owner.getClass() == owner.getClass();
    }

    @Override
    public int hashCode() {
        return ix;
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(new Point(verts[ix]));
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getPickFilter() {
        return null;
    }

    @Override
    public ISnapConstraint getConstraint(Point3d handleLoc) {
        return null;
    }

    @Override
    public void begin(Point3d handleLoc, ISnapConstraint constraint) {
        current = null;
    }

    @Override
    public G modify(IsectInfo constraintInfo, Point3d newLoc) {
        Point3d[] v = verts.clone();
        v[ix] = new Point3d(newLoc);
        current = rebuild.apply(v);
        return current;
    }

    @Override
    public G end() {
        G r = current;
        current = null;
        return r;
    }
}
