package eltabex.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JPopupMenu;

import eltabex.PyroMod;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Turns mouse hits into selection changes, popups and edits; every change goes through the
 * mediator's task manager as one undoable "Select Objects" step.
 */
public class MouseSelectionLogic {
	private final PyroMod d_mediator;
	private final Component d_parentComp;

	public MouseSelectionLogic(PyroMod mediator, Component parentComp) {
		d_mediator = mediator;
		d_parentComp = parentComp;
	}

	public void handleSelectionSingle(MouseEvent event, Collection<Integer> pressedKeys, Object... hitObjects) {
		handleSelectionSingle(event, pressedKeys, Arrays.asList(hitObjects));
	}

	/**
	 * Handle single-click selection using a mouse click, and trigger popup and
	 * editing if appropriate.
	 * @param event the click event
	 * @param objs the objects to choose from
	 */
	public void handleSelectionSingle(MouseEvent event, Collection<Integer> pressedKeys, Collection<?> objs) {
		Object selGeomObj = null;
		// Only IPyroObject hits are kept, and only the first survivor is used, so the order of
		// objs decides which object a single click picks.
		objs = theUtil.filter(objs, s_selectFilter);
		if(!objs.isEmpty())
			selGeomObj = objs.iterator().next();

		if(event.getButton() == MouseEvent.BUTTON1)
		{
			// An empty list is passed when nothing selectable was hit, so a plain click on empty
			// space clears the selection, while a Ctrl-click leaves it unchanged.
			handleSelectionClick(event, pressedKeys, selGeomObj == null ? Collections.emptyList() : Arrays.asList(selGeomObj));

			// if 2x click, edit that obj
			if(event.getClickCount() == 2)
			{
				// Schedule the edit to run once the current mouse event has
				// been processed.
				EventQueue.invokeLater(new Runnable() { public void run() {
					Actions.doEditSelectedNode();
				}});
			}
		}
		else if(event.isPopupTrigger())
		{
			// Right-clicking an already selected object keeps the current multi-selection so the
			// popup acts on all of it; otherwise the hit becomes the selection first.
			if(selGeomObj == null || !d_mediator.getSelectionModel().isSelected(selGeomObj))
				handleSelectionClick(event, pressedKeys, Arrays.asList(selGeomObj));
			
			// The popup is built from the model's selection, not from the hit list, so it reflects
			// the click handled just above.
			Set selSet = d_mediator.getSelectionModel().getSelection();
			showPopup(event, selSet);
		}
	}

	public void handleSelectionMultiple(MouseEvent event, Collection<Integer> pressedKeys, Object... hitObjects) {
		handleSelectionMultiple(event, pressedKeys, Arrays.asList(hitObjects));
	}

	/**
	 * Handle multi-select (drag region) selection and trigger popup if
	 * appropriate.
	 * @param event the mouse event that ended the selection
	 * @param objs the objects to choose from
	 */
	public void handleSelectionMultiple(MouseEvent event, Collection<Integer> pressedKeys, Collection<?> objs) {
		objs = theUtil.filter(objs, s_selectFilter);
		handleSelectionClick(event, pressedKeys, objs);

		// A drag region shows the popup only when it ends with the meta modifier down, and then
		// for the filtered hits rather than the model's selection.
		if(event.isMetaDown())
		{
			showPopup(event, objs);
		}
	}

	private void showPopup(MouseEvent event, Collection<?> objs)
	{
		JPopupMenu menu = Actions.getContextMenu(objs);
		if(menu != null)
			menu.show(event.getComponent(), event.getX(), event.getY());
	}

	private void handleSelectionClick(MouseEvent click, Collection<Integer> pressedKeys, Collection<?> hitObjects)
	{
		EltaBexSelectionModel selection = d_mediator.getSelectionModel();
		
		Set<Object> objsToSelect = new LinkedIdentityHashSet<>();
		Set<Object> objsToDeselect = new LinkedIdentityHashSet<>();
		
		for(Object obj : hitObjects)
		{
			// Alt retargets the click to the parent, so a group can be picked by clicking one of
			// its members.
			if(click.isAltDown() && obj instanceof IPyroObject)
			{
				obj = ((IPyroObject) obj).getParent();
				assert obj != null && !(obj instanceof PyroMod);
			}
			
			// Without Ctrl every hit is selected; with Ctrl a hit toggles, so an already selected
			// object lands in the deselect set.
			boolean select = !click.isControlDown() || !selection.isSelected(obj);
		
			if(select && obj != null)
				objsToSelect.add(obj);
			else if(obj != null)
				objsToDeselect.add(obj);
		}
		
		// if a deselected object has selected ancestors, those ancestors are
		// deselected as well, and their other children are selected instead.
		Set<IPyroObject> selParents = new LinkedIdentityHashSet<>();
		// Deselecting a child whose ancestors are selected removes the whole selected ancestor
		// chain, e.g. deselecting C under selected B under selected A adds both B and A.
		for(IPyroObject obj : theUtil.filter(objsToDeselect, IPyroObject.class))
		{
			IPyroObject ancestor = obj.getParent();
			while(ancestor != null && selection.isSelected(ancestor))
			{
				selParents.add(ancestor);
				ancestor = ancestor.getParent();
			}
		}
		objsToDeselect.addAll(selParents);
		
		// now for any selParents, go ahead and select all of their children,
		// unless the child is already slated for deselection.
		for(IPyroObject obj : selParents)
		{
			// A parent's members not slated for deselection are selected in its place, so
			// Ctrl-clicking one child of a selected group leaves its siblings selected.
			for(IPyroObject child : obj.getMembers())
			{
				if(!objsToDeselect.contains(child))
					objsToSelect.add(child);
			}
		}
		
		// The new selection is built on a copy so the model itself changes only inside the undo
		// session.
		LinkedIdentityHashSet<Object> newSelection = new LinkedIdentityHashSet<>(selection.getSelection());
		boolean modified = false;
		
		// Without Ctrl the click replaces the selection, so the old contents are cleared before
		// the removals and additions.
		if(!click.isControlDown() && !newSelection.isEmpty()) {
			newSelection.clear();
			modified = true;
		}
		
		modified |= newSelection.removeAll(objsToDeselect);
		modified |= newSelection.addAll(objsToSelect);
		
		// No task or undo entry is created when the click leaves the selection unchanged.
		if(modified) {
			d_mediator.getTaskManager().exec(() -> {
				try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = d_mediator.undoStack().begin("Select Objects")) {
					SelectTask.select(undo, d_mediator, newSelection);
				}
			}, 1);
		}
	}

	/**
	 * Shared filter used by both single and region selection; only IPyroObject instances can be
	 * selected.
	 */
	private static final Predicate<Object> s_selectFilter = new Predicate<Object>() {
		@Override
		public boolean test(Object o) { return isSelectable(o); }
	};

	private static boolean isSelectable(Object o)
	{
		return o instanceof IPyroObject;
	}

}
