package eltabex.domain.evac;

import java.io.IOException;
import java.io.ObjectInputStream;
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

public class Entr extends NamedPyroObject implements IDirectDependent, IEvacObj {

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
	public Entr(String name) {
		super(name);
		setDefaults(this);
	}
	
	/**
	 * After deserialization, drops known door entries whose probability is
	 * missing or zero, and clears the map entirely if nothing remains.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
		// The map must be restored before the cleanup below can read it.
		ois.defaultReadObject();

		// Unchecked cast: the map is expected to key door objects to probabilities.
		@SuppressWarnings("unchecked")
		Map<NamedPyroObject, Double>	knownDoorProbs	= (Map<NamedPyroObject, Double>)getProp("KNOWN_DOOR_PROBS");
		if (knownDoorProbs != null) {
			
			// Keys are copied first so entries can be removed without disturbing iteration over
			// the live key set.
			Collection<NamedPyroObject> keys = new HashSet<NamedPyroObject>(knownDoorProbs.keySet());
			for (NamedPyroObject key : keys) {
				// The null test must come first, because unboxing a null probability for the zero
				// comparison would throw. Example: {A=0.5, B=0.0, C=null} keeps only A.
				if (knownDoorProbs.get(key) == null || knownDoorProbs.get(key) == 0) {
					knownDoorProbs.remove(key);
				}
			}
			// An emptied map becomes null, the same value the defaults use for no known doors.
			// This goes through setProp and may fire a change event.
			if (knownDoorProbs.isEmpty()) setProp("KNOWN_DOOR_PROBS", null);
		}
		
	}

	/**
	 * Set default properties for this object.
	 * 
	 * @param obj an entry object with defaults that we wish to set.
	 */
	public static void setDefaults(Entr obj) {
		obj.setProp("FYI",					null);
		obj.setProp("XB",					new UnitDouble[]{new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER),
			 															 	new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER),
			 															 	new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER)});// *** Has UI ???
		obj.setProp("MESH_ID",				null);
		obj.setProp("PERS_ID",				null);
		obj.setProp("IOR",					0);
		obj.setProp("MAX_FLOW",				null);
		obj.setProp("MAX_HUMANS",			null);
		obj.setProp("TIME_START",			null);
		obj.setProp("TIME_STOP",			null);
		obj.setProp("AVATAR_RGB",			null);	// *** Has UI
		obj.setProp("FLOW_FIELD_ID",		null);
		obj.setProp("KNOWN_DOOR_PROBS",		null);	// *** Has UI
	}
	
	/*
	 * IPropertyChangeObject implementation
	 */
	
		public Object getProp(String key) {
			// ID, AVATAR_COLOR and KNOWN_DOOR_NAMES must not be map keys; colour and door data
			// live under AVATAR_RGB and KNOWN_DOOR_PROBS.
			assert !"ID".equals(key);
			assert !"AVATAR_COLOR".equals(key);
			assert !"KNOWN_DOOR_NAMES".equals(key);
			return d_props.get(key);
		}

		public void setProp(String key, Object value) {
			assert !"ID".equals(key);
			assert !"AVATAR_COLOR".equals(key);
			assert !"KNOWN_DOOR_NAMES".equals(key);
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
		// All three references are weak links and may be null.
		deps.add(DLink.WEAK, (IPyroObject) getProp("MESH_ID"), (IPyroObject) getProp("PERS_ID"), (IPyroObject) getProp("FLOW_FIELD_ID"));

		@SuppressWarnings("unchecked")
		Map<NamedPyroObject, Double>	knownDoorProbs	= (Map<NamedPyroObject, Double>)getProp("KNOWN_DOOR_PROBS");
		// Every key in the map is added regardless of its probability. Zero and null entries are
		// dropped only when the object is loaded.
		if (knownDoorProbs != null) {
			for (Map.Entry<NamedPyroObject, Double> entry : knownDoorProbs.entrySet()) {
				deps.add(DLink.WEAK, entry.getKey());
			}
		}
	}

	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// No references prevent replacement in this object.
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
