package eltabex.domain.evac;

import java.util.HashMap;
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

public class Evho extends NamedPyroObject implements IDirectDependent, IEvacObj {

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
	public Evho(String name) {
		// Defaults go through setProp, so construction fires change events for the values that are
		// set.
		super(name);
		setDefaults(this);
	}

	/**
	 * Set default properties
	 * 
	 * @param obj
	 */
	public static void setDefaults(Evho obj) {
		obj.setProp("FYI",			null);
		// XB starts as six zero-metre bounds, so all six entries can be indexed without a null
		// check.
		obj.setProp("XB",			new UnitDouble[]{new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER),
			 															 	new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER),
			 															 	new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER)});				// *** Has UI
		obj.setProp("MESH_ID",		null);																	// *** Has UI
		obj.setProp("PERS_ID",		null);																	// *** Has UI
		obj.setProp("EVAC_ID",		null);																	// *** Has UI
	}
	
	/*
	 * IPropertyChangeObject implementation
	 */
	
		public Object getProp(String key) {
			// ID must not be a map key.
			assert !"ID".equals(key);
			return d_props.get(key);
		}

		public void setProp(String key, Object value) {
			assert !"ID".equals(key);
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
		// Mesh, person type and evac references are all weak links, and each may be null.
		deps.add(DLink.WEAK, (IPyroObject) getProp("MESH_ID"), (IPyroObject) getProp("PERS_ID"), (IPyroObject) getProp("EVAC_ID"));
	}

	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// No references prevent replacement.
	}
	
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
	{
		// Any of the three reference keys may hold the old object, so the whole map is scanned.
		MultiKeyReplTask.replace(undo, this, d_props, old, replacement);
	}
}
