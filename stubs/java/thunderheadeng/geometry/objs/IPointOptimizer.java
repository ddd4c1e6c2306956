// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Shares equal points between geometries. */
@FunctionalInterface
public interface IPointOptimizer {
    /** The pooled point equal to p (p itself when it is new). */
    Point3d optimize(Point3d p);
}
