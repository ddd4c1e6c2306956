// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that keeps its entries in insertion order. */
public class ListMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public ListMap() { }
    public ListMap(Map<? extends K, ? extends V> m) { super(m); }
}
