// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** Compares with equals/hashCode. */
public final class JavaHasher implements IHasher<Object>, Serializable {
    private static final long serialVersionUID = 1L;
    public static final JavaHasher INSTANCE = new JavaHasher();

    private JavaHasher() { }

    @Override public int hash(Object obj) { return Objects.hashCode(obj); }
    @Override public boolean equal(Object a, Object b) { return Objects.equals(a, b); }

    private Object readResolve() { return INSTANCE; }
}
