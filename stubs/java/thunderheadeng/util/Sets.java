// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.HashSet;

/** Set helpers. */
public final class Sets {
    private Sets() { }

    /** @return a new mutable HashSet of the given elements. */
    @SafeVarargs
    public static <T> HashSet<T> fromArrayHS(T... elems) {
        return new HashSet<>(Arrays.asList(elems));
    }
}
