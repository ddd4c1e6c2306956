// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map comparing keys by identity (==) that iterates in insertion order. */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Wraps a key so that equality is identity. */
    private record Key<K>(K obj) {
        @Override public boolean equals(Object o) { return o instanceof Key<?> k && k.obj == obj; }
        @Override public int hashCode() { return System.identityHashCode(obj); }
    }

    private transient LinkedHashMap<Key<K>, V> d_map;

    public LinkedIdentityHashMap() { d_map = new LinkedHashMap<>(); }
    public LinkedIdentityHashMap(int initialCapacity) { d_map = new LinkedHashMap<>(Math.max(initialCapacity, 1)); }
    public LinkedIdentityHashMap(Map<? extends K, ? extends V> m) {
        this(m.size());
        putAll(m);
    }

    @Override public int size() { return d_map.size(); }
    @Override public boolean isEmpty() { return d_map.isEmpty(); }
    @Override public boolean containsKey(Object key) { return d_map.containsKey(new Key<>(key)); }
    @Override public V get(Object key) { return d_map.get(new Key<>(key)); }
    @Override public V put(K key, V value) { return d_map.put(new Key<>(key), value); }
    @Override public V remove(Object key) { return d_map.remove(new Key<>(key)); }
    @Override public void clear() { d_map.clear(); }

    @Override public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override public int size() { return d_map.size(); }
            @Override public void clear() { d_map.clear(); }
            @Override public Iterator<Map.Entry<K, V>> iterator() {
                Iterator<Map.Entry<Key<K>, V>> it = d_map.entrySet().iterator();
                return new Iterator<>() {
                    @Override public boolean hasNext() { return it.hasNext(); }
                    @Override public Map.Entry<K, V> next() {
                        Map.Entry<Key<K>, V> e = it.next();
                        return new SimpleEntry<>(e.getKey().obj(), e.getValue()) {
                            @Override public V setValue(V value) {
                                super.setValue(value);
                                return e.setValue(value);
                            }
                        };
                    }
                    @Override public void remove() { it.remove(); }
                };
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override public LinkedIdentityHashMap<K, V> clone() {
        try {
            LinkedIdentityHashMap<K, V> c = (LinkedIdentityHashMap<K, V>) super.clone();
            c.d_map = new LinkedHashMap<>(d_map);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // Identity hash codes differ between runs, so the pairs are stored and the table rebuilt.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(d_map.size());
        for (Map.Entry<Key<K>, V> e : d_map.entrySet()) {
            out.writeObject(e.getKey().obj());
            out.writeObject(e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int n = in.readInt();
        d_map = new LinkedHashMap<>(Math.max(n, 1));
        for (int i = 0; i < n; i++)
            d_map.put(new Key<>((K) in.readObject()), (V) in.readObject());
    }
}
