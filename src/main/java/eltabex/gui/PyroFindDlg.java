/*
 * The Find dialog for the model: it matches a query against the names and tags of selectable named
 * objects and selects the results through undoable tasks. Two check boxes chosen by the user
 * decide which strings each object offers to the search. find builds the candidate list and a
 * per-object string function and hands both to the inherited performSearch; selectNext and
 * selectAll turn the inherited iterator or result set into a selection inside an undo session.
 */
package eltabex.gui;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.dialogs.AFindDlg;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;

public class PyroFindDlg
extends AFindDlg<INamed, PyroMod>
{
	private static final long serialVersionUID = 2717303226830472259L;
	
	private guiCheckBox d_objectNames;
	private guiCheckBox d_objectTags;

	public PyroFindDlg(Window owner, PyroMod domain)
	{
		super(owner, domain);
	}
	
	@Override
	public void perform(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action)
	{
		run(findFld, message, action);
	}

	/**
	 * Creates each box once, both checked by default, and returns the same instances on later
	 * calls; find reads them, so they must exist before any search runs.
	 */
	@Override
	protected Collection<JComponent> getSubclassComponents()
	{
		if(d_objectNames == null) {
			d_objectNames = new guiCheckBox(Intl.intl("Object Names"));
			d_objectNames.setToolTipText(Intl.intl("Includes the names of objects in the search."));
			d_objectNames.setSelected(true);
		}
		
		if(d_objectTags == null) {
			d_objectTags = new guiCheckBox(Intl.intl("Object Tags"));
			d_objectTags.setToolTipText(Intl.intl("Includes an object's tags in the search."));
			d_objectTags.setSelected(true);
		}
		
		return List.of(d_objectNames, d_objectTags);
	}

	@Override
	protected Collection<INamed> find(String query)
	{
		// A query of only whitespace matches nothing, and no search is done.
		if(query.trim().isEmpty())
			return Collections.emptySet();
		
		Collection<INamed> objects = getDomain().getSelectableMembers().stream()
				.filter(obj -> obj instanceof INamed)
				.map(obj -> (INamed) obj)
				.collect(Collectors.toList());
		
		// The four branches cover every check box combination: names plus tags, names only, tags
		// only, or no strings at all. Tags contribute only for ITaggable objects. For an object
		// named "Wall" with tags "Fire" and "A", both boxes checked yield "Wall", "Fire", "A".
		Function<INamed, Stream<String>> getSearchStrings;
		
		if(d_objectNames.isSelected() && d_objectTags.isSelected()) {
			getSearchStrings = o -> {
				Stream<String> strings = Stream.of(o.getName());
				if(o instanceof ITaggable taggable)
					strings = Stream.concat(strings, taggable.getTags().stream().map(NamedPyroObject::getName));
				return strings;
			};
			
		} else if(d_objectNames.isSelected()) {
			getSearchStrings = o -> Stream.of(o.getName());
			
		} else if(d_objectTags.isSelected()) {
			getSearchStrings = o -> {
				if(o instanceof ITaggable taggable)
					return taggable.getTags().stream().map(NamedPyroObject::getName);
				return Stream.empty();
			};
			
		} else {
			getSearchStrings = o -> Stream.empty();
		}
		
		return performSearch(query, objects, getSearchStrings);
	}
	
	@Override
	protected void selectNext()
	{
		// The emptiness check runs now, but next() is called only when the task runs, inside the
		// undo session.
		if(!getIterator().hasNext())
			return;
		
		Task task = () -> {
			try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = getDomain().undoStack().begin("Find Next")) {
				SelectTask.select(undo, getDomain(), (Object) getIterator().next());
			}
		};
		
		getDomain().getTaskManager().exec(task, 4);
	}

	@Override
	protected void selectAll()
	{
		Task task = () -> {
			try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = getDomain().undoStack().begin(Intl.intl("Find All"))) {
				SelectTask.select(undo, getDomain(), getSelection());
			}
		};
		
		getDomain().getTaskManager().exec(task, 4);
	}

}
