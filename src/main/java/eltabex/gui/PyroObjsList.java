/*
 * A list view of model objects whose selection is kept in step with the model's selection model.
 * The constructor passes the superclass a callback built by getCallback, which supplies the
 * model's event bus, tells which events mean a selection or appearance change, reads and writes
 * selection, and renders cells and context menus. Selection changes made in the list go through
 * the task manager as an undoable SelectTask labelled with the given description.
 */
package eltabex.gui;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.AObjsList;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

/**
 * A list of any IPyroObject instance(s).
 */
public class PyroObjsList
extends AObjsList<IPyroObject>
{
	public PyroObjsList(PyroMod pyMod, String undoDesc, boolean linkSelection, Collection<? extends IPyroObject> objs) {
		super(getCallback(pyMod, undoDesc), linkSelection, false, objs);
	}
	
	/**
	 * Static because its result is needed as an argument to the super constructor, before any
	 * instance field exists.
	 */
	private static ICallback<IPyroObject> getCallback(final PyroMod d_pyro, final String undoDesc)
	{
		return new ICallback<IPyroObject>() {
			@Override
			public Collection<? extends IPyroObject> finalizeObjs(Collection<? extends IPyroObject> objs, boolean autoSort)
			{
				// objects are returned unsorted
				return objs;
			}
			@Override
			public Events getEvents()
			{
				return d_pyro.getEvents();
			}
			@Override
			public boolean isSelectionEvent(IEventRecord<?> events)
			{
				// A model change counts as a selection event as well, so the list also refreshes
				// when objects are added or removed.
				return events.containsChange(PyroMod.EVT_SEL) || events.containsChange(PyroMod.EVT_MODEL_CHANGED);
			}
			@Override
			public boolean isDecorationEvent(IEventRecord<?> events)
			{
				return events.containsChange(PyroMod.EVT_APPEARANCE);
			}
			@Override
			public boolean isSelected(IPyroObject obj)
			{
				return d_pyro.getSelectionModel().isSelected(obj);
			}
			// Ignores the list argument and replaces the whole model selection with the given
			// objects in one undo entry named by undoDesc.
			@Override
			public void setSelection(AObjsList<IPyroObject> dlg, Collection<? extends IPyroObject> objs)
			{
				d_pyro.getTaskManager().exec(() -> {
				try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = d_pyro.undoStack().begin(undoDesc)) {
					SelectTask.select(undo, d_pyro, objs);
				} });
			}
			@Override
			public void decorateCells(DefaultListCellRenderer r, JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				PyroGuiUtil.decorateCellRenderer(d_pyro, icons -> {
					r.setIcon(icons[0]);
					r.setIcon(icons[1]);
					list.repaint();
				}, value, r, isSelected, cellHasFocus);
				
				IPyroObject obj = (IPyroObject) value;
				// Runs after the shared decoration, so the object's name replaces any text that
				// decoration set.
				r.setText(Util.getName(obj));
			}
			@Override
			public JPopupMenu getContextMenu(MouseEvent e)
			{
				return Actions.getContextMenu(d_pyro.getSelectionModel().getSelection());
			}
		};
	}
	
}
