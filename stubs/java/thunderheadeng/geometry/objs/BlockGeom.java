// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** An axis-aligned box shown and written as a block of cells. */
public class BlockGeom extends AABoxGeom {
    private static final long serialVersionUID = 1L;

    public BlockGeom(Point3d p1, Point3d p2) {
        super(p1, p2);
    }

    @Override
    protected AABoxGeom newBox(Point3d p1, Point3d p2) {
        return new BlockGeom(p1, p2);
    }
}
