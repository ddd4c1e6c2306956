// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Supplier;

/** Holds a computed value until cleared; the next get computes it again. */
public class CachedValue<T> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient T d_val;
    private transient boolean d_set;

    public synchronized T get(Supplier<? extends T> compute) {
        if (!d_set) {
            d_val = compute.get();
            d_set = true;
        }
        return d_val;
    }

    public synchronized boolean isSet() { return d_set; }

    public synchronized void set(T val) {
        d_val = val;
        d_set = true;
    }

    public synchronized void clear() {
        d_val = null;
        d_set = false;
    }

    /** @return an empty cache: clones compute their own value. */
    @Override public CachedValue<T> clone() { return new CachedValue<>(); }
}
