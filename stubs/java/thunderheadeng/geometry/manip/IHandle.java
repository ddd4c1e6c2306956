// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

/**
 * A drag handle on manipulatable geometry: begin, then modify for each mouse move (returning the
 * edited geometry), then end (returning the final geometry, or null when nothing changed).
 */
public interface IHandle {
    /** The geometry drawn for the handle. */
    IGeomNode getGeom();

    /** How picking snaps while dragging, or null for the default. */
    Pair<SnapMode, IIsectFilter> getPickFilter();

    /** The constraint the drag follows from the handle's start location. */
    ISnapConstraint getConstraint(Point3d handleLoc);

    void begin(Point3d handleLoc, ISnapConstraint constraint);

    Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException;

    Object end();
}
