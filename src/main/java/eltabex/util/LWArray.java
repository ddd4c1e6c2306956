package eltabex.util;

import java.lang.reflect.Array;

/**
 * A light-weight packing of a small array into one Object field: null for no elements, the
 * element itself for one element, and a copy of the array otherwise.
 */
public final class LWArray
{
    private LWArray() { }

    @SafeVarargs
    public static <T> Object newArray(T... elems)
    {
        if (elems == null || elems.length == 0)
            return null;
        if (elems.length == 1)
            return elems[0];
        return elems.clone();
    }

    /** @return the packed elements as a new array of the element type. */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Object packed, Class<T> type)
    {
        if (packed == null)
            return (T[]) Array.newInstance(type, 0);
        if (packed.getClass().isArray() && !type.isInstance(packed))
        {
            int n = Array.getLength(packed);
            T[] result = (T[]) Array.newInstance(type, n);
            for (int i = 0; i < n; i++)
                result[i] = type.cast(Array.get(packed, i));
            return result;
        }
        T[] result = (T[]) Array.newInstance(type, 1);
        result[0] = type.cast(packed);
        return result;
    }
}
