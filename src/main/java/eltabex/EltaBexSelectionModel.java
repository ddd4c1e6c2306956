package eltabex;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.APyroObject;
import eltabex.domain.Hierarchy;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.Events;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The selection of a model: the objects picked by the user, in the order picked (compared by
 * identity). An object counts as selected when it, or a group above it, is in the selection.
 * <p>
 * Each change raises {@link PyroMod#EVT_SEL}, in one batch, on every object whose selected state
 * changed (members of groups that joined or left the selection included). Undo records the
 * selection through {@link IImprintable}: the restore object is a detached copy holding the
 * current selection, and imprinting it makes that the selection again.
 */
public class EltaBexSelectionModel extends APyroObject implements IImprintable<EltaBexSelectionModel>
{
    private static final long serialVersionUID = 1L;

    /** Never changed in place, only replaced, so it can be handed out and shared. */
    private Set<Object> d_sel = Collections.unmodifiableSet(new LinkedIdentityHashSet<>());

    /** @return the selected objects, in the order picked (a snapshot that later changes leave alone). */
    public Set<Object> getSelection() { return d_sel; }

    public boolean isEmpty() { return d_sel.isEmpty(); }

    /** @return true if no selected object is, or contains, an object of the given type. */
    public boolean isEmpty(Class<?> type) { return flattenSel(type).isEmpty(); }

    /** @return true if obj, or a group above it, is selected. */
    public boolean isSelected(Object obj)
    {
        if (obj == null)
            return false;
        // A direct hit is checked first. Otherwise the parents are walked, so members of a
        // selected group count as selected.
        if (d_sel.contains(obj))
            return true;
        if (obj instanceof IPyroObject pobj)
            for (IPyroObject p = pobj.getParent(); p != null; p = p.getParent())
                if (d_sel.contains(p))
                    return true;
        return false;
    }

    /**
     * @param kinds if given, only selected objects that are an instance of one of these count
     * @return the selected objects of the given type (not looking inside groups); isExclusive()
     *         tells whether every selected object passed
     */
    public <T> IFilteredCollection<T> getSelected(Class<T> type, Class<?>... kinds)
    {
        // With no kinds every selected object counts. Otherwise an object must be an instance of
        // at least one kind.
        if (kinds.length == 0)
            return IFilteredCollection.of(d_sel, type, null);
        return IFilteredCollection.of(d_sel, type, o -> {
            for (Class<?> k : kinds)
                if (k.isInstance(o))
                    return true;
            return false;
        });
    }

    /** @return the selected objects of the given type and those inside selected groups. */
    public <T> Set<T> flattenSel(Class<T> type) { return flattenSel(type, null); }

    public <T> Set<T> flattenSel(Class<T> type, Predicate<? super T> filter)
    {
        // A new set is built on each call, so callers may change it freely.
        return new LinkedIdentityHashSet<>(Hierarchy.flatten(d_sel, type, filter));
    }

    /** Makes objs (nulls left out) the selection. */
    public void setSelection(Collection<?> objs)
    {
        // An identity set, so an object given twice is kept once, in the order first given.
        Set<Object> next = new LinkedIdentityHashSet<>();
        for (Object o : objs)
            if (o != null)
                next.add(o);
        change(next);
    }

    public void clearSelection() { change(new LinkedIdentityHashSet<>()); }

    /** Deselects objs, together with the selected objects inside them. */
    public void deselectAll(Collection<?> objs)
    {
        if (objs == null || objs.isEmpty() || d_sel.isEmpty())
            return;
        // Identity based, because APyroObject.equals treats all objects of one class with the same
        // enabled flag as equal, and an equals-based set would deselect unrelated objects.
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(objs);
        Set<Object> next = new LinkedIdentityHashSet<>();
        for (Object o : d_sel)
            if (!gone.contains(o) && !isBelow(o, gone))
                next.add(o);
        // If nothing was removed, the selection is left alone and no event is raised.
        if (next.size() != d_sel.size())
            change(next);
    }

    private static boolean isBelow(Object obj, Set<Object> groups)
    {
        if (obj instanceof IPyroObject pobj)
            for (IPyroObject p = pobj.getParent(); p != null; p = p.getParent())
                if (groups.contains(p))
                    return true;
        return false;
    }

    private void change(Set<Object> next)
    {
        // Same size and every object contained, by identity, means the same objects.
        if (next.size() == d_sel.size() && d_sel.containsAll(next))
        {
            // Same objects; only the order may differ, which changes no object's state.
            d_sel = Collections.unmodifiableSet(next);
            return;
        }
        // The expanded sets are compared, so members of a group that joined or left count as
        // changed. Example: selecting group G with members a and b from nothing marks G, a and b.
        Set<Object> before = deepSet(d_sel);
        d_sel = Collections.unmodifiableSet(next);
        Set<Object> after = deepSet(d_sel);

        Set<Object> changed = new LinkedIdentityHashSet<>();
        for (Object o : before)
            if (!after.contains(o))
                changed.add(o);
        for (Object o : after)
            if (!before.contains(o))
                changed.add(o);

        PyroMod domain = getDomain();
        // A model outside a document still changes its selection but raises no event.
        Events events = (domain != null) ? domain.getEvents() : null;
        if (events != null)
            events.changed(changed, PyroMod.EVT_SEL);
    }

    /** @return sel together with everything inside the selected groups. */
    private static Set<Object> deepSet(Set<Object> sel)
    {
        Set<Object> all = new LinkedIdentityHashSet<>();
        for (Object o : sel)
            addDeep(o, all);
        return all;
    }

    private static void addDeep(Object obj, Set<Object> all)
    {
        // add returns false for an object already reached, so shared members and cycles are walked
        // once.
        if (obj == null || !all.add(obj))
            return;
        if (obj instanceof IPyroObject pobj)
            for (IPyroObject m : pobj.getMembers())
                addDeep(m, all);
    }

    /* ------------------------------------------------------------ IImprintable (undo) */

    @Override
    public EltaBexSelectionModel getRestoreObject()
    {
        EltaBexSelectionModel copy = new EltaBexSelectionModel();
        // Sharing the set is enough because d_sel is never changed in place, only replaced.
        copy.d_sel = d_sel;
        return copy;
    }

    @Override
    public void imprint(EltaBexSelectionModel refObject)
    {
        // Goes through change, so objects whose selected state differs get EVT_SEL.
        change(refObject.d_sel);
    }
}
