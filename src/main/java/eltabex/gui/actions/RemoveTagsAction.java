/*
 * Menu action that asks for tag names and removes the matching tags from every selected taggable
 * object in one undoable task. It is enabled only while the selection holds at least one taggable
 * object.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagRoot;
import eltabex.domain.tags.TagsUtil;

import thunderheadeng.gui.framework.UndoFramework;

/** Action to remove the tags entered by the user from all selected taggable objects. */
public class RemoveTagsAction extends ComponentSensitiveAction {
	private static final long serialVersionUID=1L;

	public RemoveTagsAction() {
		super(Intl.intl("Remove Tags..."));
		this.putValue(SHORT_DESCRIPTION, Intl.intl("Remove Tags"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		EltaBex app=EltaBex.getApp();
		PyroMod pyMod=app.getMediator();

		EditTagsAction.ReceiveTextInputDialog dlg=EditTagsAction.newRemoveTagsDialog(app.getActiveFrame());
		// Only button 1 applies the removal; closing the dialog any other way changes nothing.
		if( dlg.doModal() == 1 ) {
			Set<String> tagStrings=TagsUtil.splitStrings(dlg.getUserInput());
			TagRoot tagsRoot=pyMod.getTags();
			// The typed names are turned into tag objects of the model before the task runs.
			Set<Tag> removeTags=tagsRoot.getTagsForTagStrings(tagStrings);

			// The selection is captured here, so the task works on the objects selected when the
			// dialog closed.
			Collection<ITaggable> taggables=pyMod.getSelectionModel().flattenSel(ITaggable.class);
			pyMod.getTaskManager().exec(() -> {
				try( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo=pyMod.undoStack().begin(Intl.intl("Remove Tags")) ) {
					// Passing an empty add set means this call only removes tags.
					TagsUtil.taskAddRemoveTags(undo, taggables, Collections.emptySet(), removeTags);
				}
			});
		}
	}

	@Override
	public void updateEnabled() {
		PyroMod pyMod=EltaBex.getApp().getMediator();
		this.setEnabled( !pyMod.getSelectionModel().flattenSel(ITaggable.class).isEmpty() );
	}

}
