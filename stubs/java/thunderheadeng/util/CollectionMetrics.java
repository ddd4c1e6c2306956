// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.Collection;

/** Counts how many objects of a collection are of given types. */
public class CollectionMetrics<T> {
    private final Collection<? extends T> d_objs;

    public CollectionMetrics(Collection<? extends T> objs) { d_objs = objs; }

    public int getNum(Class<?> type) {
        int n = 0;
        for (T o : d_objs)
            if (type.isInstance(o))
                n++;
        return n;
    }

    public int getTotal() { return d_objs.size(); }
}
