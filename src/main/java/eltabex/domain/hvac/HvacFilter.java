/*
 * Models a filter component whose species data lives in four parallel list properties (SPEC_ID,
 * EFFICIENCY, LOADING, LOADING_MULTIPLIER), plus a custom loss profile held in a field rather than
 * a property. Callers read and write a species by index as a SpecEntry record. Insert, set and
 * remove edit all four lists inside one event pause, so index ix names the same species in each
 * list. When a referenced ExSpec is replaced, the entry is either swapped in place with its
 * numbers kept or removed. clone and imprint copy the profile field themselves.
 */
package eltabex.domain.hvac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The filter in an HVAC duct network
 */
public class HvacFilter extends HvacComponent implements IHvacObject, IImprintable<HvacFilter>
{
	/**
	 * Construct an HVAC filter
	 * @param name   the name
	 */
	public HvacFilter( String name )
	{
		super(name);
		// Defaults are applied before d_func is assigned, and every species list starts empty, so
		// a new filter has zero species.
		setDefaults(this);
		d_func = FUNC_PROF.getDefault();
	}

	public static void setDefaults( HvacFilter obj )
	{
		obj.setProp("TYPE_ID",        "FILTER");

		obj.setProp("CLEAN_LOSS", new UnitDouble(0.0, Unit.ONE));
		obj.setProp("EFFICIENCY",           Collections.EMPTY_LIST);
		obj.setProp("LOADING",              Collections.EMPTY_LIST);
		obj.setProp("LOADING_MULTIPLIER",   Collections.EMPTY_LIST);
		obj.setProp("SPEC_ID",              Collections.EMPTY_LIST);
		obj.setProp("LOSS",                 Collections.EMPTY_LIST);
		// The loss option starts as LINEAR, but d_func still holds a custom profile whichever
		// option is selected.
		obj.setProp("opt_loss_ramp",        LossModel.LINEAR);
	}

	//	Option "opt_loss_ramp" properties

	public enum LossModel { LINEAR, CUSTOM }

	public static final String OPT_LOSS_MODEL = "opt_loss_ramp";

	/**
	 * Template for the custom loss profile: a ramp whose single input is mass.
	 */
	public static final VariantProfile FUNC_PROF =
			new VariantProfile(new DefRampProfile(Intl.intl("Custom"), 28,
					new DefRampProfile.Input[] { DefRampProfile.Input.MASS }));

	/**
	 * Get the custom loss profile
	 */
	public Variant getCustomLoss()
	{
		return d_func;
	}

	/**
	 * Set the custom loss profile
	 * @param loss   the loss profile
	 */
	public void setCustomLoss( Variant loss )
	{
		// An equal profile returns early, so no change event fires.
		if( theUtil.equal(d_func, loss) ) { return; }

		d_func = loss;
		changedEvt();
	}

	private Variant d_func;

