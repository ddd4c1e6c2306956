// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

/** Spatial index of objects by float-precision boxes. */
public class RTreef<T> extends ARTree<AABoxf, T> {
    public RTreef() {
        super(16);
    }

    public RTreef(int minChildren, int maxChildren) {
        super(maxChildren);
    }

    @Override
    AABoxf union(AABoxf a, AABoxf b) {
        return a.union(b);
    }

    @Override
    double margin(AABoxf b) {
        return b.margin();
    }

    @Override
    double center(AABoxf b, int axis) {
        return switch (axis) {
            case 0 -> (b.minX + (double) b.maxX) / 2;
            case 1 -> (b.minY + (double) b.maxY) / 2;
            default -> (b.minZ + (double) b.maxZ) / 2;
        };
    }
}
