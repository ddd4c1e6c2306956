// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A small set kept in a list (insertion order), with membership decided by an {@link IHasher}
 * (by default equals). Meant for the few elements of a signal pin's connections.
 */
public class ListSet<E> extends AbstractSet<E> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final IHasher<? super E> d_hasher;
    private final ArrayList<E> d_list;

    public ListSet(IHasher<? super E> hasher) { this(10, hasher); }

    public ListSet(int initialCapacity, IHasher<? super E> hasher) {
        d_hasher = hasher;
        d_list = new ArrayList<>(Math.max(initialCapacity, 0));
    }

    public ListSet(IHasher<? super E> hasher, Collection<? extends E> elems) {
        this(elems.size(), hasher);
        addAll(elems);
    }

    @SafeVarargs
    public ListSet(E... elems) {
        this(elems.length, JavaHasher.INSTANCE);
        for (E e : elems)
            add(e);
    }

    private int indexOf(Object o) {
        @SuppressWarnings("unchecked") E e = (E) o;
        for (int i = 0; i < d_list.size(); i++)
            if (d_hasher.equal(d_list.get(i), e))
                return i;
        return -1;
    }

    @Override public boolean contains(Object o) {
        try {
            return indexOf(o) >= 0;
        } catch (ClassCastException ex) {
            return false;
        }
    }

    @Override public boolean add(E e) {
        if (indexOf(e) >= 0)
            return false;
        return d_list.add(e);
    }

    @Override public boolean remove(Object o) {
        int ix;
        try {
            ix = indexOf(o);
        } catch (ClassCastException ex) {
            return false;
        }
        if (ix < 0)
            return false;
        d_list.remove(ix);
        return true;
    }

    public E get(int ix) { return d_list.get(ix); }

    @Override public int size() { return d_list.size(); }
    @Override public void clear() { d_list.clear(); }
    @Override public Iterator<E> iterator() { return d_list.iterator(); }
}
