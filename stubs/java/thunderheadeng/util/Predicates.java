// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.function.Predicate;

/** Shared predicates and combinations. alwaysTrue/alwaysFalse are singletons (callers compare by ==). */
public final class Predicates {
    private Predicates() { }

    @SuppressWarnings("rawtypes")
    private static final Predicate TRUE = new Predicate() {
        @Override public boolean test(Object o) { return true; }
        @Override public String toString() { return "alwaysTrue"; }
    };
    @SuppressWarnings("rawtypes")
    private static final Predicate FALSE = new Predicate() {
        @Override public boolean test(Object o) { return false; }
        @Override public String toString() { return "alwaysFalse"; }
    };

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> alwaysTrue() { return TRUE; }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> alwaysFalse() { return FALSE; }

    /** @return a predicate true when all of {@code ps} are (true for none given). */
    @SafeVarargs
    public static <T> Predicate<T> and(Predicate<? super T>... ps) {
        Predicate<? super T>[] copy = ps.clone();
        return o -> {
            for (Predicate<? super T> p : copy)
                if (!p.test(o))
                    return false;
            return true;
        };
    }

    /** @return a predicate true when any of {@code ps} is (false for none given). */
    @SafeVarargs
    public static <T> Predicate<T> or(Predicate<? super T>... ps) {
        Predicate<? super T>[] copy = ps.clone();
        return o -> {
            for (Predicate<? super T> p : copy)
                if (p.test(o))
                    return true;
            return false;
        };
    }
}
