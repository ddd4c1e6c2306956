// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.search;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Collects found objects of type T that pass a filter. */
public class CollResult<S, T extends S> implements IResult<S> {
    public final List<T> coll = new ArrayList<>();
    private final Class<T> type;
    private final Predicate<T> filter;

    public CollResult(Class<T> type) {
        this(type, t -> true);
    }

    public CollResult(Class<T> type, Predicate<T> filter) {
        this.type = type;
        this.filter = filter;
    }

    @Override
    public void mark(S obj, Containment ctmt) {
        if (type.isInstance(obj)) {
            T t = type.cast(obj);
            if (filter.test(t))
                coll.add(t);
        }
    }
}
