// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Tests boxes against a region box grown by a tolerance. */
public class AABoxTest implements ITest<AABox> {
    private final AABox region;

    public AABoxTest(AABox region, double tol) {
        this.region = region.expand(tol);
    }

    @Override
    public Containment test(AABox bounds) {
        return region.test(bounds);
    }
}
