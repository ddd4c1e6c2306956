/*
 * Holds an unordered pair of zones: the equality test and the hash both ignore which zone came
 * first. Both zones are weak dependencies, and when one is swapped in an undo session the matching
 * field is reassigned by a setter lambda.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.zones.Zone;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.theUtil;

public class ZonePath
	implements Serializable, IDirectDependent
{
/*****PUBLIC*****/
//{{{ Variables and constants

	static final long serialVersionUID = 1L;

	/**
	 * Nulls are tolerated by hashCode, since Objects.hashCode gives 0 for null.
	 */
	private Zone d_zone1, d_zone2;
	
//}}}
//{{{ Constructor

	public ZonePath(Zone zone1, Zone zone2)
	{
		d_zone1 = zone1;
		d_zone2 = zone2;
	}//}}}
	//{{{ getZones
	
	public Zone[] getZones()
	{ return new Zone[] { d_zone1, d_zone2 }; } //}}}
	//{{{ equals

	/** ZonePaths are equal if both zones are the same (non-directional) */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (! (obj instanceof ZonePath))
			return false;
		
		ZonePath other = (ZonePath)obj;
		
		// For example, the paths (A, B) and (B, A) compare equal, while (A, B) and (A, C) do not.
		return (theUtil.equal(d_zone1, other.d_zone1)
				&& theUtil.equal(d_zone2, other.d_zone2))
			|| (theUtil.equal(d_zone1, other.d_zone2)
				&& theUtil.equal(d_zone2, other.d_zone1));
	} //}}}
	//{{{ hashCode

	/** Order-independent, to match equals */
	@Override
	public int hashCode() {
		// Addition is commutative, so zones hashing to 5 and 7 give 12 in either order, which
		// keeps this consistent with the symmetric equals.
		return Objects.hashCode(d_zone1) + Objects.hashCode(d_zone2);
	} //}}}
	//{{{ removeInvalidReplacements

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(
		T old, Set<T> objs)
	{
		// Candidate replacements for either zone pass through Util.keepOnlyNull, whatever type the
		// old object has.
		Util.keepOnlyNull(objs);
	} //}}}
	//{{{ taskReplaceDep
	
	@Override
	public void taskReplaceDep(
		UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
		IPyroObject old,
		final IPyroObject replacement)
	{
		// The two checks are independent, so if both fields hold the same zone, both of them are
		// replaced.
		if (old == d_zone1)
			Tasks.taskReplaceRef( undo,
				Zone.class, old, replacement,
				(Zone z) -> d_zone1 = z);
		if (old == d_zone2)
			Tasks.taskReplaceRef( undo,
				Zone.class, old, replacement,
				(Zone z) -> d_zone2 = z);
	} //}}}
	//{{{ takeDepSnapshot
	
	@Override
	public void takeDepSnapshot(DepList deps) {
		// Both zones are added as weak links.
		deps.add( DLink.WEAK, d_zone1, d_zone2 );
	} //}}}
	
} // end class
