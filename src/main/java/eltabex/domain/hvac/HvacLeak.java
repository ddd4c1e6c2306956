package eltabex.domain.hvac;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;

public class HvacLeak extends HvacComponent implements IHvacObject, IImprintable<HvacLeak>, IEventObserver
{
	public HvacLeak( String name )
	{
		super(name);
		setDefaults(this);
	}

	public static void setDefaults( HvacLeak obj )
	{
		obj.setProp("TYPE_ID",  "LEAK");
		obj.setProp("VENT_ID",      null);
		obj.setProp("VENT2_ID",     null);
		// The default area is zero, and the default LOSS is a single-element list holding 1.0.
		obj.setProp("AREA",         SIUS.newud(0.0, 79));
		obj.setProp("LEAK_ENTHALPY", false);
		obj.setProp("LOSS", Arrays.asList(new UnitDouble(1.0, Unit.ONE)));
	}

	/**
	 * Get the first vent incident on this leak
	 * @return   the vent
	 */
	public Vent getVent1()
	{
		return (Vent)getProp("VENT_ID");
	}

	/**
	 * Get the second vent incident on this leak
	 * @return   the vent
	 */
	public Vent getVent2()
	{
		return (Vent)getProp("VENT2_ID");
	}

	/**
	 * Get the leak area
	 * @return   the leak area
	 */
	public UnitDouble getLeakArea()
	{
		return (UnitDouble)getProp("AREA");
	}

	/**
	 * Determine if the leak calculation uses enthalpy
	 * @return   {@code true} if calculations involve enthalpy
	 */
	public boolean isEnthalpyCalc()
	{
		return (Boolean)getProp("LEAK_ENTHALPY");
	}

	/**
	 * Get the leak loss
	 * @return   the leak loss
	 */
	public UnitDouble getLoss()
	{
		// LOSS is always stored as a one-element list. setLoss and setDefaults both write it that
		// way.
		return ((List<UnitDouble>)getProp("LOSS")).get(0);
	}

	/**
	 * Set the first vent incident on this leak
	 * @param v   the vent
	 */
	public void setVent1( Vent v )
	{
		updateProp("VENT_ID", v);
	}

	/**
	 * Set the second vent incident on this leak
	 * @param v   the vent
	 */
	public void setVent2( Vent v )
	{
		updateProp("VENT2_ID", v);
	}

	/**
	 * Set the leak area
	 * @param area   the leak area
	 */
	public void setLeakArea( UnitDouble area )
	{
		updateProp("AREA", area);
	}

	/**
	 * Set whether this leak uses the enthalpy formulation
	 * @param isEnthalpy   {@code true} if the enthalpy formulation
	 */
	public void setEnthalpy( boolean isEnthalpy )
	{
		updateProp("LEAK_ENTHALPY", isEnthalpy);
	}

	/**
	 * Set the leak loss
	 * @param loss   the leak loss
	 */
	public void setLoss( UnitDouble loss )
	{
		updateProp("LOSS", Arrays.asList(loss));
	}

	private void updateProp( String key, Object value )
	{
		// Pausing wraps each single property change so its update is batched.
		pauseUpdates();
		setProp(key, value);
		resumeUpdates();
	}

	@Override
	public void takeDepSnapshot( DepList deps )
	{
		super.takeDepSnapshot(deps);
		addDep(deps, "VENT_ID");
		addDep(deps, "VENT2_ID");
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements( T old, Set<T> objs )
	{
		super.removeInvalidReplacements(old, objs);
		// Vents are the only dependencies a leak replaces. Any candidate that is not a Vent, other
		// than null, is removed.
		Util.keepIfNullOrMatchesType(objs, Vent.class);
	}

	@Override
	public void taskReplaceDep( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement )
	{
		if( old instanceof Vent )
		{
			// The same vent may sit in both slots. Each flag is captured before the swap, so each
			// slot updates independently.
			boolean replace1 = (old == getVent1());
			boolean replace2 = (old == getVent2());
			assert replace1 || replace2;
			Tasks.taskReplaceRef(undo, Vent.class, old, replacement, obj -> {
				if( replace1 ) { setVent1(obj); }
				if( replace2 ) { setVent2(obj); }
			});
		}
		else
		{
			super.taskReplaceDep(undo, old, replacement);
		}
	}

	@Override
	protected void addToDomain( PyroMod domain, IPyroObject parent )
	{
		super.addToDomain(domain, parent);
		// Watches vent changes so the leak can refresh when a vent it references moves or is
		// edited.
		domain.getEvents().addObserverInDomain(this, Vent.class,
				false, false, EventChannel.EVT_GENERAL);
	}

	@Override
	protected void removeFromDomain( PyroMod domain )
	{
		domain.getEvents().removeObserverInDomain(this);
		super.removeFromDomain(domain);
	}

	private static final Predicate<Object> s_ignoreSelection =
			Filters.reject(PyroMod.EVT_SEL);

	// IEventObserver

	@Override
	public void update( Events events )
	{
		// Selection-only events are ignored, so selecting a vent does not mark this leak as
		// changed.
		if( events.isChanged(getVent1(), s_ignoreSelection)
		 || events.isChanged(getVent2(), s_ignoreSelection) )
		{
			changedEvt();
		}
	}

	// IImprintable

	@Override
	public HvacLeak getRestoreObject()
	{
		return IImprintable.imprintOn(new HvacLeak(getName()), this);
	}

	@Override
	public void imprint( HvacLeak refObject )
	{
		pauseUpdates();
		super.imprint(refObject);
		// These setters pause updates on their own, and the outer pause batches all of them into a
		// single change.
		setVent1(refObject.getVent1());
		setVent2(refObject.getVent2());
		setLeakArea(refObject.getLeakArea());
		setEnthalpy(refObject.isEnthalpyCalc());
		setLoss(refObject.getLoss());
		resumeUpdates();
	}

	private static final long serialVersionUID = 1L;
}
