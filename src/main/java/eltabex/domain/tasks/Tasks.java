/*
 * Static helpers that apply model edits inside an undo session. Replacement either deletes the
 * objects and adds each replacement under the old parent, or goes through the index-preserving
 * replace task. Deletion is split by whether each parent's tree entry point wants child indexes
 * kept. Single-reference swaps and arbitrary run/undo pairs are wrapped as undo operations,
 * performed immediately, and whatever perform returns is inserted into the session.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.theUtil;

public class Tasks
	{
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static void taskReplace(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			final List<? extends IPyroObject> objects,
			final List<? extends IPyroObject> replacements, final boolean preserveIndexes)
		{
		// An empty input is a no-op, so the size assertion below only checks batches that have
		// work to do.
		if (objects.isEmpty())
			return;
		assert objects.size() == replacements.size();
		
		// Parents are read before taskDelete runs, and replacement i is added under the parent
		// that objects i had, so the two lists must line up by index; that is what the size
		// assertion guards.
		if (!preserveIndexes)
			{
			final List<IPyroObject> parents = new ArrayList();
			for (int i = 0; i < objects.size(); i++)
				parents.add(objects.get(i).getParent());
			taskDelete(undo, objects);
			for (int i = 0; i < objects.size(); i++)
				{
				final IPyroObject object = replacements.get(i);
				AddTask.add(undo, parents.get(i), object);
				}
			return;
			}
		
		
		ReplacePreserveTask.replace(undo, objects, replacements);
		}


	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public static void taskDelete(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			Collection<? extends IPyroObject> objs)
		{
		if (objs.isEmpty())
			return;
		
		// With assertions enabled a null element fails here; with them disabled the filter drops
		// nulls, so the parent lookups in PreserveIxFilter never see one.
		assert objs.stream().noneMatch(Objects::isNull) : "Attempting to delete null object. See case 28897.";
		objs = theUtil.filter(objs, obj -> obj != null);
		
		// Each object is routed by its own parent's entry point, so one batch can split into two
		// groups.
		final Collection<? extends IPyroObject> preserveObjs = theUtil.filter(objs, new PreserveIxFilter(true));
		final Collection<? extends IPyroObject> noPreserveObjs = theUtil.filter(objs, new PreserveIxFilter(false));
		
		final boolean preserve = !preserveObjs.isEmpty();
		final boolean noPreserve = !noPreserveObjs.isEmpty();
		// A mixed batch becomes two delete tasks, with the index-preserving group removed first. A
		// uniform batch passes the whole filtered collection to one task.
		if (preserve && noPreserve)
			{
			DeletePreserveTask.delete(undo, preserveObjs);
			DeleteTask.delete(undo, noPreserveObjs);
			}
		else if (preserve)
			DeletePreserveTask.delete(undo, objs);
		else if (noPreserve)
			DeleteTask.delete(undo, objs);
		}
	
	
	
	/**
	 * Matches objects whose parent's preserveIndexOnDelete answer equals d_preserve. The parent
	 * must be non-null, because the entry point is looked up from it.
	 */
	private static class PreserveIxFilter<T extends IPyroObject> implements Predicate<T>
		{
		private final boolean d_preserve;
		
		public PreserveIxFilter(final boolean preserve)
			{
			d_preserve = preserve;
			}
	
		@Override
		public boolean test(final T o)
			{
			final IPyroObject parent = o.getParent();
			assert parent != null;
			return d_preserve == TVEntryPoints.ep(parent).preserveIndexOnDelete(o.getDomain(), parent, o);
			}
		}
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static <T> void taskReplaceRef(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			final T oldVal, final T newVal,
			final Consumer<? super T> setVal)
		{
		// The new value is applied now, and the swapped op returned by perform becomes the session
		// entry that later restores oldVal.
		final ReplaceRefOp<T> op = new ReplaceRefOp(oldVal, newVal, setVal);
		undo.insertEntry(op.perform());
		}
	
	/**
	 * Overload for callers holding untyped values. The assertions check the runtime type, and
	 * Class.cast passes a null newVal through unchanged.
	 */
	public static <T> void taskReplaceRef(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			final Class<T> type, final Object oldVal,
			final Object newVal, final Consumer<? super T> setVal)
		{
		assert type.isInstance(oldVal);
		assert newVal == null || type.isInstance(newVal);
		taskReplaceRef(undo, type.cast(oldVal), type.cast(newVal), setVal);
		}
	
	/**
	 * perform hands newVal to the setter and returns an op with the two values exchanged.
	 * Performing that op therefore restores oldVal and yields the original pair again, so undo and
	 * redo alternate through the same record.
	 */
	private record ReplaceRefOp<T>(T oldVal, T newVal, Consumer<? super T> setVal) implements UndoFramework.UndoOp
		{
		@Override
		public boolean isMajor()
			{
			return true;
			}
	
		@Override
		public UndoFramework.UndoOp perform()
			{
			setVal.accept(newVal);
			return new ReplaceRefOp(newVal, oldVal, setVal);
			}
		}
	
	public static void taskConvertToUndoOpAndPerform(
			final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undoSession, final Runnable run,
			final Runnable undo)
		{
		// The op is built from the two runnables and performed here. The result of perform, not op
		// itself, is what the session stores.
		final UndoFramework.CustomOp op = new UndoFramework.CustomOp(run, undo);
		undoSession.insertEntry(op.perform());
		}
	}
