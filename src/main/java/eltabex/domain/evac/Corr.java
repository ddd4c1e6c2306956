package eltabex.domain.evac;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.theUtil;

/**
 * Evacuation object whose FDS keyword values live in one property map. TO_NODE is the only object
 * reference it holds.
 */
public class Corr extends NamedPyroObject implements IDirectDependent, IEvacObj {

	static final long	serialVersionUID	= 1L;
	
	/**
	 * Field Map. Maps FDS keywords to associated value. Value type should always
	 * be the EXACT class or type of the object that the user sees as the value to the
	 * keyword.
	 * 
	 * I.e. if it integer number, INTEGER. If floating point number, Double. If a list of
	 * doubles, Double[] or List<Double>. If a units value, UnitDouble (to handle missing {@link Unit}s).
	 * 
	 */
	private Map<String, Object>	d_props	= new HashMap<String, Object>();

	/**
	 * Default constructor. Sets defaults for all properties.
	 * 
	 * @param name
	 */
	public Corr(String name) {
		super(name);
		// Defaults go through setProp, so each value that differs from the empty map fires a
		// change event during construction.
		setDefaults(this);
	}

	/**
	 * Set default properties
	 * 
	 * @param obj
	 */
	public static void setDefaults(Corr obj) {
		obj.setProp("FYI", null);
		obj.setProp("MAX_HUMANS_INSIDE", 0);
		obj.setProp("TO_NODE", null);
		obj.setProp("XB1", null);
		obj.setProp("XB2", null);
		// FAC_SPEED starts at 1.0 so that an unset factor leaves speed unscaled.
		obj.setProp("FAC_SPEED", 1.0);						/** nothing specified for dimensionless params - defaults to 1.**/
		obj.setProp("EFF_LENGTH", null);					/** based on XB1 and XB2 */
	}
	
	/**
	 * Return which properties differ between objects, for use in
	 * replacing one object by another.
	 * 
	 * @param props
	 * @param p1
	 * @param p2
	 * @return
	 */
	public static Collection<String> diff(Collection<String> props, Pers p1, Pers p2) {
		// Each named property is compared with null-aware equality. The result is unordered and
		// holds each differing name once.
		Collection<String> diffs = new HashSet<String>();
		for (String prop : props) {
			if (!theUtil.equal(p1.getProp(prop), p2.getProp(prop)))
				diffs.add(prop);
		}
		return diffs;
	}
	
	/*
	 * IPropertyChangeObject implementation
	 */
	
	public Object getProp(String key) {
		// ID and XB must never be read from this map; the assertions trip only when assertions are
		// enabled.
		assert !"ID".equals(key);
		assert !"XB".equals(key);
		return d_props.get(key);
	}
	
	public void setProp(String key, Object value) {
		assert !"ID".equals(key);
		assert !"XB".equals(key);
		// Only a real change is stored and announced. Setting an equal value, including null over
		// a missing key, fires no event.
		if (!theUtil.equal(d_props.get(key), value)) {
			d_props.put(key, value);
			changedEvt();
		}
	}
	
	/*
	 * IDirectDependent implementation
	 */

	public void takeDepSnapshot(DepList deps)
	{
		// TO_NODE may still be null from the defaults and is passed on as is.
		IPyroObject toNode = (IPyroObject) getProp("TO_NODE");
		deps.add(DLink.WEAK, toNode);
	}

	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// No references prevent us from removing any objs.
	}

	/**
	 * Only TO_NODE is rewritten, because it is the only reference this object keeps.
	 */
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
	{
		//generic ref replacement for single-key
		Tasks.taskReplaceRef(undo, old, replacement,
			obj -> setProp("TO_NODE", obj));
	}
}
