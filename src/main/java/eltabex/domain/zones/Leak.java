/*
 * Models a leak linking two zones through a flow area, and reports both zones as the objects it
 * bridges. Equality and hashing ignore the order of the two zones, so a leak from A to B matches
 * one from B to A with an equal area. When a zone it depends on is replaced, the leak rewrites the
 * matching final zone field by reflection inside an undoable task.
 */
package eltabex.domain.zones;

import java.io.Serializable;
import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.ABridgeObj;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;

/**
 * Represents a communication connection describing a leak between two zones.
 */
public class Leak extends ABridgeObj implements Serializable {

	static final long serialVersionUID = 1;

	//----------------------------------------------------------------------

	public final Zone zone1, zone2; // immut
	public final UnitDouble area;

	//----------------------------------------------------------------------

	public Leak(Zone zone1, Zone zone2, UnitDouble area)
	{
		this.zone1 = zone1;
		this.zone2 = zone2;
		this.area = area;
	}

	//----------------------------------------------------------------------

	/**
	 * Given one zone, returns the other. Only valid if this leak contains the given zone
	 */
	public Zone otherZone(Zone zone)
	{
		// Compares by identity; a zone that is neither end falls through to zone1.
		return zone == this.zone1 ? this.zone2 : this.zone1;
	}

	public boolean containsZone(Zone z) {
		return this.zone1 == z || this.zone2 == z;
	}

	//----------------------------------------------------------------------

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof Leak)) return false;

		Leak leak = (Leak) obj;

		// Zones are compared by identity in either order, and only the area uses equals.
		return (this.zone1 == leak.zone1 && this.zone2 == leak.zone2 ||
				this.zone1 == leak.zone2 && this.zone2 == leak.zone1) &&
				this.area.equals(leak.area);
	}

	@Override
	public int hashCode()
	{
		// Summing the hashes keeps the result order-free, so Leak(a, b, x) and Leak(b, a, x),
		// which are equal, hash alike.
		return 232753806 + zone1.hashCode() + zone2.hashCode() + area.hashCode();
	}

	//----------------------------------------------------------------------

	@Override
	public boolean isEquiv(Object obj)
	{
		return equals(obj);
	}

	@Override
	public void getBridgedObjects(Collection<IPyroObject> objs)
	{
		objs.add(this.zone1);
		objs.add(this.zone2);
	}

	//----------------------------------------------------------------------

	@Override
	public String toString()
	{
		return String.format("Leak[zone1=\"%s\",zone2=\"%s\",area=%s]",
						 zone1.getName(), zone2.getName(), area.toString());
	}

	//----------------------------------------------------------------------

	@Override
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
			IPyroObject replacement)
	{
		if (old instanceof Zone)
		{
			// The current ends are captured before the task is scheduled, so the callback checks
			// them against what the leak held at that point.
			final Zone oldZone1 = this.zone1;
			final Zone oldZone2 = this.zone2;

			Tasks.taskReplaceRef(undo, Zone.class, old, replacement, (setZone) -> {
				// zone1 is tested first, so one callback rewrites at most one field; the fields
				// are final, hence the reflective assignment, and a failure is printed rather than
				// rethrown.
				if (oldZone1 == old)
				{
					try {
						Util.assignFinalField(this, "zone1", setZone);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (oldZone2 == old)
				{
					try {
						Util.assignFinalField(this, "zone2", setZone);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} );
		}
	}

	//----------------------------------------------------------------------

}