	@Override
	public void takeDepSnapshot( DepList deps )
	{
		super.takeDepSnapshot(deps);
		addDep(deps, "SPEC_ID");
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements( T old, Set<T> objs )
	{
		super.removeInvalidReplacements(old, objs);

		if( old instanceof ExSpec )
		{
			// Only ExSpec or null candidates survive. Species the filter already lists are then
			// dropped, so a swap cannot create a duplicate. For example, with A and B listed,
			// replacing A removes B from the choices.
			Util.keepIfNullOrMatchesType(objs, ExSpec.class);
			List<ExSpec> specs = (List<ExSpec>)getProp("SPEC_ID");
			for( ExSpec s: specs )
			{
				if( objs.contains(s) )
				{
					objs.remove(s);
				}
			}
		}
	}

	@Override
	public void taskReplaceDep( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement )
	{
		if( old instanceof ExSpec )
		{
			ExSpec oldSpec = (ExSpec)old;
			// An index of -1 means the filter does not list the old spec, and nothing is done.
			int ix = indexOf(oldSpec);
			if( ix >= 0 )
			{
				SpecEntry oldEntry = getSpecEntry(ix);
				if( replacement instanceof ExSpec )
				{
					ExSpec replSpec = (ExSpec)replacement;
					// A replacement that is already listed falls through to removal, so the list
					// never holds the same spec twice.
					if( indexOf(replSpec) == -1 )
					{
						// Only the spec changes; the old efficiency, loading and multiplier carry
						// over.
						SpecEntry newEntry = new SpecEntry(
								replSpec, oldEntry.efficieny, oldEntry.loading, oldEntry.loadingMult);
						Tasks.taskReplaceRef(undo, oldEntry, newEntry, entry -> setSpecEntry(ix, entry));
						return;
					}
				}
				// Removal is recorded as replacing oldEntry with null. The callback removes at ix
				// when given null and reinserts a given entry at the same ix, so either value
				// leaves the four lists aligned.
				Tasks.taskReplaceRef(undo, oldEntry, null, entry -> {
					if( entry == null )
					{
						removeSpecEntry(ix);
					}
					else
					{
						insertSpecEntry(ix, entry);
					}
				});
			}
		}
		else
		{
			super.taskReplaceDep(undo, old, replacement);
		}
	}

	public record SpecEntry( ExSpec spec, UnitDouble efficieny, UnitDouble loading, UnitDouble loadingMult ) {}

	public int indexOf( ExSpec spec )
	{
		Collection<ExSpec> specs = (Collection<ExSpec>)getProp("SPEC_ID");
		// The stored value may be a non-List collection; copying it into an ArrayList gives a
		// positional index.
		return (specs instanceof List<?>)
				? ((List<ExSpec>)specs).indexOf(spec)
				: new ArrayList<>(specs).indexOf(spec);
	}

	public SpecEntry getSpecEntry( int ix )
	{
		// An ix outside SPEC_ID yields null. Shorter companion lists fall back to zero, so two
		// specs with an empty EFFICIENCY list give efficiency 0 for both.
		ExSpec spec = get(getTypedProp("SPEC_ID"), ix, (ExSpec)null);
		if( spec == null )
		{
			return null;
		}
		return new SpecEntry(spec,
				get(getTypedProp("EFFICIENCY"),   ix, new UnitDouble(0.0, Unit.ONE)),
				get(getTypedProp("LOADING"),      ix, new UnitDouble(0.0, SIUS.unit(77))),
				get(getTypedProp("LOADING_MULTIPLIER"), ix, new UnitDouble(0.0, Unit.ONE)));
	}

	private <T> void modify( String id, Consumer<? super ArrayList<T>> modifyColl )
	{
		// The edit is made on a copy that is then stored back. This means immutable defaults such
		// as Collections.EMPTY_LIST are never changed in place.
		ArrayList<T> coll = new ArrayList<>((Collection<T>)getTypedProp(id));
		modifyColl.accept(coll);
		setProp(id, coll);
		changedEvt();
	}

	public void insertSpecEntry( int ix, SpecEntry entry )
	{
		// Each modify fires changedEvt; the pause groups the four list edits into one update.
		try( IDomainObject.EventPause paused = openPause() )
		{
			// ArrayList.add needs 0 <= ix <= size; an out-of-range ix throws on the first list.
			modify("SPEC_ID",             coll -> coll.add(ix, entry.spec));
			modify("EFFICIENCY",          coll -> coll.add(ix, entry.efficieny));
			modify("LOADING",             coll -> coll.add(ix, entry.loading));
			modify("LOADING_MULTIPLIER",  coll -> coll.add(ix, entry.loadingMult));
		}
	}

	public void setSpecEntry( int ix, SpecEntry entry )
	{
		try( IDomainObject.EventPause paused = openPause() )
		{
			// set needs an existing index below the list size in each of the four lists.
			modify("SPEC_ID",             coll -> coll.set(ix, entry.spec));
			modify("EFFICIENCY",          coll -> coll.set(ix, entry.efficieny));
			modify("LOADING",             coll -> coll.set(ix, entry.loading));
			modify("LOADING_MULTIPLIER",  coll -> coll.set(ix, entry.loadingMult));
		}
	}

	public void removeSpecEntry( int ix )
	{
		try( IDomainObject.EventPause paused = openPause() )
		{
			// Removing by int index uses List.remove(int), taking the element at ix rather than
			// matching a value.
			modify("SPEC_ID",             coll -> coll.remove(ix));
			modify("EFFICIENCY",          coll -> coll.remove(ix));
			modify("LOADING",             coll -> coll.remove(ix));
			modify("LOADING_MULTIPLIER",  coll -> coll.remove(ix));
		}
	}

	public int getNumSpecies()
	{
		return ((Collection<?>)getTypedProp("SPEC_ID")).size();
	}

	public <T> T getTypedProp( String id )
	{
		return (T)getProp(id);
	}

	private static <T> T get( Collection<T> c, int index, T defVal )
	{
		// A negative or too-large index returns defVal instead of throwing.
		if( index >= c.size() || index < 0 )
		{
			return defVal;
		}
		return (c instanceof List<?>)
				? ((List<T>)c).get(index)
				: new ArrayList<T>(c).get(index);
	}

	@Override
	public Object clone()
	{
		HvacFilter clone = (HvacFilter)super.clone();
		// Cloning the profile keeps the copy and the original from sharing one Variant.
		clone.d_func = d_func.clone();
		return clone;
	}

	/** @see IImprintable */
	@Override
	public HvacFilter getRestoreObject()
	{
		// A fresh filter with default properties is built and then overwritten from this one.
		return IImprintable.imprintOn(new HvacFilter(getName()), this);
	}

	/** @see IImprintable */
	@Override
	public void imprint( HvacFilter refObject )
	{
		pauseUpdates();
		super.imprint(refObject);
		// Unlike clone, this shares the reference object's profile rather than copying it.
		d_func = refObject.d_func;
		changedEvt();
		resumeUpdates();
	}

	private static final long serialVersionUID = 1L;
}
