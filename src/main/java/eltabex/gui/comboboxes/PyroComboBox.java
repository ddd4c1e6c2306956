package eltabex.gui.comboboxes;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JSeparator;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * A combo box over the objects of one type held (deeply) by a manager of the model. While shown it
 * follows the model's events, so added, removed and renamed objects appear at once. With a null
 * name, the first row stands for "no object": it shows that name and reads as null.
 */
public class PyroComboBox<T> extends guiComboBox<T>
{
    private static final long serialVersionUID = 1L;

    /** The row of the "no object" choice. */
    protected static final Object NULL_ITEM = new Object()
    {
        @Override public String toString() { return ""; }
    };

    private final Composite<?> d_mgr;
    private final Class<T> d_type;
    private final String d_nullName;
    private final ItemsModel d_model = new ItemsModel();
    /**
     * Kept in a field so that removeObserver gets the same object as addObserver. Two evaluations
     * of a method reference need not be the same object.
     */
    private final IEventObserver d_observer = this::modelChanged;
    private Predicate<? super T> d_filter;
    /**
     * The event registration is not serialized; addNotify makes it again.
     */
    private transient Events d_events;

    public PyroComboBox(Composite<?> mgr, Class<T> type)
    {
        this(mgr, null, type);
    }

    /** @param nullName the text of the "no object" row, or null for no such row */
    public PyroComboBox(Composite<?> mgr, String nullName, Class<T> type)
    {
        d_mgr = mgr;
        d_type = type;
        d_nullName = nullName;
        // the rows and the first selection are set before the model is attached, so building the
        // box raises no selection change
        d_model.d_selected = (nullName != null) ? NULL_ITEM : null;
        updateList();
        setModel(d_model);
        setRenderer(new Renderer());
    }

    public Composite<?> getManager() { return d_mgr; }

    public Class<T> getType() { return d_type; }

    protected Predicate<? super T> getFilter() { return d_filter; }

    /** Shows only the objects the filter accepts (null: all). */
    public void setFilter(Predicate<? super T> filter)
    {
        d_filter = filter;
        updateList();
    }

    /** @return the manager's objects of the type that pass the filter, in the manager's order */
    protected Collection<? extends T> getDefaultList()
    {
        if (d_mgr == null)
            return new ArrayList<>();
        // The filter is passed through, so a null filter means every object of the type.
        return Hierarchy.flatten(d_mgr.getMembers(), d_type, d_filter);
    }

    /** @return the rows to show (after the "no object" row); subclasses may add fixed rows */
    protected Collection<?> getObjList()
    {
        return getDefaultList();
    }

    /** Rebuilds the rows, keeping the selection if it is still there. */
    protected void updateList()
    {
        List<Object> items = new ArrayList<>();
        if (d_nullName != null)
            items.add(NULL_ITEM);
        items.addAll(getObjList());
        d_model.setItems(items);
    }

    /** @return the text shown for a row */
    protected String getText(Object value)
    {
        if (value == NULL_ITEM)
            return d_nullName;
        if (value instanceof INamed named)
            return named.getName();
        return value == null ? "" : value.toString();
    }

    /** @return the icon shown for a row, or null */
    protected Icon getIcon(Object value) { return null; }

    /**
     * Selects the row of the object (matched by identity, else by equality). Null selects the
     * "no object" row if there is one; an object with no row leaves nothing selected.
     */
    @Override
    public void setSelectedItem(Object obj)
    {
        // Separators cannot be selected; the call leaves the selection unchanged.
        if (obj instanceof JSeparator)
            return;
        Object item = find(obj);
        // Only objects of the box's type trigger a rebuild, so an unrelated object does not
        // rebuild the rows.
        if (item == null && d_type.isInstance(obj))
        {
            // the object may be newer than the rows (events are not followed while hidden)
            updateList();
            item = find(obj);
        }
        // The "no object" row stands only for a real null. An unmatched object selects nothing.
        if (item == null && d_nullName != null && obj == null)
            item = NULL_ITEM;
        super.setSelectedItem(item);
    }

