// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

import javax.vecmath.Point3i;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Axis-aligned box of integer (cell index) coordinates; sizes are max - min. */
public class AABoxi implements ITest<AABoxi> {
    private int minX, minY, minZ, maxX, maxY, maxZ;

    public AABoxi(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = Math.min(minX, maxX); this.maxX = Math.max(minX, maxX);
        this.minY = Math.min(minY, maxY); this.maxY = Math.max(minY, maxY);
        this.minZ = Math.min(minZ, maxZ); this.maxZ = Math.max(minZ, maxZ);
    }

    public AABoxi(Point3i p1, Point3i p2) {
        this(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z);
    }

    public AABoxi(AABoxi o) {
        this(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ);
    }

    public int getMinX() { return minX; }
    public int getMinY() { return minY; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxY() { return maxY; }
    public int getMaxZ() { return maxZ; }
    public Point3i getMin() { return new Point3i(minX, minY, minZ); }
    public Point3i getMax() { return new Point3i(maxX, maxY, maxZ); }
    public int getWidth() { return maxX - minX; }
    public int getDepth() { return maxY - minY; }
    public int getHeight() { return maxZ - minZ; }

    public long volume() {
        return (long) getWidth() * getDepth() * getHeight();
    }

    /** Grows this box by d on every side. */
    public AABoxi expandEq(int d) {
        minX -= d; minY -= d; minZ -= d;
        maxX += d; maxY += d; maxZ += d;
        return this;
    }

    /** True when the closed boxes touch or overlap. */
    public boolean intersects(AABoxi o) {
        return minX <= o.maxX && o.minX <= maxX && minY <= o.maxY && o.minY <= maxY && minZ <= o.maxZ && o.minZ <= maxZ;
    }

    /** True when the interiors overlap (touching faces do not count). */
    public boolean intersectsInner(AABoxi o) {
        return minX < o.maxX && o.minX < maxX && minY < o.maxY && o.minY < maxY && minZ < o.maxZ && o.minZ < maxZ;
    }

    public boolean contains(AABoxi o) {
        return o.minX >= minX && o.maxX <= maxX && o.minY >= minY && o.maxY <= maxY && o.minZ >= minZ && o.maxZ <= maxZ;
    }

    public AABoxi union(AABoxi o) {
        return new AABoxi(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
            Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    long margin() {
        return (long) getWidth() + getDepth() + getHeight();
    }

    /** How the given box lies relative to this one. */
    @Override
    public Containment test(AABoxi b) {
        if (!intersects(b))
            return Containment.OUTSIDE;
        return contains(b) ? Containment.INSIDE : Containment.INTERSECTS;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AABoxi o && minX == o.minX && minY == o.minY && minZ == o.minZ
            && maxX == o.maxX && maxY == o.maxY && maxZ == o.maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new int[] { minX, minY, minZ, maxX, maxY, maxZ });
    }

    @Override
    public String toString() {
        return "AABoxi[(" + minX + ", " + minY + ", " + minZ + ") - (" + maxX + ", " + maxY + ", " + maxZ + ")]";
    }
}
