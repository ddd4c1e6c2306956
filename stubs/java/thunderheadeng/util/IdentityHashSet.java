// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/** A set comparing elements by identity (==); iteration order is unspecified. */
public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private IdentityHashMap<E, Boolean> d_map;

    public IdentityHashSet() { d_map = new IdentityHashMap<>(); }
    public IdentityHashSet(int expectedSize) { d_map = new IdentityHashMap<>(expectedSize); }
    public IdentityHashSet(Collection<? extends E> c) {
        this(c.size());
        addAll(c);
    }

    @Override public int size() { return d_map.size(); }
    @Override public boolean contains(Object o) { return d_map.containsKey(o); }
    @Override public boolean add(E e) { return d_map.put(e, Boolean.TRUE) == null; }
    @Override public boolean remove(Object o) { return d_map.remove(o) != null; }
    @Override public void clear() { d_map.clear(); }
    @Override public Iterator<E> iterator() { return d_map.keySet().iterator(); }

    @SuppressWarnings("unchecked")
    @Override public IdentityHashSet<E> clone() {
        try {
            IdentityHashSet<E> c = (IdentityHashSet<E>) super.clone();
            c.d_map = new IdentityHashMap<>(d_map);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
