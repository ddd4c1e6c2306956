/*
 * Sets or removes one property on a list of views as a single undoable step. set wraps each
 * computed value as present, and remove yields empty for every view. perform wraps run and undo as
 * a custom undo op. On its first run, run records each view's old state before applying the new
 * values; undo writes the recorded states back.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.View;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Nullable;

public class ViewPropTask<T>
	{
	private final List<View> d_views;
	private final IPropertySet.Prop<T> d_prop;
	private final BiFunction<View, Integer, Optional<Nullable<T>>> d_newVals;
	/**
	 * One entry per view: null means the property was undefined, while a Nullable wrapper records
	 * a defined value even if that value is null.
	 */
	private List<Nullable<T>> d_oldVals;

	
	////////////////////////////////////////////////////////////////////////////////////////////
	

	public static <T> void set(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			final List<View> views,
			final IPropertySet.Prop<T> prop,
			final BiFunction<View, Integer, T> newVals)
		{
		// The view's position is passed in, so each view can get a different value.
		final ViewPropTask<T> task = new ViewPropTask<>(views, prop, (v, i) -> Optional.of(Nullable.of(newVals.apply(v, i))));
		task.perform(undo);
		}
	
	public static <T> void remove( final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, 
			final List<View> views,
			final IPropertySet.Prop<T> prop)
		{
		final ViewPropTask<T> task = new ViewPropTask<>(views, prop, (v, i) -> Optional.empty());
		task.perform(undo);
		}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	

	private ViewPropTask(List<View> views, IPropertySet.Prop<T> prop, BiFunction<View, Integer, Optional<Nullable<T>>> newVals)
		{
		// The caller's list is held, not copied, and old values are matched by index, so the list
		// must not change between run and undo.
		d_views = views;
		d_prop = prop;
		d_newVals = newVals;
		d_oldVals = null;
		}

	private void perform(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo)
		{
		Tasks.taskConvertToUndoOpAndPerform(undo, this::run, this::undo);
		}

	private void run()
		{
		// Captured only once; a redo keeps the state from before the first run.
		if (d_oldVals == null) // capture old values
			{
			d_oldVals = new ArrayList<>(d_views.size());
			for (final View view : d_views)
				{
				final boolean defined = view.isDefined(d_prop);
				final Nullable<T> oldVal = defined ? Nullable.of(view.get(d_prop)) : null;
				d_oldVals.add(oldVal);
				}
			}

		// set new
		for (int i=0;i< d_views.size();i++)
			{
			final View view = d_views.get(i);
			final Optional<Nullable<T>> newVal= d_newVals.apply(view, i);
			// Present means set, even when the wrapped value is null; empty means remove.
			if (newVal.isPresent())
				view.set(d_prop, newVal.get().val);
			else
				view.remove(d_prop); 
			}
		}

	private void undo()
		{
		// Walks the views from last to first, restoring each recorded value or removing the
		// property where it was undefined.
		for (int i=d_views.size()-1;i>=0;i--) //reverse
			{
			final View view = d_views.get(i);
			final Nullable<T> oldVal = d_oldVals.get(i);
			
			if (oldVal == null)
				view.remove(d_prop);
			else
				view.set(d_prop, oldVal.val);
			}
		}
	
	}