    /** -1 leaves nothing selected, even when there is a "no object" row. */
    @Override
    public void setSelectedIndex(int ix)
    {
        // Going through the inherited setSelectedIndex(-1) would reach setSelectedItem(null) here
        // and pick the "no object" row.
        if (ix == -1)
            super.setSelectedItem(null);
        else
            super.setSelectedIndex(ix);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getSelectedItem()
    {
        // Reads the model directly. The "no object" row and an empty selection both come back as
        // null.
        Object sel = dataModel.getSelectedItem();
        return sel == NULL_ITEM ? null : (T) sel;
    }

    @Override
    public T getItemAt(int ix)
    {
        T item = super.getItemAt(ix);
        return item == NULL_ITEM ? null : item;
    }

    /**
     * Identity comes first, so the exact row wins over a distinct but equal object. Equality is
     * the fallback.
     */
    private Object find(Object obj)
    {
        if (obj == null)
            return null;
        for (Object item : d_model.d_items)
            if (item == obj)
                return item;
        for (Object item : d_model.d_items)
            if (item != NULL_ITEM && Objects.equals(obj, item))
                return item;
        return null;
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        PyroMod domain = getDomain();
        // The null check keeps a second addNotify from registering the observer twice.
        if (domain != null && d_events == null)
        {
            d_events = domain.getEvents();
            d_events.addObserver(d_observer);
        }
        // Rebuilds on every show, since events are not followed while hidden.
        updateList();
    }

    @Override
    public void removeNotify()
    {
        if (d_events != null)
            d_events.removeObserver(d_observer);
        // Cleared so that the next addNotify registers again.
        d_events = null;
        super.removeNotify();
    }

    /** @return the document whose events the rows follow */
    protected PyroMod getDomain()
    {
        return d_mgr != null ? d_mgr.getDomain() : null;
    }

    /** @return whether a batch of model changes may change the rows */
    protected boolean isListChange(Events events)
    {
        // Any change to objects of the type, any change to a group, or a change of the whole
        // model.
        return events.getEvents(d_type).isModified()
            || events.getEvents(Composite.class).isModified()
            || events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED);
    }

    private void modelChanged(Events events)
    {
        if (isListChange(events))
            updateList();
    }

    /** The rows and the selection; a selection not among new rows is dropped. */
    private class ItemsModel extends AbstractListModel<Object> implements ComboBoxModel<Object>
    {
        private static final long serialVersionUID = 1L;

        private List<Object> d_items = new ArrayList<>();
        private Object d_selected;

        void setItems(List<Object> items)
        {
            d_items = items;
            // The selection is kept only if the same object (by identity) is still a row.
            // Otherwise it falls back to the "no object" row or to nothing.
            if (d_selected != null && items.stream().noneMatch(o -> o == d_selected))
                d_selected = (d_nullName != null) ? NULL_ITEM : null;
            // The range -1..-1 tells JComboBox the contents and possibly the selection changed.
            // JComboBox then compares the selection with its last one and fires item events.
            fireContentsChanged(this, -1, -1);
        }

        @Override public int getSize() { return d_items.size(); }

        /**
         * An index out of range gives null instead of throwing.
         */
        @Override public Object getElementAt(int ix) { return ix >= 0 && ix < d_items.size() ? d_items.get(ix) : null; }

        @Override public Object getSelectedItem() { return d_selected; }

        @Override
        public void setSelectedItem(Object item)
        {
            // Reselecting the same object fires nothing.
            if (item == d_selected)
                return;
            d_selected = item;
            fireContentsChanged(this, -1, -1);
        }
    }

    private class Renderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
        {
            if (value instanceof JSeparator sep)
                return sep;
            // the closed box is drawn from getSelectedItem, which reads the "no object" row as null
            if (value == null && index < 0 && d_model.getSelectedItem() == NULL_ITEM)
                value = NULL_ITEM;
            String text = PyroComboBox.this.getText(value);
            // An empty text is replaced by a space so the cell keeps the height of a text row.
            super.getListCellRendererComponent(list, (text == null || text.isEmpty()) ? " " : text,
                index, isSelected, cellHasFocus);
            setIcon(PyroComboBox.this.getIcon(value));
            return this;
        }
    }
}
