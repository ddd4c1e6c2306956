/*
 * Keeps the Swing tree selection and the model's selection in step in both directions. preUpdate
 * and update push the model selection into the tree after selection-related events, while
 * valueChanged turns user clicks into an undoable select task. A one-permit semaphore, taken with
 * tryAcquire, makes each direction ignore the listener callbacks its own changes trigger, such as
 * the valueChanged fired by setSelectionPaths.
 */
package eltabex.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashSet;

public class PyroTreeSelectionHandler implements TreeSelectionListener
{
	private final PyroMod d_pyMod;
	private final TreeSelectionModel d_tsm;
	private final PyroTreeModel d_ptm;
	private final Semaphore d_sema;

	public PyroTreeSelectionHandler(PyroMod mediator, TreeSelectionModel tsm, PyroTreeModel ptm)
	{
		d_pyMod = mediator;
		d_tsm = tsm;
		d_ptm = ptm;

		// when user-fired and model-fired selection changes overlap,
		// only the first one gets through
		d_sema = new Semaphore(1);

		tsm.addTreeSelectionListener(this);
	}

	/**
	 * Non-blocking: returns false at once if another pass holds the permit. Each successful lock
	 * must be paired with unlock.
	 */
	public boolean lock()
	{
		return d_sema.tryAcquire();
	}

	public void unlock()
	{
		d_sema.release();
	}

	/**
	 * True when any channel added or removed objects, changed the selection or replaced the model,
	 * which are the cases where the tree selection may be stale.
	 */
	private boolean containsSelEvents(Events events)
	{
		for (EventChannel<?> channel : events.getAffectedChannels(Object.class))
		{
			if (channel.hasAddedObjs() ||
					channel.hasRemovedObjs() ||
					channel.containsChange(PyroMod.EVT_SEL) ||
					channel.containsChange(PyroMod.EVT_MODEL_CHANGED))
			{
				return true;
			}
		}

		return false;
	}

	public void preUpdate(Events events)
	{
		if (!containsSelEvents(events) || !lock())
		{
			return;
		}

		// This runs under the lock, so the valueChanged callback it triggers returns without
		// touching the model selection.
		d_tsm.clearSelection();

		unlock();
	}

	public void update(Events events)
	{
		if (!containsSelEvents(events) || !lock())
		{
			return;
		}

		Set sel = d_pyMod.getSelectionModel().getSelection();

		List<TreePath> newSel = new ArrayList<TreePath>(sel.size());

		// Selected objects that have no tree path stay unselected in the tree.
		for (Object o : sel)
		{
			TreePath path = d_ptm.pathForObject(o);

			if (path != null)
			{
				newSel.add(path);
			}
		}

		d_tsm.setSelectionPaths(newSel.toArray(new TreePath[newSel.size()]));

		unlock();
	}

	private boolean objectInModel(Object obj)
	{
		TVEntryPoint ep = TVEntryPoints.ep(obj);

		if (ep == null) {
			return false;
		}

		return ep.objectInModel(d_pyMod, obj);
	}

	@Override
	public void valueChanged(TreeSelectionEvent evt)
	{
		// Selection changes made during a drag are not written to the model.
		if (d_ptm.isDragging())
		{
			return;
		}

		if (!lock())
		{
			return;
		}

		TreePath[] changedNodes = evt.getPaths();

		if (changedNodes.length == 0)
		{
			unlock();
			return;
		}

		// Only the first changed path is checked. If its object is not in the model, the whole
		// tree selection is cleared instead.
		if (!objectInModel(changedNodes[0].getLastPathComponent()))
		{
			d_tsm.clearSelection();
			unlock();
			return;
		}

		// Model updates stay paused while the new selection is built and are resumed just before
		// unlock.
		d_pyMod.pauseUpdates();

		// Starts from the model's current selection, so objects the event does not mention stay
		// selected.
		LinkedIdentityHashSet<Object> newSelection = new LinkedIdentityHashSet<Object>(
				d_pyMod.getSelectionModel().getSelection());

		boolean modified = false;

		for (int i = 0; i < changedNodes.length; i++)
		{
			assert changedNodes[i] != null;
			Object treeObj = changedNodes[i].getLastPathComponent();

			// a deselected Pyro object stays selected while its parent is selected
			if (!evt.isAddedPath(i))
			{
				if (treeObj instanceof IPyroObject)
				{
					// Example: deselecting child B while its parent A is selected in the model
					// keeps B in newSelection.
					if (!objectsParentIsSelected((IPyroObject) treeObj))
					{
						newSelection.remove(treeObj);
						modified = true;
					}
				}
				else
				{
					newSelection.remove(treeObj);
					modified = true;
				}
			}
		}

		// additions are applied after removals
		for (int i = 0; i < changedNodes.length; i++)
		{
			assert changedNodes[i] != null;
			Object treeObj = changedNodes[i].getLastPathComponent();

			if (evt.isAddedPath(i))
			{
				newSelection.add(treeObj);
				modified = true;
			}
		}

		// No task is queued when nothing changed, so no empty undo entry is recorded.
		if (modified)
		{
			d_pyMod.getTaskManager().exec(() -> {
				try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = d_pyMod.undoStack()
						.begin(Intl.intl("Select Objects"))) {
					SelectTask.select(undo, d_pyMod, newSelection);
				}
			}, 1);
		}

		d_pyMod.resumeUpdates();

		unlock();
	}

	/**
	 * Checks the model selection, not the tree selection; an object without a parent always gives
	 * false.
	 */
	private boolean objectsParentIsSelected(IPyroObject obj)
	{
		IPyroObject parent = obj.getParent();
		if (parent == null) {
			return false;
		}
		return d_pyMod.getSelectionModel().isSelected(parent);
	}
}
