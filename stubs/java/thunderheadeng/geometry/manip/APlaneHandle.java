// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.util.Pair;

/**
 * A handle that moves planar geometry along its normal: the drag distance along the normal from
 * where it began becomes the offset given to modify(geom, offset).
 */
public abstract class APlaneHandle<T> implements IHandle {
    private final T origGeom;
    private T current;
    private Point3d start;

    protected APlaneHandle(T geom) {
        origGeom = geom;
    }

    protected abstract Vector3d getPlaneNormal(T geom);

    protected abstract T modify(T origGeom, double offset);

    /** The geometry as last dragged (the original before any drag). */
    protected T getManipGeom() {
        return current != null ? current : origGeom;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof APlaneHandle<?>;
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getPickFilter() {
        return null;
    }

    @Override
    public ISnapConstraint getConstraint(Point3d handleLoc) {
        return new LineConstraint(handleLoc, getPlaneNormal(origGeom));
    }

    @Override
    public void begin(Point3d handleLoc, ISnapConstraint constraint) {
        start = new Point3d(handleLoc);
        current = null;
    }

    @Override
    public T modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
        Vector3d n = new Vector3d(getPlaneNormal(origGeom));
        n.normalize();
        double offset = Util3D.tOnLine(start != null ? start : newLoc, n, newLoc);
        current = modify(origGeom, offset);
        return current;
    }

    @Override
    public T end() {
        T r = current;
        current = null;
        start = null;
        return r;
    }
}
