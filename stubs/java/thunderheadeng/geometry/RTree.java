// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

/** Spatial index of objects by double-precision boxes. */
public class RTree<T> extends ARTree<AABox, T> {
    public RTree() {
        super(16);
    }

    public RTree(int minChildren, int maxChildren) {
        super(maxChildren);
    }

    @Override
    AABox union(AABox a, AABox b) {
        return new AABox(a).add(b);
    }

    @Override
    double margin(AABox b) {
        return b.getWidth() + b.getDepth() + b.getHeight();
    }

    @Override
    double center(AABox b, int axis) {
        return switch (axis) {
            case 0 -> (b.getMinX() + b.getMaxX()) / 2;
            case 1 -> (b.getMinY() + b.getMaxY()) / 2;
            default -> (b.getMinZ() + b.getMaxZ()) / 2;
        };
    }
}
