// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

/** Spatial index of objects by integer boxes. */
public class RTreei<T> extends ARTree<AABoxi, T> {
    public RTreei() {
        super(16);
    }

    public RTreei(int minChildren, int maxChildren) {
        super(maxChildren);
    }

    @Override
    AABoxi union(AABoxi a, AABoxi b) {
        return a.union(b);
    }

    @Override
    double margin(AABoxi b) {
        return b.margin();
    }

    @Override
    double center(AABoxi b, int axis) {
        return switch (axis) {
            case 0 -> (b.getMinX() + (double) b.getMaxX()) / 2;
            case 1 -> (b.getMinY() + (double) b.getMaxY()) / 2;
            default -> (b.getMinZ() + (double) b.getMaxZ()) / 2;
        };
    }
}
