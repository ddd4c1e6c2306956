package eltabex.gui.devices;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.JComboBox;

/** Helpers of the device editors for showing the values of several devices at once. */
public final class DeviceEditorUtil
{
    private DeviceEditorUtil() { }

    /** @return the combo's selection, or empty when nothing is selected */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> getSelectedItemOrEmpty(JComboBox<T> combo)
    {
        // getSelectedItem is typed Object, so the value is cast; no selection becomes empty.
        return Optional.ofNullable((T) combo.getSelectedItem());
    }

    /** @return whether every element equals the reference (true for no elements) */
    public static boolean testIfAllElementsAreEqual(Stream<?> elems, Object ref)
    {
        // Objects.equals makes null equal only to null. The stream is consumed.
        return elems.allMatch(e -> Objects.equals(e, ref));
    }

    public static boolean testIfAllElementsAreEqual(Collection<?> elems, Object ref)
    {
        return testIfAllElementsAreEqual(elems.stream(), ref);
    }

    /** @return whether the elements are all equal (true for none) */
    public static boolean testIfAllElementsAreEqual(Collection<?> elems)
    {
        Iterator<?> it = elems.iterator();
        // The first element is the reference. Example: [2, 2, 3] gives false, and [null, null]
        // gives true.
        return !it.hasNext() || testIfAllElementsAreEqual(elems, it.next());
    }

    /** @return whether the value of every element is the same */
    public static <T> boolean testIfALlElementValsEqual(Collection<? extends T> elems, Function<? super T, ?> value)
    {
        // Stream.toList keeps null values, so devices without a value still count.
        return testIfAllElementsAreEqual(elems.stream().map(value).toList());
    }

    /** @return whether the objects are all of one class (true for none) */
    public static boolean testIfAllElementsAreSameClass(Collection<?> objs)
    {
        // A null object counts as its own class. Example: [null, "a"] has two distinct classes, so
        // false.
        return objs.stream().map(o -> o == null ? null : o.getClass()).distinct().count() <= 1;
    }

    /** @return the value the elements share, or null when they differ or there are none */
    public static <T, V> V getMatchingValueOrNull(Collection<? extends T> elems, Function<? super T, ? extends V> value)
    {
        // A null value shared by all elements also returns null, the same as when values differ.
        List<? extends V> vals = elems.stream().map(value).toList();
        if (vals.isEmpty() || !testIfAllElementsAreEqual(vals))
            return null;
        return vals.get(0);
    }

    /** Selects the value the devices share, or nothing when they differ. */
    public static <T> void setComboBoxSelectionForMultipleDevices(JComboBox<T> combo, Collection<?> values)
    {
        // Index -1 clears the selection, so an empty collection shows nothing selected.
        if (!values.isEmpty() && testIfAllElementsAreEqual(values))
            combo.setSelectedItem(values.iterator().next());
        else
            combo.setSelectedIndex(-1);
    }

    /** Selects the index the devices share, or nothing when they differ. */
    public static void setComboBoxIndexForMultipleDevices(JComboBox<?> combo, Collection<Integer> indices)
    {
        // Example: indices [1, 1] select index 1; [1, 2] clear the selection.
        if (!indices.isEmpty() && testIfAllElementsAreEqual(indices))
            combo.setSelectedIndex(indices.iterator().next());
        else
            combo.setSelectedIndex(-1);
    }
}
