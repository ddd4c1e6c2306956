// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.Set;

import javax.vecmath.Matrix4d;

/** Degrees of freedom: which linear parts of a transform geometry can take and keep its kind. */
public enum IDOF {
    /** Translation only. */
    NONE("Only translation is allowed."),
    /** Linear parts that map each axis onto an axis (90 degree turns, mirrors, scales). */
    ALIGNED("Rotations must be multiples of 90 degrees about the x, y or z axis."),
    /** Rotation about the z axis only; scales and mirrors along axes allowed. */
    ZROT("Rotation is only allowed about the z axis."),
    /** Any affine transform. */
    FREE(null);

    private static final double TOL = 1e-6;
    private final String rule;

    IDOF(String rule) {
        this.rule = rule;
    }

    /** Adds the human readable rules a transform must obey. */
    public void describeRules(Set<String> rules) {
        if (rule != null)
            rules.add(rule);
    }

    public boolean accepts(Matrix4d m) {
        return switch (this) {
            case FREE -> true;
            case NONE -> eq(m.m00, 1) && eq(m.m11, 1) && eq(m.m22, 1) && eq(m.m01, 0) && eq(m.m02, 0)
                && eq(m.m10, 0) && eq(m.m12, 0) && eq(m.m20, 0) && eq(m.m21, 0);
            case ZROT -> eq(m.m02, 0) && eq(m.m12, 0) && eq(m.m20, 0) && eq(m.m21, 0);
            case ALIGNED -> oneNonZero(m.m00, m.m01, m.m02) && oneNonZero(m.m10, m.m11, m.m12)
                && oneNonZero(m.m20, m.m21, m.m22) && oneNonZero(m.m00, m.m10, m.m20)
                && oneNonZero(m.m01, m.m11, m.m21) && oneNonZero(m.m02, m.m12, m.m22);
        };
    }

    /** The more restrictive of the two (the one that accepts fewer transforms). */
    public IDOF restrict(IDOF other) {
        if (this == other)
            return this;
        if (this == NONE || other == NONE)
            return NONE;
        if (this == FREE)
            return other;
        if (other == FREE)
            return this;
        return NONE; // ALIGNED and ZROT share only axis-aligned turns about z; be safe
    }

    private static boolean eq(double a, double b) {
        return Math.abs(a - b) <= TOL;
    }

    private static boolean oneNonZero(double a, double b, double c) {
        int n = (eq(a, 0) ? 0 : 1) + (eq(b, 0) ? 0 : 1) + (eq(c, 0) ? 0 : 1);
        return n == 1;
    }
}
