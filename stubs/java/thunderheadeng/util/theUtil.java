// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Assorted static helpers: null-safe equality, tolerant comparisons, filtering, conversions. */
public final class theUtil {
    private theUtil() { }

    // ------------------------------------------------------------ equality

    /** Null-safe equals (arrays compared deeply). */
    public static boolean equal(Object a, Object b) { return Objects.deepEquals(a, b); }

    /** Null-safe hash code (0 for null; arrays hashed deeply). */
    public static int hashCode(Object o) {
        if (o == null)
            return 0;
        if (o.getClass().isArray())
            return Arrays.deepHashCode(new Object[] {o});
        return o.hashCode();
    }

    /** @return true if {@code vals} holds an element equal to {@code obj}. */
    public static boolean contains(Object obj, Object[] vals) {
        if (vals == null)
            return false;
        for (Object v : vals)
            if (Objects.equals(obj, v))
                return true;
        return false;
    }

    // ------------------------------------------------------------ tolerant comparisons

    public static boolean eq(double a, double b, double tol) { return Math.abs(a - b) <= tol; }
    public static boolean eq0(double a, double tol) { return Math.abs(a) <= tol; }
    public static boolean le(double a, double b, double tol) { return a <= b + tol; }
    public static boolean lt(double a, double b, double tol) { return a < b - tol; }
    public static boolean ge(double a, double b, double tol) { return a >= b - tol; }
    public static boolean gt(double a, double b, double tol) { return a > b + tol; }
    public static boolean gt0(double a, double tol) { return a > tol; }
    public static boolean lt0(double a, double tol) { return a < -tol; }

    /** Rounds {@code angle} to the nearest multiple of {@code increment}, returned in {@code unit}. */
    public static UnitDouble roundAngle(UnitDouble angle, UnitDouble increment, Unit<?> unit) {
        double a = angle.getValue(unit);
        double inc = increment.getValue(unit);
        double r = inc == 0 ? a : Math.round(a / inc) * inc;
        return new UnitDouble(r, unit);
    }

    // ------------------------------------------------------------ filtering

    /** @return the members of {@code coll} accepted by {@code filter}. */
    public static <T> IFilteredCollection<T> filter(Collection<? extends T> coll, Predicate<? super T> filter) {
        return IFilteredCollection.of(coll, null, filter);
    }

    /** @return the members of {@code coll} that are instances of {@code type}. */
    public static <T> IFilteredCollection<T> filter(Collection<?> coll, Class<? super T> type) {
        return IFilteredCollection.of(coll, type, null);
    }

    /** @return the members of {@code coll} that are instances of {@code type} and accepted by {@code filter}. */
    public static <T> IFilteredCollection<T> filter(Collection<?> coll, Class<? super T> type,
                                                    Predicate<? super T> filter) {
        return IFilteredCollection.of(coll, type, filter);
    }

    /** @return the constants of {@code type} accepted by {@code filter}. */
    public static <E extends Enum<E>> EnumSet<E> filterEnum(Class<E> type, Predicate<? super E> filter) {
        EnumSet<E> set = EnumSet.noneOf(type);
        for (E e : type.getEnumConstants())
            if (filter.test(e))
                set.add(e);
        return set;
    }

    /** @return the value registered for {@code cls}, else for its nearest superclass or interface. */
    @SuppressWarnings("rawtypes")
    public static <V> V findObjectForClass(Map<? extends Class, V> map, Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            V v = map.get(c);
            if (v != null)
                return v;
        }
        // Interfaces, breadth first from the class upwards.
        List<Class<?>> queue = new ArrayList<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
            queue.addAll(Arrays.asList(c.getInterfaces()));
        for (int i = 0; i < queue.size(); i++) {
            V v = map.get(queue.get(i));
            if (v != null)
                return v;
            queue.addAll(Arrays.asList(queue.get(i).getInterfaces()));
        }
        return null;
    }

    // ------------------------------------------------------------ conversions

    public static int[] toIntArray(Collection<? extends Number> vals) {
        int[] a = new int[vals.size()];
        int i = 0;
        for (Number n : vals)
            a[i++] = n.intValue();
        return a;
    }

    @SafeVarargs
    public static <E extends Enum<E>> EnumSet<E> toEnumSet(Class<E> type, E... vals) {
        EnumSet<E> set = EnumSet.noneOf(type);
        set.addAll(Arrays.asList(vals));
        return set;
    }

    public static <E extends Enum<E>> EnumSet<E> toEnumSet(Class<E> type, Collection<? extends E> vals) {
        EnumSet<E> set = EnumSet.noneOf(type);
        set.addAll(vals);
        return set;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<?> coll, Class<T> type) {
        return coll.toArray((T[]) Array.newInstance(type, coll.size()));
    }

    /** @return a sorted copy of {@code coll}. */
    public static <T> List<T> sort(Comparator<? super T> order, Collection<? extends T> coll) {
        List<T> list = new ArrayList<>(coll);
        list.sort(order);
        return list;
    }

    public static <T> int binarySearch(List<? extends T> list, T key, Comparator<? super T> order) {
        return Collections.binarySearch(list, key, order);
    }

    /** @return an iterator giving {@code val} {@code count} times. */
    public static <T> Iterator<T> iterate(T val, int count) {
        return new Iterator<>() {
            private int d_left = count;
            @Override public boolean hasNext() { return d_left > 0; }
            @Override public T next() {
                if (d_left <= 0)
                    throw new NoSuchElementException();
                d_left--;
                return val;
            }
        };
    }

    /**
     * @return a live view of {@code set} with each member mapped by {@code fwd}; membership is tested
     * by mapping back with {@code inv}.
     */
    public static <A, B> Set<B> map(Set<A> set, Function<? super A, ? extends B> fwd,
                                    Function<? super B, ? extends A> inv, Class<B> type) {
        return new AbstractSet<>() {
            @Override public int size() { return set.size(); }
            @Override public boolean contains(Object o) { return type.isInstance(o) && set.contains(inv.apply(type.cast(o))); }
            @Override public Iterator<B> iterator() {
                Iterator<A> it = set.iterator();
                return new Iterator<>() {
                    @Override public boolean hasNext() { return it.hasNext(); }
                    @Override public B next() { return fwd.apply(it.next()); }
                    @Override public void remove() { it.remove(); }
                };
            }
        };
    }

    // ------------------------------------------------------------ misc

    /** @throws InterruptedException if the current thread was interrupted (clearing the flag). */
    public static void throwIfInterrupted() throws InterruptedException {
        if (Thread.interrupted())
            throw new InterruptedException();
    }

    /** Releases {@code obj} if it is a {@link Disposable}; null is ignored. */
    public static void release(Object obj) {
        if (obj instanceof Disposable d)
            d.release();
    }

    /** Sets a (possibly final) instance field declared by {@code declaring}, e.g. in readObject. */
    public static void assignFinalField(Object obj, Class<?> declaring, String name, Object val) {
        try {
            Field f = declaring.getDeclaredField(name);
            f.setAccessible(true);
            f.set(obj, val);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot assign " + declaring.getName() + "." + name, e);
        }
    }

    /** As above, looking the field up from the object's class upwards. */
    public static void assignFinalField(Object obj, String name, Object val) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                continue;
            }
            assignFinalField(obj, c, name, val);
            return;
        }
        throw new IllegalStateException("No field " + name + " in " + obj.getClass().getName());
    }
}
