// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.HashSet;

/** Factories for {@link TypedProp}. */
public final class TypedProps {
    private TypedProps() { }

    /** A property whose type is that of its (non-null) default. */
    @SuppressWarnings("unchecked")
    public static <T> TypedProp<T> newProp(String key, T defVal, Object... tags) {
        return new TypedProp<>(key, (Class<T>) defVal.getClass(), defVal, new HashSet<>(Arrays.asList(tags)));
    }

    /** A property with no default. */
    public static <T> TypedProp<T> newProp(String key, Class<T> type) {
        return new TypedProp<>(key, type, null);
    }

    public static <T> TypedProp<T> newProp(String key, Class<T> type, Object... tags) {
        return new TypedProp<>(key, type, null, new HashSet<>(Arrays.asList(tags)));
    }

    public static <T> TypedProp<T> newProp(String key, Class<T> type, T defVal) {
        return new TypedProp<>(key, type, defVal);
    }
}
