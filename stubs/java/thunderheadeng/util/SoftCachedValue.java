// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.lang.ref.SoftReference;
import java.util.function.Supplier;

/** Like {@link CachedValue}, but the value is held softly so memory pressure can drop it. */
public class SoftCachedValue<T> implements Cloneable {
    private SoftReference<Holder<T>> d_ref;

    private record Holder<T>(T val) { }

    public synchronized T get(Supplier<? extends T> compute) {
        Holder<T> h = d_ref == null ? null : d_ref.get();
        if (h == null) {
            h = new Holder<>(compute.get());
            d_ref = new SoftReference<>(h);
        }
        return h.val();
    }

    public synchronized void clear() { d_ref = null; }

    /** @return an empty cache: clones compute their own value. */
    @Override public SoftCachedValue<T> clone() { return new SoftCachedValue<>(); }
}
