// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** A fixed, optionally sorted snapshot of a collection with fast index lookup (by identity). */
public class SortCache<T> {
    private final List<T> d_list;
    private final LinkedIdentityHashMap<Object, Integer> d_ixes = new LinkedIdentityHashMap<>();

    /** Keeps the collection's own order. */
    public SortCache(Collection<? extends T> objs) { this(objs, null); }

    public SortCache(Collection<? extends T> objs, Comparator<? super T> order) {
        d_list = new ArrayList<>(objs);
        if (order != null)
            d_list.sort(order);
        for (int i = 0; i < d_list.size(); i++)
            d_ixes.putIfAbsent(d_list.get(i), i);
    }

    public int size() { return d_list.size(); }
    public T get(int ix) { return d_list.get(ix); }

    /** @return the index of {@code obj}, or -1. */
    public int indexOf(Object obj) {
        Integer ix = d_ixes.get(obj);
        return ix == null ? -1 : ix;
    }

    public List<T> getList() { return java.util.Collections.unmodifiableList(d_list); }
}
