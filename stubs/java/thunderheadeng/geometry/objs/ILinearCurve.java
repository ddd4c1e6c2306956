// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

/** A curve of straight segments through its vertices. */
public interface ILinearCurve extends ICurve {
    /** A curve of the same kind through the given vertices. */
    ILinearCurve newCurve(Point3d... points);

    /** Drags vertex ix of a curve; each drag gives a new curve from newCurve. */
    class Handle implements IHandle {
        protected final ILinearCurve geom;
        protected final int ix;
        private ILinearCurve current;

        public Handle(ILinearCurve geom, int ix) {
            this.geom = geom;
            this.ix = ix;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Handle h && h.ix == ix;
        }

        @Override
        public int hashCode() {
            return ix;
        }

        @Override
        public IGeomNode getGeom() {
            return GeomNodeUtil.newNode(new Point(geom.getVerts()[ix]));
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
        public Object modify(IsectInfo constraintInfo, Point3d newLoc) {
            Point3d[] v = geom.getVerts().clone();
            v[ix] = new Point3d(newLoc);
            current = geom.newCurve(v);
            return current;
        }

        @Override
        public Object end() {
            ILinearCurve r = current;
            current = null;
            return r;
        }
    }
}
