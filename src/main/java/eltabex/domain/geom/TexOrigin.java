package eltabex.domain.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * The point from which texture coordinates of an object are measured (FDS TEXTURE_ORIGIN). A
 * world origin is given in model coordinates; a relative one is added to the minimum corner of
 * the object's bounds. Immutable.
 */
public final class TexOrigin implements Serializable {
    static final long serialVersionUID = 1L;

    /** The model origin (0,0,0). */
    public static final TexOrigin DEF_WORLD = new TexOrigin(new Point3d(), false);

    /**
     * The coordinates are kept as plain doubles so the mutable Point3d passed in is never held.
     * getPoint builds a new point on each call.
     */
    private final double d_x, d_y, d_z;
    private final boolean d_relative;

    /**
     * point must not be null.
     */
    public TexOrigin(Point3d point, boolean relative) {
        d_x = point.x;
        d_y = point.y;
        d_z = point.z;
        d_relative = relative;
    }

    public static TexOrigin defaultWorld() {
        return DEF_WORLD;
    }

    public Point3d getPoint() {
        return new Point3d(d_x, d_y, d_z);
    }

    /** The origin in model coordinates for an object whose bounds start at objMin. */
    public Point3d resolve(Point3d objMin) {
        // getPoint returns a fresh copy, so adding objMin leaves this origin unchanged. Example:
        // relative (1,0,0) with objMin (2,3,4) gives (3,3,4).
        Point3d p = getPoint();
        // A relative origin with no bounds given is returned as stored.
        if (d_relative && objMin != null)
            p.add(objMin);
        return p;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TexOrigin o && o.d_x == d_x && o.d_y == d_y && o.d_z == d_z && o.d_relative == d_relative;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(d_x) * 31 * 31 + Double.hashCode(d_y) * 31 + Double.hashCode(d_z) + (d_relative ? 1 : 0);
    }

    @Override
    public String toString() {
        return (d_relative ? "relative " : "") + getPoint();
    }
}
