// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

/** A stopwatch for timing log messages. */
public class theTimer {
    private long d_start = System.nanoTime();

    /** @return seconds since creation or the last reset. */
    public double curr() { return (System.nanoTime() - d_start) / 1e9; }
    public void reset() { d_start = System.nanoTime(); }

    /** @return the elapsed time as "1.234 s". */
    @Override public String toString() { return String.format("%.3f s", curr()); }
}
