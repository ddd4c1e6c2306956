// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** A valid range for integers: optional lower and upper bounds, each inclusive or not. */
public final class IntVR implements Predicate<Integer>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Integer d_min, d_max;
    private final boolean d_minIncl, d_maxIncl;

    private IntVR(Integer min, boolean minIncl, Integer max, boolean maxIncl) {
        d_min = min;
        d_minIncl = minIncl;
        d_max = max;
        d_maxIncl = maxIncl;
    }

    public static IntVR above(int min, boolean inclusive) { return new IntVR(min, inclusive, null, false); }
    public static IntVR below(int max, boolean inclusive) { return new IntVR(null, false, max, inclusive); }
    public static IntVR between(int min, int max, boolean minIncl, boolean maxIncl) {
        return new IntVR(min, minIncl, max, maxIncl);
    }

    public Integer getMin() { return d_min; }
    public Integer getMax() { return d_max; }
    public boolean isMinInclusive() { return d_minIncl; }
    public boolean isMaxInclusive() { return d_maxIncl; }

    /** @return true if {@code v} is in range (null is not). */
    @Override public boolean test(Integer v) {
        if (v == null)
            return false;
        if (d_min != null && (d_minIncl ? v < d_min : v <= d_min))
            return false;
        return d_max == null || (d_maxIncl ? v <= d_max : v < d_max);
    }

    public boolean contains(int v) { return test(v); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        if (d_min != null) sb.append(d_minIncl ? "\u2265 " : "> ").append(d_min);
        if (d_max != null) sb.append(d_min != null ? ", " : "").append(d_maxIncl ? "\u2264 " : "< ").append(d_max);
        return sb.toString();
    }
}
