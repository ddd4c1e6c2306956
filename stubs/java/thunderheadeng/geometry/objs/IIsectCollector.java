// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Receives ray hits found by picking. */
@FunctionalInterface
public interface IIsectCollector {
    void add(Object source, IGeom geom, Point3d point, double dist);
}
