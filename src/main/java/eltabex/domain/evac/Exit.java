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

public class Exit extends NamedPyroObject implements IDirectDependent, IEvacObj {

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
	public Exit(String name) {
		super(name);
		setDefaults(this);
	}
	
	/**
	 * Set default properties for this object.
	 * 
	 * @param e an exit object with defaults that we wish to set.
	 */
	public static void setDefaults(Exit e) {
		// Defaults go through setProp, so each value that differs from the empty map fires a
		// change event.
		e.setProp("MESH_ID",			null);	// *** Has UI
		e.setProp("XYZ",				null);
		e.setProp("IOR",				0); 	// ~*** Has UI (partial, not covering ".. or INVALID" part)
		e.setProp("COUNT_ONLY",			false);
		e.setProp("VENT_FFIELD",		null);	// *** Has UI
		e.setProp("FLOW_FIELD_ID",		null);	// *** Has UI
		e.setProp("RGB",				null);
		e.setProp("TIME_OPEN",			null);
		e.setProp("TIME_CLOSE",			null);
		// XB starts as six zero-metre bounds, so all six entries can be indexed without a null
		// check.
		e.setProp("XB",					new UnitDouble[]{new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER),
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
			// ID and COLOR must not be used as map keys; colour is stored under RGB.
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
		// Mesh, vent and flow field references are weak links, and any may be null.
		deps.add(DLink.WEAK, (IPyroObject) getProp("MESH_ID"), (IPyroObject) getProp("VENT_FFIELD"), (IPyroObject) getProp("FLOW_FIELD_ID"));
	}

	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// No references prevent replacement in this object.
	}

	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
	{
		// Several keys may point at the old object, so the whole map is scanned for it.
		MultiKeyReplTask.replace(undo, this, d_props, old, replacement);
	}
}
