package eltabex.domain.evac;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Represents an evacuation door.
 */
public class Door extends NamedPyroObject implements IDirectDependent, IEvacObj {

	/**
	 * Serialized form is the property map, so renaming or retyping keys affects saved models.
	 */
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
	public Door(String name) {
		super(name);
		setDefaults(this);
	}

	/**
	 * Sets default properties for this object.
	 * 
	 * @param obj Evacuation Door object with defaults we wish to set.
	 */
	public static void setDefaults(Door obj) {
		obj.setProp("FYI",				null);
		obj.setProp("XYZ",				null);
		obj.setProp("MESH_ID",			null);	// *** Has UI
		obj.setProp("IOR",				0);
		obj.setProp("TO_NODE",			null);
		obj.setProp("EXIT_SIGN",		false);	// n.b. this could be null, give options for defaults to be created or not
		obj.setProp("KEEP_XY",			false); // n.b. this could be null, give options for defaults to be created or not
		obj.setProp("VENT_FFIELD",		null);	// ** Has UI
		obj.setProp("FLOW_FIELD_ID",	null);	// ** Has UI
		obj.setProp("RGB",				null);
		obj.setProp("TIME_OPEN",		null);
		obj.setProp("TIME_CLOSE",		null);
		// XB starts as six zero-metre bounds, so readers can index all six entries without a null
		// check.
		obj.setProp("XB",				new UnitDouble[]{new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER),
														 	new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER),
														 	new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER)});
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
			// ID and COLOR must not be used as map keys; colour is stored under RGB in the
			// defaults.
			assert !"ID".equals(key);
			assert !"COLOR".equals(key);
			return d_props.get(key);
		}

		public void setProp(String key, Object value) {
			assert !"ID".equals(key);
			assert !"COLOR".equals(key);
			// Only a real change is stored and announced, so re-setting the same value fires no
			// event.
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
		// All four references are weak links, and any of them may still be null from the defaults.
		deps.add(DLink.WEAK, (IPyroObject) getProp("TO_NODE"), (IPyroObject) getProp("MESH_ID"), (IPyroObject) getProp("VENT_FFIELD"), (IPyroObject) getProp("FLOW_FIELD_ID"));
	}

	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// No references prevent replacement in this object.
	}
	
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
	{
		// Several keys may point at the old object, so replacement scans the whole map instead of
		// a single key.
		MultiKeyReplTask.replace(undo, this, d_props, old, replacement);
	}
}
