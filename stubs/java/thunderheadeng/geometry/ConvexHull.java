// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Tuple3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * A convex region bounded by planes whose normals point outward (a point is inside when it is on
 * no plane's positive side), e.g. a pick frustum.
 */
public class ConvexHull implements ITest<AABox> {
    private final List<Plane3d> planes;

    public ConvexHull(List<Plane3d> outwardPlanes) {
        planes = new ArrayList<>(outwardPlanes);
    }

    public List<Plane3d> getPlanes() {
        return planes;
    }

    public boolean contains(Tuple3d p) {
        for (Plane3d pl : planes)
            if (pl.dot(p) > 0)
                return false;
        return true;
    }

    /** OUTSIDE when every corner is beyond one plane, INSIDE when every corner is in. */
    @Override
    public Containment test(AABox box) {
        if (!box.isValid())
            return Containment.OUTSIDE;
        boolean allIn = true;
        for (Plane3d pl : planes) {
            int out = 0;
            for (var v : box.getVerts())
                if (pl.dot(v) > 0)
                    out++;
            if (out == 8)
                return Containment.OUTSIDE;
            if (out > 0)
                allIn = false;
        }
        return allIn ? Containment.INSIDE : Containment.INTERSECTS;
    }
}
