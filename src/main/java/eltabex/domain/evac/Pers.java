/*
 * A person type keeps its FDS values in a keyword map that the constructor fills with defaults.
 * setProp fires a change event only when a key is new or its value differs. Clones get their own
 * map, and dependency replacement is handed to MultiKeyReplTask over that map.
 */
package eltabex.domain.evac;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

/** A person type for evacuation (FDS+Evac PERS record): the FDS values kept by keyword. */
public class Pers extends NamedPyroObject implements IDirectDependent, IEvacObj
{
    private static final long serialVersionUID = 1L;

    private Map<String, Object> d_props = new HashMap<>();

    public Pers(String name)
    {
        super(name);
        setDefaults(this);
    }

    /**
     * Every keyword is put into the map, most as null, so each key exists from the start;
     * DEFAULT_PROPERTIES starts as "Adult".
     */
    public static void setDefaults(Pers obj)
    {
        obj.setProp("FYI", null);
        obj.setProp("DEFAULT_PROPERTIES", "Adult");
        obj.setProp("VELOCITY_DIST", null);
        obj.setProp("VEL_MEAN", null);
        obj.setProp("PRE_EVAC_DIST", null);
        obj.setProp("PRE_MEAN", null);
        obj.setProp("DET_EVAC_DIST", null);
        obj.setProp("DET_MEAN", null);
        obj.setProp("TDET_SMOKE_DENS", null);
        obj.setProp("COLOR_METHOD", null);
    }

    @Override
    public Object getProp(String key)
    {
        // ID is never stored in the map; the assert catches it only when assertions are enabled.
        assert !"ID".equals(key);
        return d_props.get(key);
    }

    @Override
    public void setProp(String key, Object value)
    {
        assert !"ID".equals(key);
        // containsKey makes a new key count as a change even when its value is null:
        // setProp("FYI", null) on an empty map adds the key and fires changedEvt, while a second
        // identical call returns early.
        if (d_props.containsKey(key) && Objects.equals(d_props.get(key), value))
            return;
        d_props.put(key, value);
        changedEvt();
    }

    @Override
    public Object clone()
    {
        Pers clone = (Pers) super.clone();
        // The map is copied so that edits to the clone don't reach this object; the values
        // themselves are shared.
        clone.d_props = new HashMap<>(d_props);
        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj) && d_props.equals(((Pers) obj).d_props);
    }

    /**
     * Ignores the map that equals compares, so equal objects still hash alike.
     */
    @Override
    public int hashCode() { return super.hashCode(); }

    /** A person type refers to no other model object. */
    @Override
    public void takeDepSnapshot(DepList deps) { }

    /**
     * Nothing is referenced, so no replacement is ruled out.
     */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) { }

    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        IPyroObject old, IPyroObject replacement)
    {
        // The undo session and the map go to MultiKeyReplTask, which carries out any replacement
        // of old.
        MultiKeyReplTask.replace(undo, this, d_props, old, replacement);
    }
}
