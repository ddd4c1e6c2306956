// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;

/** A double that lambdas can change. */
public class MutableDouble implements Serializable {
    private static final long serialVersionUID = 1L;

    public double val;

    public MutableDouble() { }
    public MutableDouble(double val) { this.val = val; }
    /** A null value is taken as 0. */
    public MutableDouble(Double val) { this.val = val == null ? 0.0 : val; }

    public double get() { return val; }
    public void set(double val) { this.val = val; }
    public void add(double d) { val += d; }

    @Override public String toString() { return Double.toString(val); }
}
