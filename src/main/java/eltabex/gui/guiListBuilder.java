package eltabex.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects items in order, skipping null ones, with separators between groups. In the finished
 * list a separator is a null entry; separators at either end or next to one another are dropped,
 * so a group whose items were all null leaves no empty gap.
 */
public class guiListBuilder<T>
{
    private final List<T> d_items = new ArrayList<>();

    /** Appends the item; null is ignored. */
    public guiListBuilder<T> add(T item)
    {
        if (item != null)
            d_items.add(item);
        return this;
    }

    public guiListBuilder<T> addSeparator()
    {
        // A null entry can only come from here, because add never stores null items.
        d_items.add(null);
        return this;
    }

    /** @return the items, with null where a separator goes */
    public List<T> finalizeList()
    {
        List<T> result = new ArrayList<>(d_items.size());
        for (T item : d_items)
        {
            // Drops a separator at the start or right after another one. For example, [sep, a,
            // sep, sep, b, sep] becomes [a, null, b].
            if (item == null && (result.isEmpty() || result.get(result.size() - 1) == null))
                continue;
            result.add(item);
        }
        // A single trailing separator can remain after the loop. This removes it.
        if (!result.isEmpty() && result.get(result.size() - 1) == null)
            result.remove(result.size() - 1);
        return result;
    }
}
