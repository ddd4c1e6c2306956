// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * Shared R-tree over boxes of type B holding objects of type T: inserts go to the leaf whose box
 * grows least, full nodes split in half along their widest axis, and searches skip every branch
 * whose box the test puts OUTSIDE. Each object is held once (by identity).
 */
abstract class ARTree<B, T> {
    private final int maxEntries;
    private Node root = new Node(true);
    private final Map<T, Node> leafOf = new IdentityHashMap<>();

    private final class Entry {
        B box;
        final Object item; // T in a leaf, Node otherwise

        Entry(B box, Object item) {
            this.box = box;
            this.item = item;
        }
    }

    private final class Node {
        final boolean leaf;
        final List<Entry> entries = new ArrayList<>();
        Node parent;

        Node(boolean leaf) {
            this.leaf = leaf;
        }

        B bounds() {
            B b = entries.get(0).box;
            for (int i = 1; i < entries.size(); i++)
                b = union(b, entries.get(i).box);
            return b;
        }
    }

    ARTree(int maxEntries) {
        this.maxEntries = Math.max(4, maxEntries);
    }

    abstract B union(B a, B b);

    abstract double margin(B b);

    abstract double center(B b, int axis);

    /** Adds the object with its bounds, replacing an earlier insert of the same object. */
    public void insert(B box, T obj) {
        remove(obj);
        Node n = root;
        while (!n.leaf) {
            Entry best = null;
            double bestGrow = Double.POSITIVE_INFINITY;
            for (Entry e : n.entries) {
                double grow = margin(union(e.box, box)) - margin(e.box);
                if (grow < bestGrow) {
                    bestGrow = grow;
                    best = e;
                }
            }
            @SuppressWarnings("unchecked")
            Node child = (Node) best.item;
            n = child;
        }
        n.entries.add(new Entry(box, obj));
        leafOf.put(obj, n);
        adjust(n);
    }

    /** Removes the object; returns whether it was held. */
    public boolean remove(T obj) {
        Node n = leafOf.remove(obj);
        if (n == null)
            return false;
        n.entries.removeIf(e -> e.item == obj);
        while (n != root && n.entries.isEmpty()) {
            Node p = n.parent;
            final Node dead = n;
            p.entries.removeIf(e -> e.item == dead);
            n = p;
        }
        if (root.entries.isEmpty()) {
            root = new Node(true);
            return true;
        }
        refreshBoxes(n);
        return true;
    }

    public void clear() {
        root = new Node(true);
        leafOf.clear();
    }

    public boolean isEmpty() {
        return leafOf.isEmpty();
    }

    public int size() {
        return leafOf.size();
    }

    /** Reports every object whose box the test does not put OUTSIDE, with its containment. */
    public void find(ITest<B> test, IResult<? super T> result) {
        find(root, test, result);
    }

    /** Reports every object (in tree order), each as INSIDE. */
    public void getAll(IResult<? super T> result) {
        find(root, b -> Containment.INSIDE, result);
    }

    @SuppressWarnings("unchecked")
    private void find(Node n, ITest<B> test, IResult<? super T> result) {
        for (Entry e : new ArrayList<>(n.entries)) {
            Containment c = test.test(e.box);
            if (c == null || !c.positive)
                continue;
            if (n.leaf)
                result.mark((T) e.item, c);
            else
                find((Node) e.item, test, result);
        }
    }

    private void refreshBoxes(Node n) {
        while (n.parent != null) {
            Node p = n.parent;
            for (Entry e : p.entries)
                if (e.item == n)
                    e.box = n.bounds();
            n = p;
        }
    }

    /** Splits overfull nodes upward and refreshes the boxes above n. */
    private void adjust(Node n) {
        while (true) {
            if (n.entries.size() > maxEntries)
                split(n);
            if (n.parent == null)
                return;
            Node p = n.parent;
            for (Entry e : p.entries)
                if (e.item == n)
                    e.box = n.bounds();
            n = p;
        }
    }

    @SuppressWarnings("unchecked")
    private void split(Node n) {
        int axis = 0;
        double bestSpread = -1;
        for (int a = 0; a < 3; a++) {
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            for (Entry e : n.entries) {
                double c = center(e.box, a);
                lo = Math.min(lo, c);
                hi = Math.max(hi, c);
            }
            if (hi - lo > bestSpread) {
                bestSpread = hi - lo;
                axis = a;
            }
        }
        final int ax = axis;
        n.entries.sort(Comparator.comparingDouble(e -> center(e.box, ax)));
        Node sibling = new Node(n.leaf);
        List<Entry> moved = new ArrayList<>(n.entries.subList(n.entries.size() / 2, n.entries.size()));
        n.entries.removeAll(moved);
        for (Entry e : moved) {
            sibling.entries.add(e);
            if (n.leaf)
                leafOf.put((T) e.item, sibling);
            else
                ((Node) e.item).parent = sibling;
        }
        if (n.parent == null) {
            Node newRoot = new Node(false);
            newRoot.entries.add(new Entry(n.bounds(), n));
            n.parent = newRoot;
            root = newRoot;
        }
        sibling.parent = n.parent;
        n.parent.entries.add(new Entry(sibling.bounds(), sibling));
    }
}
