// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A curve primitive through its vertices. */
public interface ICurve extends IPrimitive {
    Point3d[] getVerts();
}
