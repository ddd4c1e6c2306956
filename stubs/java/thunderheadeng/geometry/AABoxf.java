// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Axis-aligned box in float precision, used by the compact spatial index. */
public class AABoxf implements ITest<AABoxf> {
    public final float minX, minY, minZ, maxX, maxY, maxZ;

    public AABoxf(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
    }

    public boolean isValid() {
        return minX <= maxX && minY <= maxY && minZ <= maxZ;
    }

    public boolean isInfinite() {
        return Float.isInfinite(minX) || Float.isInfinite(minY) || Float.isInfinite(minZ)
            || Float.isInfinite(maxX) || Float.isInfinite(maxY) || Float.isInfinite(maxZ);
    }

    public boolean intersects(AABoxf o) {
        return minX <= o.maxX && o.minX <= maxX && minY <= o.maxY && o.minY <= maxY && minZ <= o.maxZ && o.minZ <= maxZ;
    }

    public boolean contains(AABoxf o) {
        return o.minX >= minX && o.maxX <= maxX && o.minY >= minY && o.maxY <= maxY && o.minZ >= minZ && o.maxZ <= maxZ;
    }

    public AABoxf union(AABoxf o) {
        return new AABoxf(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
            Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    /** Sum of the side lengths, used to judge how much a node grows. */
    float margin() {
        return (maxX - minX) + (maxY - minY) + (maxZ - minZ);
    }

    @Override
    public Containment test(AABoxf b) {
        if (!intersects(b))
            return Containment.OUTSIDE;
        return contains(b) ? Containment.INSIDE : Containment.INTERSECTS;
    }

    public AABox toAABox() {
        return new AABox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AABoxf o && minX == o.minX && minY == o.minY && minZ == o.minZ
            && maxX == o.maxX && maxY == o.maxY && maxZ == o.maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new float[] { minX, minY, minZ, maxX, maxY, maxZ });
    }
}
