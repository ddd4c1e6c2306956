/*
 * Menu action that asks for tag text and attaches the resulting tags to every taggable object in
 * the current selection, as one undoable step. updateEnabled enables it only while the selection
 * flattens to at least one ITaggable, and actionPerformed reads that same flattened selection once
 * the dialog closes.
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
import eltabex.domain.tags.TagsUtil;

import thunderheadeng.gui.framework.UndoFramework;

public class AddTagsAction extends ComponentSensitiveAction
{
    private static final long serialVersionUID = 1L;

    /***************/
    /** Lifecycle **/
    /***************/

    public AddTagsAction() {
        super(Intl.intl("Add Tags..."));
        putValue(SHORT_DESCRIPTION, Intl.intl("Add Tags"));
    }

    /******************************/
    /** ComponentSensitiveAction **/
    /******************************/

    @Override
    public void actionPerformed(ActionEvent e) {
        EltaBex app = EltaBex.getApp();
        PyroMod pyMod = app.getMediator();
        EditTagsAction.ReceiveTextInputDialog dlg = EditTagsAction.newAddTagsDialog(app.getActiveFrame());
        // Only a dialog result of 1 goes on; any other result leaves the model untouched.
        if (dlg.doModal() == 1) {
            Set<String> tagStrings = TagsUtil.splitStrings(dlg.getUserInput());
            // The split tag strings and the selection are captured here, before the task runs, so
            // the task works on this snapshot.
            Collection<ITaggable> taggables = pyMod.getSelectionModel().flattenSel(ITaggable.class);
            pyMod.getTaskManager().exec(()->{
                try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("Add Tags"))) {
                    // The tag set is built from the model's tags and the typed strings inside the
                    // same undo session, then added to each taggable with an empty removal set, so
                    // one undo reverts both steps.
                    Set<Tag> addTags = TagsUtil.taskAddRequiredTags(undo, pyMod.getTags(), tagStrings);
                    TagsUtil.taskAddRemoveTags(undo, taggables, addTags, Collections.emptySet());
                }
            });
        }
    }

    @Override
    public void updateEnabled() {
        PyroMod pyMod = EltaBex.getApp().getMediator();
        setEnabled(!pyMod.getSelectionModel().flattenSel(ITaggable.class).isEmpty());
    }
}
