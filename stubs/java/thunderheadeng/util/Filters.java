// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/** Predicates accepting or rejecting given values (compared with equals). */
public final class Filters {
    private Filters() { }

    public static <T> Predicate<T> alwaysTrue() { return Predicates.alwaysTrue(); }
    public static <T> Predicate<T> alwaysFalse() { return Predicates.alwaysFalse(); }

    /** @return true if {@code p} is the shared always-false predicate. */
    public static boolean alwaysFalse(Predicate<?> p) { return p == Predicates.alwaysFalse(); }
    /** @return true if {@code p} is the shared always-true predicate. */
    public static boolean alwaysTrue(Predicate<?> p) { return p == Predicates.alwaysTrue(); }

    public static <T> Predicate<T> always(boolean result) {
        return result ? Predicates.alwaysTrue() : Predicates.alwaysFalse();
    }

    public static <T> Predicate<T> acceptAll() { return Predicates.alwaysTrue(); }

    /** @return a predicate accepting every instance of {@code type} (and null for nothing). */
    public static <T> Predicate<T> acceptAll(Class<? extends T> type) { return type::isInstance; }

    public static <T> Predicate<T> accept(Collection<? extends T> vals) {
        Set<Object> set = new HashSet<>(vals);
        return set::contains;
    }

    @SafeVarargs
    public static <T> Predicate<T> accept(T... vals) { return accept(Arrays.asList(vals)); }

    public static <T> Predicate<T> reject(Collection<? extends T> vals) {
        Set<Object> set = new HashSet<>(vals);
        return o -> !set.contains(o);
    }

    @SafeVarargs
    public static <T> Predicate<T> reject(T... vals) { return reject(Arrays.asList(vals)); }
}
