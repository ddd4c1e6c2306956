/*
 * Shows list or combo entries by turning each value into text with the given function. One shared
 * DefaultListCellRenderer then draws that text, so selection and focus colours follow the standard
 * look.
 */
package eltabex.gui;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** Shows each list or combo entry as the text a function makes of it. */
public class MappedListCellRenderer<T> implements ListCellRenderer<T>
{
    /**
     * A single renderer is reused for every cell, so the component it returns is shared between
     * calls.
     */
    private final DefaultListCellRenderer d_renderer = new DefaultListCellRenderer();
    private final Function<? super T, String> d_text;

    public MappedListCellRenderer(Function<? super T, String> text)
    {
        d_text = text;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected,
        boolean cellHasFocus)
    {
        // The function receives the value as it comes, including null.
        return d_renderer.getListCellRendererComponent(list, d_text.apply(value), index, isSelected, cellHasFocus);
    }
}
