/*
 * Drives the tag actions through their modal dialogs on a fresh model holding three obstructions
 * that share one surface. The test checks each object's tags and the model's tag list after add,
 * undo, redo, edit and remove. It ends with the show-tagged-objects action. Each action runs only
 * on the current selection, so the test selects again before every step.
 */
package eltabex.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagsUtil;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.UndoActions;

import thunderheadeng.gui.guiTextField;

/** Tags: add, edit, remove, show tagged objects. */
class TagsTest {
    /**
     * Builds the answer given to an action's dialog. It sets the text of the first guiTextField
     * found in the dialog, then presses OK.
     */
    private static Consumer<JDialog> type(String text) {
        return d -> {
            Modal.find(d, guiTextField.class).get(0).setText(text);
            Modal.press("OK").accept(d);
        };
    }

    private static Set<String> tags(Obstruction o) {
        return TagsUtil.tagsToStrings(o.getTags());
    }

    @Test
    void addEditRemoveAndShowTags() {
        PyroMod md = TestSupport.newModel();
        Surface s = Models.surface(md, "S", Color.RED);
        Obstruction a = Models.obst(md, "A", s), b = Models.obst(md, "B", s);
        Models.obst(md, "C", s);

        Models.select(md, a, b);
        // The expected set shows that the input is split at commas and semicolons, trimmed and
        // lower-cased, so "Hot" and "hot" become one tag.
        Modal.answering(() -> Actions.ADD_TAGS_ACTION.actionPerformed(null), type("Hot, level1;hot"));
        assertEquals(Set.of("hot", "level1"), tags(a));
        assertEquals(Set.of("hot", "level1"), tags(b));
        assertEquals(Set.of("hot", "level1"), TagsUtil.tagsToStrings(md.getTags().flatten(Tag.class)));
        // Undo takes the tags off the objects and also out of the model's tag list.
        TestSupport.onEdt(() -> UndoActions.UNDO_ACTION.actionPerformed(null));
        assertTrue(tags(a).isEmpty());
        assertTrue(md.getTags().flatten(Tag.class).isEmpty());
        TestSupport.onEdt(() -> UndoActions.REDO_ACTION.actionPerformed(null));
        assertEquals(Set.of("hot", "level1"), tags(a));

        Models.select(md, a);
        // Edit replaces a's whole tag set, so level1 goes and cold is added; b keeps its tags
        // because only a is selected.
        Modal.answering(() -> Actions.EDIT_TAGS_ACTION.actionPerformed(null), type("hot, cold"));
        assertEquals(Set.of("hot", "cold"), tags(a));
        assertEquals(Set.of("hot", "level1"), tags(b));

        Models.select(md, a, b);
        // Remove takes only "hot" off both objects, so each keeps its other tag.
        Modal.answering(() -> Actions.REMOVE_TAGS_ACTION.actionPerformed(null), type("hot"));
        assertEquals(Set.of("cold"), tags(a));
        assertEquals(Set.of("level1"), tags(b));

        Tag cold = md.getTags().getTagsForTagStrings(Set.of("cold")).iterator().next();
        Models.select(md, cold);
        Modal.answering(() -> Actions.SHOW_TAGGED_OBJECTS_ACTION.actionPerformed(null), Modal.press("OK"));
        // The selection is copied before any window is disposed below.
        List<IPyroObject> sel = List.copyOf(md.getSelectionModel().getSelected(IPyroObject.class));
        boolean listed = false;
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JDialog d && !d.isModal()) {
                listed = true;
                d.dispose();
            }
        // Either outcome passes: a non-modal list dialog was shown, or the selection became
        // exactly a, the only object tagged cold.
        assertTrue(listed || sel.equals(List.of(a)), sel.toString());
    }
}
