package eltabex.gui.comboboxes;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;

import thunderheadeng.gui.guiComboBox;

/**
 * Picks a group: the root group and every group below it, indented by depth. An empty selection
 * (null) means "no group chosen".
 */
public class CompositeComboBox<T> extends guiComboBox<Composite<T>> {
    private static final long serialVersionUID = 1L;

    private final Composite<T> d_root;

    @SuppressWarnings("unchecked")
    public CompositeComboBox(Composite<T> root) {
        d_root = root;
        List<Composite<T>> groups = new ArrayList<>();
        groups.add(root);
        // Only groups of the root's own type are listed, in the order Hierarchy.flatten gives; the
        // root always comes first.
        for (Composite<?> c : Hierarchy.flatten(root.getMembers(), Composite.class))
            if (c.getType() == root.getType())
                groups.add((Composite<T>) c);
        setItems(groups);
        setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof Composite<?> c) {
                    // the closed combo shows the plain name; the list shows the nesting
                    setText((index >= 0 ? "    ".repeat(depth(c)) : "") + c.getName());
                } else {
                    setText(" ");
                }
                return this;
            }
        });
    }

    /**
     * Counts the parent steps up to the root: the root is 0 and a direct member is 1. For example,
     * a group two levels down is indented by 8 spaces. If the root is never met, the count stops
     * at a null parent.
     */
    private int depth(Composite<?> c) {
        int d = 0;
        for (IPyroObject p = c; p != null && p != d_root; p = p.getParent())
            d++;
        return d;
    }

    /** Selects the group, or nothing for null or a group not in the list. */
    public void setSelectedComposite(Composite<?> group) {
        // A group that is not among the rows would otherwise be shown without being a row, so it
        // clears the selection instead.
        if (group != null && contains(group))
            setSelectedItem(group);
        else
            setSelectedItem(null);
    }
}
