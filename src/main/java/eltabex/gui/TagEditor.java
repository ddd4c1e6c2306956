/*
 * Edits the tags of one or more taggable objects through a single text field. initTags fills the
 * field with the shared tags as text, or a <mixed> label when the objects differ; taskUpdateTags
 * parses the field into names, resolves them against the model's tags within the given undo
 * session, and applies the result to the objects.
 */
package eltabex.gui;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagsUtil;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiTextField;

public class TagEditor {
    private static final String s_mixedLbl = Intl.intl("<mixed>");
    private final guiTextField d_editorField = new guiTextField("");
    
    public guiTextField getEditor() {
        return d_editorField;
    }

    public void initTags(ITaggable editObj) {
        initTags(Collections.singleton(editObj));
    }

    /**
     * An empty collection leaves the field empty. Each object's tag set is compared with the first
     * one's by Set equality, so order does not matter: {a,b} and {b,a} match, while {a,b} and {a}
     * give the mixed label.
     */
    public void initTags(Collection<ITaggable> editObjs) {
        Set<Tag> refTags;
        boolean isMixed;

        d_editorField.setValue("");
        if (editObjs.isEmpty()) {
            return;
        }
        
        refTags = editObjs.iterator().next().getTags();
        
        isMixed = false;
        for (ITaggable obj:editObjs) {
            Set<Tag> objTags;
            
            objTags = obj.getTags();
            if (!objTags.equals(refTags)) {
                isMixed = true;
                break;
            }
        }
        
        if (isMixed) {
            d_editorField.setText(s_mixedLbl);
        } else {
            d_editorField.setText(TagsUtil.renderTagsAsString(TagsUtil.tagsToStrings(refTags)));
        }
    }
    
    public void taskUpdateTags(PyroMod pyMod, UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            Collection<ITaggable> editObjs) {
        Set<String> tagsEntered;
        Set<Tag> assignTags;
        
        // The text is trimmed and split into names, which are passed with the model's tags to
        // TagsUtil.taskAddRequiredTags in the same undo session before editing the objects' tags.
        tagsEntered = TagsUtil.splitStrings(d_editorField.getText().trim());
        assignTags = TagsUtil.taskAddRequiredTags(undo, pyMod.getTags(), tagsEntered);
        TagsUtil.taskEditTagsDirect(undo, editObjs, assignTags);
    }

    public boolean isMixed() {
        // Surrounding spaces are ignored, so a field still holding the mixed label reports true.
        return d_editorField.getText().trim().equals(s_mixedLbl);
    }

    public void clear() {
        d_editorField.setText("");
    }
}
