// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/** A named, typed property with a default value, e.g. a preference stored in a properties file. */
public class TypedProp<T> implements IPropertySet.Prop<T>, Serializable {
    private static final long serialVersionUID = 1L;

    /** The key the value is stored under (a String for preferences). */
    public final Object key;
    public final Class<T> type;
    public final T defVal;
    /** Free-form tags given when the property was declared. */
    public final Set<?> tags;

    public TypedProp(Object key, Class<T> type, T defVal, Set<?> tags) {
        this.key = Objects.requireNonNull(key);
        this.type = type;
        this.defVal = defVal;
        this.tags = tags == null ? Collections.emptySet() : Set.copyOf(tags);
    }

    public TypedProp(Object key, Class<T> type, T defVal) { this(key, type, defVal, null); }

    @Override public Object getKey() { return key; }
    @Override public T getDefault() { return defVal; }
    public Class<T> getType() { return type; }

    /** Properties are the same when their keys are. */
    @Override public boolean equals(Object o) { return o instanceof TypedProp<?> p && key.equals(p.key); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return key.toString(); }
}
