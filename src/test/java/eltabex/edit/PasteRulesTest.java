/*
 * Checks what Actions.preparePasteObjects does when a pasted object's name is already used in the
 * model, for each answer a paste callback can give. The paste helper pastes a copy of an
 * obstruction together with a changed copy of its surface "Brick", runs the returned task in one
 * edit, and returns the callback so the test can see which model objects it was asked about. The
 * last test shows that an equal object is reused without asking, and that a cancelled answer makes
 * preparePasteObjects throw before the model changes.
 */
package eltabex.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.gui.actions.Actions;

/** What a paste does with an object whose name the model already uses (Actions.preparePasteObjects). */
class PasteRulesTest {
    /** Answers every clash the same way and counts the questions. */
    private static final class Answer extends Actions.APasteCallback {
        /**
         * A null answer stands for Cancel: getReplaceModelObject throws instead of returning it.
         */
        final Actions.PasteOverwrite how;
        /**
         * Records the model object for each clash in the order asked, so tests can check that only
         * "Brick" was asked about.
         */
        final List<IPyroObject> asked = new ArrayList<>();

        Answer(Actions.PasteOverwrite how) {
            this.how = how;
        }

        @Override
        public Actions.PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) {
            asked.add(modelObj);
            // The CancellationException leaves preparePasteObjects, as the last test expects.
            if (how == null)
                throw new CancellationException();
            return how;
        }
    }

    /** Pastes a copy of the obstruction that uses a changed copy of the surface "Brick". */
    private static Answer paste(PyroMod md, Obstruction wall, Actions.PasteOverwrite how) {
        Surface brick = wall.getSurfaces()[0];
        // The clone turned blue no longer equals the model's red Brick, so pasting it is a real
        // clash.
        Surface changed = brick.clone();
        changed.setColor(Color.BLUE);
        Obstruction copy = (Obstruction) wall.clone();
        copy.setSurfaces(new Surface[] { changed });
        Answer cb = new Answer(how);
        // Both the obstruction and its surface are pasted at index 0, and the returned task runs
        // inside a single edit.
        TestSupport.edit(md, "Paste", undo -> Actions.preparePasteObjects(md, List.of(copy, changed), "Paste", 0, cb).task().accept(undo));
        return cb;
    }

    private static List<Surface> bricks(PyroMod md) {
        return md.getSurfaceMgr().flatten().stream().filter(s -> s.getName().startsWith("Brick")).toList();
    }

    @Test
    void renameNewKeepsBothUnderDifferentNames() {
        PyroMod md = TestSupport.newModel();
        Surface brick = Models.surface(md, "Brick", Color.RED);
        Obstruction wall = Models.obst(md, "Wall", brick);
        Answer cb = paste(md, wall, Actions.PasteOverwrite.RENAME_NEW);
        // Only the surface clash is asked about; the pasted "Wall" is not, since obstructions may
        // share names.
        assertEquals(List.of(brick), cb.asked);
        List<Surface> all = bricks(md);
        assertEquals(2, all.size());
        assertNotEquals(all.get(0).getName(), all.get(1).getName());
        Obstruction pasted = Models.obsts(md).get(1);
        assertTrue(pasted.getSurfaces()[0] == all.get(1)); // the pasted obstruction uses the renamed surface
        assertEquals(Color.RED, brick.getColor());
    }

    @Test
    void keepExistingPointsThePasteAtTheModelsObject() {
        PyroMod md = TestSupport.newModel();
        Surface brick = Models.surface(md, "Brick", Color.RED);
        Obstruction wall = Models.obst(md, "Wall", brick);
        paste(md, wall, Actions.PasteOverwrite.KEEP_EXISTING);
        // Keep Existing adds no new Brick, and the pasted obstruction is pointed at the model's
        // red one.
        assertEquals(List.of(brick), bricks(md));
        assertTrue(Models.obsts(md).get(1).getSurfaces()[0] == brick);
        assertEquals(Color.RED, brick.getColor());
    }

    @Test
    void replaceExistingPutsThePastedObjectInItsPlace() {
        PyroMod md = TestSupport.newModel();
        Surface brick = Models.surface(md, "Brick", Color.RED);
        Obstruction wall = Models.obst(md, "Wall", brick);
        paste(md, wall, Actions.PasteOverwrite.REPLACE_EXISTING);
        List<Surface> all = bricks(md);
        // Replace Existing leaves one Brick, the blue pasted one, which takes the old one's place
        // and is used by the pasted obstruction.
        assertEquals(1, all.size());
        assertEquals(Color.BLUE, all.get(0).getColor());
        assertFalse(all.contains(brick));
        assertTrue(Models.obsts(md).get(1).getSurfaces()[0] == all.get(0));
    }

    @Test
    void anEqualObjectIsReusedWithoutAskingAndCancelPastesNothing() {
        PyroMod md = TestSupport.newModel();
        Surface brick = Models.surface(md, "Brick", Color.RED);
        Obstruction wall = Models.obst(md, "Wall", brick);
        // An unchanged clone equals the model's Brick, so it is reused without a question;
        // Answer(null) would throw if it were asked.
        Surface same = brick.clone();
        Obstruction copy = (Obstruction) wall.clone();
        copy.setSurfaces(new Surface[] { same });
        Answer cb = new Answer(null);
        TestSupport.edit(md, "Paste", undo -> Actions.preparePasteObjects(md, List.of(copy, same), "Paste", 0, cb).task().accept(undo));
        assertTrue(cb.asked.isEmpty());
        assertEquals(List.of(brick), bricks(md));
        assertTrue(Models.obsts(md).get(1).getSurfaces()[0] == brick);

        Surface changed = brick.clone();
        changed.setColor(Color.BLUE);
        // With a changed surface the cancelled answer makes preparePasteObjects itself throw, so
        // no task runs and the model keeps its one Brick.
        assertThrows(CancellationException.class, () -> Actions.preparePasteObjects(md, List.of(changed), "Paste", 0, new Answer(null)));
        assertEquals(List.of(brick), bricks(md));
    }
}
