// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The members of a source collection that passed a filter (a set, in source order, compared by
 * identity), which also tells whether every source member passed.
 */
public interface IFilteredCollection<T> extends Set<T> {
    /** @return true when no member of the source collection was filtered out. */
    boolean isExclusive();

    /** Filters {@code source} to the instances of {@code type} that {@code filter} accepts. */
    static <T> IFilteredCollection<T> of(Collection<?> source, Class<?> type, Predicate<? super T> filter) {
        return new FilteredCollection<>(source, type, filter);
    }
}

/** The set behind {@link IFilteredCollection#of}. */
class FilteredCollection<T> extends LinkedIdentityHashSet<T> implements IFilteredCollection<T> {
    private static final long serialVersionUID = 1L;

    private final boolean d_exclusive;

    @SuppressWarnings("unchecked")
    FilteredCollection(Collection<?> source, Class<?> type, Predicate<? super T> filter) {
        boolean all = true;
        for (Object o : source) {
            if ((type == null || type.isInstance(o)) && (filter == null || filter.test((T) o)))
                add((T) o);
            else
                all = false;
        }
        d_exclusive = all;
    }

    @Override public boolean isExclusive() { return d_exclusive; }
}
