// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/** An immutable pair of values. */
public class Pair<A, B> implements Map.Entry<A, B>, Serializable {
    private static final long serialVersionUID = 1L;

    public final A v1;
    public final B v2;

    public Pair(A v1, B v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    public A getFirst() { return v1; }
    public B getSecond() { return v2; }
    @Override public A getKey() { return v1; }
    @Override public B getValue() { return v2; }
    @Override public B setValue(B value) { throw new UnsupportedOperationException("Pair is immutable"); }

    @Override public boolean equals(Object o) {
        return o instanceof Map.Entry<?, ?> e && Objects.equals(v1, e.getKey()) && Objects.equals(v2, e.getValue());
    }

    // Same as Map.Entry's contract, so a Pair equals an equal map entry.
    @Override public int hashCode() { return Objects.hashCode(v1) ^ Objects.hashCode(v2); }

    @Override public String toString() { return "(" + v1 + ", " + v2 + ")"; }
}
