// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** Accepts objects that are instances of any of the given types. */
public class TypeFilter<T> implements Predicate<T> {
    private final List<Class<?>> d_types;

    public TypeFilter(Class<?>... types) { d_types = List.of(types); }

    public TypeFilter(Collection<? extends Class<?>> types) { d_types = List.copyOf(types); }

    @Override public boolean test(T obj) {
        for (Class<?> c : d_types)
            if (c.isInstance(obj))
                return true;
        return false;
    }
}
