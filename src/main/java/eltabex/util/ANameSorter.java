package eltabex.util;

import java.util.Comparator;

/** Orders objects by a name taken from each, ignoring case (then by case); null names come first. */
public abstract class ANameSorter<T> implements Comparator<T> {
    protected abstract String getName(T o);

    @Override
    public int compare(T a, T b) {
        String na = getName(a), nb = getName(b);
        if (na == null || nb == null)
            return na == null ? (nb == null ? 0 : -1) : 1;
        int c = String.CASE_INSENSITIVE_ORDER.compare(na, nb);
        return c != 0 ? c : na.compareTo(nb);
    }
}
