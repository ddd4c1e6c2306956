// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** A valid range for doubles: optional lower and upper bounds, each inclusive or not. NaN is never valid. */
public final class DoubleVR implements Predicate<Double>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Double d_min, d_max;
    private final boolean d_minIncl, d_maxIncl;

    private DoubleVR(Double min, boolean minIncl, Double max, boolean maxIncl) {
        d_min = min;
        d_minIncl = minIncl;
        d_max = max;
        d_maxIncl = maxIncl;
    }

    public static DoubleVR above(double min, boolean inclusive) { return new DoubleVR(min, inclusive, null, false); }
    public static DoubleVR below(double max, boolean inclusive) { return new DoubleVR(null, false, max, inclusive); }
    public static DoubleVR between(double min, double max, boolean minIncl, boolean maxIncl) {
        return new DoubleVR(min, minIncl, max, maxIncl);
    }

    public Double getMin() { return d_min; }
    public Double getMax() { return d_max; }
    public boolean isMinInclusive() { return d_minIncl; }
    public boolean isMaxInclusive() { return d_maxIncl; }

    /** @return true if {@code v} is in range (null and NaN are not). */
    @Override public boolean test(Double v) {
        if (v == null || v.isNaN())
            return false;
        if (d_min != null && (d_minIncl ? v < d_min : v <= d_min))
            return false;
        return d_max == null || (d_maxIncl ? v <= d_max : v < d_max);
    }

    public boolean contains(double v) { return test(v); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        if (d_min != null) sb.append(d_minIncl ? "\u2265 " : "> ").append(Global.format(d_min));
        if (d_max != null) sb.append(d_min != null ? ", " : "").append(d_maxIncl ? "\u2264 " : "< ").append(Global.format(d_max));
        return sb.toString();
    }
}
