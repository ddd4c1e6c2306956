// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;

/** Compares by identity (==). */
public final class IdentityHasher implements IHasher<Object>, Serializable {
    private static final long serialVersionUID = 1L;
    public static final IdentityHasher INSTANCE = new IdentityHasher();

    private IdentityHasher() { }

    @Override public int hash(Object obj) { return System.identityHashCode(obj); }
    @Override public boolean equal(Object a, Object b) { return a == b; }

    private Object readResolve() { return INSTANCE; }
}
