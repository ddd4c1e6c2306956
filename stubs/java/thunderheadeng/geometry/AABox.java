// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Axis-aligned box in double precision. A new box is empty (invalid: min above max) until points
 * are added. As a test it reports how another box lies relative to this one.
 */
public class AABox implements ITest<AABox>, Serializable {
    private static final long serialVersionUID = 1L;

    double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;

    public AABox() {
    }

    /** A box holding the one point. */
    public AABox(Tuple3d p) {
        add(p);
    }

    /** The box spanning two corners, in any order. */
    public AABox(Tuple3d p1, Tuple3d p2) {
        add(p1);
        add(p2);
    }

    public AABox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public AABox(AABox other) {
        set(other);
    }

    public AABox set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        return this;
    }

    public AABox set(AABox o) {
        return set(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ);
    }

    /** Makes the box empty again. */
    public AABox clear() {
        return set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    /** Grows the box to hold the point. */
    public AABox add(double x, double y, double z) {
        minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        return this;
    }

    public AABox add(Tuple3d p) {
        return add(p.x, p.y, p.z);
    }

    /** Grows the box to hold another (union); an empty box adds nothing. */
    public AABox add(AABox o) {
        if (o.isValid()) {
            add(o.minX, o.minY, o.minZ);
            add(o.maxX, o.maxY, o.maxZ);
        }
        return this;
    }

    public static AABox union(AABox a, AABox b) {
        return new AABox(a).add(b);
    }

    /** The overlap of the two boxes; invalid when they do not meet. */
    public AABox intersection(AABox o) {
        return new AABox(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
            Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
    }

    public boolean isValid() {
        return minX <= maxX && minY <= maxY && minZ <= maxZ;
    }

    /** True for a valid box with an unbounded side. */
    public boolean isInfinite() {
        return isValid() && (Double.isInfinite(minX) || Double.isInfinite(minY) || Double.isInfinite(minZ)
            || Double.isInfinite(maxX) || Double.isInfinite(maxY) || Double.isInfinite(maxZ));
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }

    public Point3d getMin() { return new Point3d(minX, minY, minZ); }
    public Point3d getMax() { return new Point3d(maxX, maxY, maxZ); }

    /** Extent along x. */
    public double getWidth() { return maxX - minX; }
    /** Extent along y. */
    public double getDepth() { return maxY - minY; }
    /** Extent along z. */
    public double getHeight() { return maxZ - minZ; }

    public Vector3d getSize() {
        return new Vector3d(getWidth(), getDepth(), getHeight());
    }

    public Point3d getCenter() {
        return new Point3d((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    /** The eight corners. */
    public Point3d[] getVerts() {
        Point3d[] v = new Point3d[8];
        for (int i = 0; i < 8; i++)
            v[i] = new Point3d((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ);
        return v;
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    public boolean contains(Tuple3d p) {
        return contains(p.x, p.y, p.z);
    }

    public boolean contains(AABox o) {
        return o.isValid() && contains(o.minX, o.minY, o.minZ) && contains(o.maxX, o.maxY, o.maxZ);
    }

    /** True when the closed boxes touch or overlap. */
    public boolean intersects(AABox o) {
        return isValid() && o.isValid() && minX <= o.maxX && o.minX <= maxX && minY <= o.maxY
            && o.minY <= maxY && minZ <= o.maxZ && o.minZ <= maxZ;
    }

    /** How the given box lies relative to this one. */
    @Override
    public Containment test(AABox bounds) {
        if (!intersects(bounds))
            return Containment.OUTSIDE;
        return contains(bounds) ? Containment.INSIDE : Containment.INTERSECTS;
    }

    /** A copy grown by d on every side. */
    public AABox expand(double d) {
        return new AABox(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d);
    }

    /** A copy scaled about the center by the factor. */
    public AABox scale(double factor) {
        Point3d c = getCenter();
        double hx = getWidth() * factor / 2, hy = getDepth() * factor / 2, hz = getHeight() * factor / 2;
        return new AABox(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
    }

    /**
     * A copy in which every side shorter than minSize (flat or empty boxes) is widened to defSize
     * about its center; an invalid box becomes a defSize cube at the origin.
     */
    public AABox ensureValidSize(double minSize, double defSize) {
        if (!isValid() || isInfinite())
            return new AABox(-defSize / 2, -defSize / 2, -defSize / 2, defSize / 2, defSize / 2, defSize / 2);
        AABox r = new AABox(this);
        Point3d c = getCenter();
        if (getWidth() < minSize) { r.minX = c.x - defSize / 2; r.maxX = c.x + defSize / 2; }
        if (getDepth() < minSize) { r.minY = c.y - defSize / 2; r.maxY = c.y + defSize / 2; }
        if (getHeight() < minSize) { r.minZ = c.z - defSize / 2; r.maxZ = c.z + defSize / 2; }
        return r;
    }

    /** The axis-aligned box holding the transformed corners. */
    public AABox transform(Matrix4d m) {
        AABox r = new AABox();
        if (!isValid())
            return r;
        for (Point3d p : getVerts()) {
            m.transform(p);
            r.add(p);
        }
        return r;
    }

    public AABoxf toAABoxf() {
        return new AABoxf((float) minX, (float) minY, (float) minZ, (float) maxX, (float) maxY, (float) maxZ);
    }

    /** Adapts a double-precision test to float boxes. */
    public static ITest<AABoxf> toAABoxfTest(ITest<AABox> test) {
        return b -> test.test(b.toAABox());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AABox o && minX == o.minX && minY == o.minY && minZ == o.minZ
            && maxX == o.maxX && maxY == o.maxY && maxZ == o.maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] { minX, minY, minZ, maxX, maxY, maxZ });
    }

    @Override
    public String toString() {
        return "AABox[(" + minX + ", " + minY + ", " + minZ + ") - (" + maxX + ", " + maxY + ", " + maxZ + ")]";
    }
}
