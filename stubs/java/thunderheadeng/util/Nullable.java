// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** A holder whose value may be null: unlike Optional, "set to null" is a value. */
public final class Nullable<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final T val;

    private Nullable(T val) { this.val = val; }

    public static <T> Nullable<T> of(T val) { return new Nullable<>(val); }

    public T get() { return val; }
    public boolean isNull() { return val == null; }

    @Override public boolean equals(Object o) { return o instanceof Nullable<?> n && Objects.equals(val, n.val); }
    @Override public int hashCode() { return Objects.hashCode(val); }
    @Override public String toString() { return "Nullable[" + val + "]"; }
}
