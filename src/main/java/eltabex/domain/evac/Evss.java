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
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * An EVSS is an escalator, stairs, ramp or similar.
 */
public class Evss extends NamedPyroObject implements IDirectDependent, IEvacObj {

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
	public Evss(String name) {
		super(name);
		setDefaults(this);
	}

	/**
	 * Set default properties
	 * 
	 * @param obj
	 */
	public static void setDefaults(Evss obj) {
		obj.setProp("FYI",			null);
		// XB starts as six zero-metre bounds, so all six entries can be indexed without a null
		// check.
		obj.setProp("XB",			new UnitDouble[]{new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER),
			 															 	new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER),
			 															 	new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER)});	// *** Has UI ???
		obj.setProp("IOR",			0);
		obj.setProp("MESH_ID",		null);
		// Heights carry metre units, so unit conversion stays possible.
		obj.setProp("HEIGHT",		new UnitDouble(0.0, SI.METER));
		obj.setProp("HEIGHT0",		new UnitDouble(0.0, SI.METER));
		// Speed factors start at 1.0, which leaves up, down and horizontal speeds unscaled.
		obj.setProp("FAC_V0_UP",	1.);
		obj.setProp("FAC_V0_DOWN",	1.);
		obj.setProp("FAC_V0_HORI",	1.);
		// Escalator speed is in metres per second and starts at zero.
		obj.setProp("ESC_SPEED",	new UnitDouble(0.0, SI.METER.divide(SI.SECOND)));
	}
	
	/*
	 * IPropertyChangeObject implementation
	 */
	
		public Object getProp(String key) {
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
		// The mesh is the only reference; it may be null and is linked weakly.
		deps.add(DLink.WEAK, (IPyroObject) getProp("MESH_ID"));
	}

	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// No references prevent replacement.
	}
	
	/**
	 * Only MESH_ID is rewritten, because it is the only reference this object keeps.
	 */
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
	{
		//generic ref replacement for single-key
		Tasks.taskReplaceRef(undo, old, replacement,
				obj -> setProp("MESH_ID", obj));
	}
}
