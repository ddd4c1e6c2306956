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

public class Evac extends NamedPyroObject implements IDirectDependent, IEvacObj {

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
	 * @param type
	 */
	public Evac(String name, Pers type) {
		// PERS_ID is set after the defaults, because the defaults would otherwise reset it to
		// null.
		super(name);
		setDefaults(this);
		setProp("PERS_ID", type);
	}
	
	/**
	 * Set default properties for this object.
	 *
	 * @param obj an evac object with defaults that we wish to set.
	 */
	public static void setDefaults(Evac obj) {
		obj.setProp("FYI",						null);
		// XB starts as six zero-metre bounds, so all six entries can be indexed without a null
		// check.
		obj.setProp("XB",						new UnitDouble[]{new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER),
			 															 	new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER),
			 															 	new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER)});	// *** Has UI ???
		obj.setProp("MESH_ID",					null);
		obj.setProp("NUMBER_INITIAL_PERSONS",	0);
		obj.setProp("PERS_ID",					null);
		obj.setProp("ANGLE",					null);
		obj.setProp("AVATAR_RGB",				null);	// *** Has UI ???
		obj.setProp("FLOW_FIELD_ID",			null);
		obj.setProp("KNOWN_DOOR_PROBS",			null);	// *** Has UI ???
	}
	
	/*
	 * IPropertyChangeObject implementation
	 */
	
		public Object getProp(String key) {
			// ID, AVATAR_COLOR and KNOWN_DOOR_NAMES must not be map keys; AVATAR_RGB and
			// KNOWN_DOOR_PROBS hold that data.
			assert !"ID".equals(key);
			assert !"AVATAR_COLOR".equals(key);
			assert !"KNOWN_DOOR_NAMES".equals(key);
			return d_props.get(key);
		}

		public void setProp(String key, Object value) {
			assert !"ID".equals(key);
			assert !"AVATAR_COLOR".equals(key);
			assert !"KNOWN_DOOR_NAMES".equals(key);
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
		deps.add(DLink.WEAK, (IPyroObject) getProp("MESH_ID"), (IPyroObject) getProp("FLOW_FIELD_ID"));
		// PERS_ID is the one required link here; mesh and flow field are only weak links.
		deps.add(DLink.REQUIRED, (IPyroObject) getProp("PERS_ID"));

		// Weakly add known door references with a non-zero probability as dependencies
		@SuppressWarnings("unchecked")
		Map<NamedPyroObject, Double>	knownDoorProbs	= (Map<NamedPyroObject, Double>)getProp("KNOWN_DOOR_PROBS");
		if (knownDoorProbs != null) {
			for (Map.Entry<NamedPyroObject, Double> entry : knownDoorProbs.entrySet()) {
				// Doors with a null or zero probability add no link. Example: {A=0.3, B=0.0} links
				// only A.
				if (entry.getValue() != null && entry.getValue() != 0) {
					deps.add(DLink.WEAK, entry.getKey());
				}
			}
		}
	}

	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// No references prevent replacement.
	}
	
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
	{
		// An Exit in the known door map goes through the map-aware task on KNOWN_DOOR_PROBS; every
		// other replacement scans all keys.
		if (old instanceof Exit)
			KnownExitReplTask.replace(undo, this, d_props, "KNOWN_DOOR_PROBS", old, replacement);
		else
			MultiKeyReplTask.replace(undo, this, d_props, old, replacement);
	}
}
