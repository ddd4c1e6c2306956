/*
 * Base of the HVAC components. It keeps FDS values in an insertion-ordered map and holds a
 * description, one set of custom FDS properties and tags beside it. getProp and setProp are the
 * only way in for map values. taskReplaceDep rewrites references held in the map as an undoable
 * operation. imprint and clone give the target its own map copy, so later setProp calls on one
 * object never reach the other.
 */
package eltabex.domain.hvac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

/**
 * Base of the HVAC objects: the FDS HVAC record values kept in a map by FDS key (upper case) or
 * option key ("opt_..."). Values that are model objects (or lists of them) are references the
 * dependency snapshot follows.
 */
public abstract class HvacComponent extends NamedPyroObject
    implements IHvacObject, IDirectDependent, ICustomFDSPropsContainer, ITaggable
{
    private static final long serialVersionUID = 1L;

    /**
     * Insertion order is what getPropKeys returns. Replacing a value keeps the key's original
     * position.
     */
    private Map<String, Object> d_props = new LinkedHashMap<>();
    private String d_desc = "";
    private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;
    private Set<Tag> d_tags = Collections.emptySet();

    protected HvacComponent(String name)
    {
        super(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProp(String key) { return (T) d_props.get(key); }

    @Override
    public void setProp(String key, Object value)
    {
        // The containsKey test is needed because get also returns null for an absent key. Thanks
        // to it, setProp("X", null) on a new key still stores the null and fires an event.
        if (d_props.containsKey(key) && Objects.equals(d_props.get(key), value))
            return;
        d_props.put(key, value);
        changedEvt();
    }

    public boolean isPropDefined(String key) { return d_props.containsKey(key); }

    /** @return the keys of the defined properties, in the order they were first set */
    public Collection<String> getPropKeys() { return new ArrayList<>(d_props.keySet()); }

    @Override
    public String getDesc() { return d_desc; }

    @Override
    public void setDesc(String desc)
    {
        if (Objects.equals(d_desc, desc))
            return;
        // Null is stored as an empty string, so getDesc never returns null after a set.
        d_desc = desc == null ? "" : desc;
        changedEvt();
    }

    @Override
    public Set<Tag> getTags() { return d_tags; }

    @Override
    public void setTags(Set<Tag> tags)
    {
        // There is no equality check, so this always fires. The set is stored as given.
        d_tags = tags;
        changedEvt();
    }

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) { recTypes.add("HVAC"); }

    @Override
    public CustomFDSProps getCustomFDSProps(String recType) { return d_customFDSProps; }

    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props)
    {
        // recType is ignored, so one set of custom properties serves every record type.
        d_customFDSProps = props;
        changedEvt();
    }

    /** Adds the model objects held by the property (a single object or a collection) as required links. */
    protected void addDep(DepList deps, String key)
    {
        // Accepts a single model object or any collection. Collection elements that are not model
        // objects are skipped, as are all other values.
        Object val = d_props.get(key);
        if (val instanceof IPyroObject obj)
            deps.add(DLink.WEAK, obj);
        else if (val instanceof Collection<?> coll)
            for (Object o : coll)
                if (o instanceof IPyroObject obj)
                    deps.add(DLink.WEAK, obj);
    }

    /**
     * Only tags are added to the snapshot here. Property references are added through addDep.
     */
    @Override
    public void takeDepSnapshot(DepList deps) { ITaggable.addTagsToDepSnapshot(this, deps); }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        ITaggable.removeInvalidTagReplacements(old, objs);
    }

    /** Repoints every property that refers to the old object (null removes the reference). */
    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        IPyroObject old, IPyroObject replacement)
    {
        ITaggable.taskReplaceTagDep(undo, old, replacement, this);
        // Two copies are taken: before is kept for undo, while after is edited and applied.
        Map<String, Object> before = new LinkedHashMap<>(d_props);
        Map<String, Object> after = new LinkedHashMap<>(d_props);
        boolean changed = false;
        // setValue on an entry is not a structural change, so editing during this loop is allowed.
        for (Map.Entry<String, Object> e : after.entrySet())
        {
            Object val = e.getValue();
            // Direct values are matched by identity. Collections that are not Lists are not
            // searched.
            if (val == old)
            {
                e.setValue(replacement);
                changed = true;
            }
            else if (val instanceof List<?> list && list.contains(old))
            {
                List<Object> copy = new ArrayList<>(list);
                // Swaps by identity in a copy, so [a, old, b] becomes [a, replacement, b] and the
                // original list is left alone. A null replacement leaves a null element in the
                // list.
                copy.replaceAll(o -> o == old ? replacement : o);
                e.setValue(copy);
                changed = true;
            }
        }
        // If nothing referred to the old object, no undo step is recorded.
        if (!changed)
            return;
        // Both actions install a fresh copy of their snapshot. Later setProp calls therefore never
        // alter before or after, and undo and redo can be repeated.
        eltabex.domain.tasks.Tasks.taskConvertToUndoOpAndPerform(undo,
            () -> { d_props = new LinkedHashMap<>(after); changedEvt(); },
            () -> { d_props = new LinkedHashMap<>(before); changedEvt(); });
    }

    /** Copies the name, description, properties and FDS settings of the other object. */
    public void imprint(HvacComponent ref)
    {
        // Subclass imprint methods also pause around their own field copies before calling here,
        // so the final changedEvt covers them.
        pauseUpdates();
        setName(ref.getName());
        d_desc = ref.d_desc;
        // Gives this object its own map. The values themselves are shared with ref.
        d_props = new LinkedHashMap<>(ref.d_props);
        d_customFDSProps = ref.d_customFDSProps;
        // The tag set is shared with ref, not copied.
        d_tags = ref.d_tags;
        setForceWrite(ref.isForceWrite());
        changedEvt();
        resumeUpdates();
    }

    @Override
    public Object clone()
    {
        HvacComponent clone = (HvacComponent) super.clone();
        // Gives the clone its own map, so setProp on the clone never touches the source's map.
        clone.d_props = new LinkedHashMap<>(d_props);
        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!super.equals(obj))
            return false;
        HvacComponent c = (HvacComponent) obj;
        // Tags and the force-write flag are not compared.
        return d_props.equals(c.d_props) && Objects.equals(d_desc, c.d_desc)
            && Objects.equals(d_customFDSProps, c.d_customFDSProps);
    }

    @Override
    public int hashCode() { return super.hashCode(); }
}
