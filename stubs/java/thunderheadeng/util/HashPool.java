// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.HashMap;

/** Keeps one canonical instance of each distinct (equal) value, to share equal objects. */
public class HashPool<T> {
    private final HashMap<T, T> d_pool = new HashMap<>();

    /** @return the pooled instance equal to {@code obj}, adding {@code obj} if none is pooled. */
    public T get(T obj) {
        if (obj == null)
            return null;
        T existing = d_pool.putIfAbsent(obj, obj);
        return existing == null ? obj : existing;
    }

    public int size() { return d_pool.size(); }
    public void clear() { d_pool.clear(); }
}
