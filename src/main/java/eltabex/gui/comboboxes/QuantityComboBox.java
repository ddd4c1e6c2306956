package eltabex.gui.comboboxes;

import java.awt.Component;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;

/**
 * Chooses a quantity: every quantity the filter accepts, for every combination of model objects
 * (species, particles...) it needs, sorted by description. While shown, the rows follow the
 * model's objects. With a null name, the first row stands for "no quantity" and reads as null.
 */
public class QuantityComboBox extends guiComboBox<IQuantity>
{
    private static final long serialVersionUID = 1L;

    /**
     * The same sentinel object as PyroComboBox's "no object" row.
     */
    private static final Object NULL_ITEM = PyroComboBox.NULL_ITEM;

    private final String d_nullName;
    /**
     * Kept in a field so that removeObserver gets the same object that was added.
     */
    private final IEventObserver d_observer = this::modelChanged;
    private Predicate<Quantity> d_filter;
    private transient Events d_events;

    /** Quantities usable in all of the outputs (a QuantityUtil.OUT_ mask) and of the types (none: any). */
    public QuantityComboBox(long outputs, QuantityType[] types)
    {
        // No "no quantity" row; an empty list is not needed for a first selection.
        this(null, new QuantityUtil.TypeFilter(outputs, types));
    }

    /** All quantities, with a "no quantity" row of that name (null: no such row). */
    public QuantityComboBox(String nullName)
    {
        this(nullName, Predicates.alwaysTrue());
    }

    public QuantityComboBox(Predicate<Quantity> filter)
    {
        this(null, filter);
    }

    public QuantityComboBox(String nullName, long outputs, QuantityType... types)
    {
        this(nullName, new QuantityUtil.TypeFilter(outputs, types));
    }

    private QuantityComboBox(String nullName, Predicate<Quantity> filter)
    {
        d_nullName = nullName;
        d_filter = filter;
        // The initial selection is the "no quantity" row if there is one. With null, rebuild picks
        // the first row.
        rebuild(nullName != null ? NULL_ITEM : null);
        setRenderer(new Renderer());
    }

    public Predicate<Quantity> getFilter() { return d_filter; }

    public void setFilter(Predicate<Quantity> filter)
    {
        d_filter = filter;
        updateList();
    }

    /** Rebuilds the rows, keeping the selection if it is still there. */
    private void updateList()
    {
        // Passes the raw model selection, so the "no quantity" row is kept as the sentinel and not
        // as null.
        rebuild(dataModel.getSelectedItem());
    }

    private void rebuild(Object sel)
    {
        // Without an application or mediator, only quantities from generateStaticQuantities are
        // offered, since no model is given.
        PyroMod pyMod = EltaBex.getAppOpt().map(EltaBex::getMediator).orElse(null);
        List<IQuantity> quants = (pyMod != null)
            ? QuantityUtil.generateAllQuantities(pyMod, d_filter, true)
            : QuantityUtil.generateStaticQuantities(d_filter, true);
        // A fresh model is built on each rebuild rather than editing the current one.
        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
        if (d_nullName != null)
            model.addElement(NULL_ITEM);
        for (IQuantity q : quants)
            model.addElement(q);
        Object found = find(model, sel);
        // like a plain combo box, a list without a "no quantity" row starts on its first row
        if (sel == null && d_nullName == null && model.getSize() > 0)
            found = model.getElementAt(0);
        // the old selection is kept in the new model until it is dropped below, so that dropping
        // it is reported to the listeners
        model.setSelectedItem(found != null ? found : sel);
        setModel(model);
        // Going through super avoids this class's lookup and the rebuild it may start.
        if (found == null && sel != null)
            super.setSelectedItem(d_nullName != null ? NULL_ITEM : null);
    }

    private static Object find(DefaultComboBoxModel<Object> model, Object obj)
    {
        if (obj == null)
            return null;
        for (int i = 0; i < model.getSize(); i++)
            if (model.getElementAt(i) == obj)
                return obj;
        for (int i = 0; i < model.getSize(); i++)
            if (model.getElementAt(i) != NULL_ITEM && Objects.equals(obj, model.getElementAt(i)))
                return model.getElementAt(i);
        return null;
    }

    /**
     * Selects the row equal to the quantity. Null selects the "no quantity" row if there is one;
     * a quantity with no row leaves nothing selected.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setSelectedItem(Object obj)
    {
        // Every model installed by rebuild is a DefaultComboBoxModel<Object>. The detour through
        // Object only bridges the generic types.
        DefaultComboBoxModel<Object> model = (DefaultComboBoxModel<Object>) (Object) dataModel;
        Object item = find(model, obj);
        if (item == null && obj instanceof IQuantity)
        {
            // the quantity may refer to objects newer than the rows
            updateList();
            // Reads dataModel again, because updateList installed a new model.
            item = find((DefaultComboBoxModel<Object>) (Object) dataModel, obj);
        }
        if (item == null && obj == null && d_nullName != null)
            item = NULL_ITEM;
        super.setSelectedItem(item);
    }

    /** -1 leaves nothing selected, even when there is a "no quantity" row. */
    @Override
    public void setSelectedIndex(int ix)
    {
        // The inherited setSelectedIndex(-1) would pass null to setSelectedItem here and pick the
        // "no quantity" row.
        if (ix == -1)
            super.setSelectedItem(null);
        else
            super.setSelectedIndex(ix);
    }

    @Override
    public IQuantity getSelectedItem()
    {
        Object sel = dataModel.getSelectedItem();
        // The "no quantity" row, and anything else that is not a quantity, reads as null.
        return (sel instanceof IQuantity q) ? q : null;
    }

    @Override
    public IQuantity getItemAt(int ix)
    {
        Object item = dataModel.getElementAt(ix);
        return (item instanceof IQuantity q) ? q : null;
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        PyroMod pyMod = EltaBex.getAppOpt().map(EltaBex::getMediator).orElse(null);
        // The null check keeps a repeated addNotify from adding the observer twice.
        if (pyMod != null && d_events == null)
        {
            d_events = pyMod.getEvents();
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
        d_events = null;
        super.removeNotify();
    }

    /** Objects added, removed or renamed change the rows of the quantities that refer to them. */
    private void modelChanged(Events events)
    {
        IEventRecord<IPyroObject> rec = events.getEvents(IPyroObject.class);
        // Coarser than PyroComboBox: any model object added, removed or renamed, or a new model,
        // rebuilds all rows.
        if (rec.hasAddedObjs() || rec.hasRemovedObjs() || rec.containsChange(PyroMod.EVT_NAME_CHANGED)
            || rec.containsChange(PyroMod.EVT_MODEL_CHANGED))
            updateList();
    }

    private class Renderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
        {
            // the closed box is drawn from getSelectedItem, which reads the "no quantity" row as null
            if (value == null && index < 0 && dataModel.getSelectedItem() == NULL_ITEM)
                value = NULL_ITEM;
            String text = (value == NULL_ITEM) ? d_nullName
                : (value instanceof IQuantity q) ? q.getDescription() : "";
            return super.getListCellRendererComponent(list, (text == null || text.isEmpty()) ? " " : text,
                index, isSelected, cellHasFocus);
        }
    }
}
