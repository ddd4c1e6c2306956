// Stand-in for the outside library thunderheadeng.units (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** A valid range for a UnitDouble: a lower and/or upper bound, each inclusive or not. */
public final class UnitDoubleVR implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UnitDouble min;
    private final boolean minInclusive;
    private final UnitDouble max;
    private final boolean maxInclusive;

    private UnitDoubleVR(UnitDouble min, boolean minInclusive, UnitDouble max, boolean maxInclusive) {
        this.min = min;
        this.minInclusive = minInclusive;
        this.max = max;
        this.maxInclusive = maxInclusive;
    }

    public static UnitDoubleVR above(UnitDouble min, boolean inclusive) {
        return new UnitDoubleVR(min, inclusive, null, false);
    }

    public static UnitDoubleVR above(double min, Unit<?> unit, boolean inclusive) {
        return above(new UnitDouble(min, unit), inclusive);
    }

    /** The lower bound, or null if there is none. */
    public UnitDouble getMin() {
        return min;
    }

    public boolean isMinInclusive() {
        return minInclusive;
    }

    /** The upper bound, or null if there is none. */
    public UnitDouble getMax() {
        return max;
    }

    public boolean isMaxInclusive() {
        return maxInclusive;
    }

    public boolean contains(UnitDouble v) {
        if (v == null || Double.isNaN(v.getValueNoUnit())) return false;
        if (min != null) {
            final int c = v.compareTo(min);
            if (c < 0 || (c == 0 && !minInclusive)) return false;
        }
        if (max != null) {
            final int c = v.compareTo(max);
            if (c > 0 || (c == 0 && !maxInclusive)) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if (min != null) sb.append(minInclusive ? "\u2265 " : "> ").append(min);
        if (max != null) sb.append(min != null ? ", " : "").append(maxInclusive ? "\u2264 " : "< ").append(max);
        return sb.toString();
    }
}
