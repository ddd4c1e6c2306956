/*
 * Exercises the Edit menu on small models from Models: undo and redo, including the Recent Undos
 * and Recent Redos menus, copy, cut and paste with name clashes, deleting a surface still in use,
 * Find and rename. Because each Models call is its own edit, every model change is one undo step
 * that the tests can count on. Dialogs are answered through Modal.answering, whose returned list
 * holds one text per dialog, beginning with its title. The dialog count is asserted so that an
 * extra or missing prompt fails the test.
 */
package eltabex.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.gui.PyroFindDlg;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.ContextRenameAction;
import eltabex.gui.actions.UndoActions;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.guiComboBox;

/** Edit menu: undo and redo, clipboard, delete, find, rename. */
class EditMenuTest {
    /**
     * Calls the shared static action on the event thread with a null event.
     */
    private static void run(javax.swing.Action a) {
        TestSupport.onEdt(() -> a.actionPerformed(null));
    }

    @Test
    void undoRedoAndTheRecentUndoList() {
        PyroMod md = TestSupport.newModel();
        Surface s = Models.surface(md, "Brick", Color.RED);
        Obstruction a = Models.obst(md, "A", s);
        Models.obst(md, "B", s);
        // Undo removes only the last step, the addition of B.
        run(UndoActions.UNDO_ACTION);
        assertEquals(List.of("A"), Models.names(Models.obsts(md)));
        run(UndoActions.REDO_ACTION);
        assertEquals(List.of("A", "B"), Models.names(Models.obsts(md)));

        // Recent Undos: the third entry undoes three steps at once (B, A and the surface)
        JMenu menu = new UndoActions.RecentUndosAction(md).getMenu();
        // The menu is never shown, so its listeners are told it was selected by hand before any
        // items are read; item 0 is the latest step.
        TestSupport.onEdt(() -> {
            for (MenuListener l : menu.getMenuListeners())
                l.menuSelected(new MenuEvent(menu));
            assertEquals("Add Obstruction", menu.getItem(0).getText());
            // Item 2 is the third most recent step, so clicking it undoes B, A and the surface
            // "Brick" together.
            menu.getItem(2).doClick();
        });
        assertTrue(Models.obsts(md).isEmpty());
        assertFalse(md.getSurfaceMgr().flatten().contains(s));
        JMenu redo = new UndoActions.RecentRedosAction(md).getMenu();
        TestSupport.onEdt(() -> {
            for (MenuListener l : redo.getMenuListeners())
                l.menuSelected(new MenuEvent(redo));
            // Clicking item 2 in the redo menu likewise replays all three steps.
            redo.getItem(2).doClick();
        });
        assertEquals(List.of("A", "B"), Models.names(Models.obsts(md)));
        // Redo brings back the same object a, not a copy.
        assertTrue(Models.obsts(md).get(0) == a);
    }

    @Test
    void copyPasteTwiceGivesNewNamesAndCutRemoves() {
        PyroMod md = TestSupport.newModel();
        Surface s = Models.surface(md, "Brick", Color.RED);
        Obstruction a = Models.obst(md, "Wall", s);
        Models.select(md, a);
        run(Actions.getCopyAction());
        // A paste whose names clash with nothing opens no dialog, so the list is empty; answering
        // Cancel only matters if a dialog does appear.
        assertTrue(Modal.answering(() -> Actions.getPasteAction().actionPerformed(null), Modal.press("Cancel")).isEmpty());
        List<Obstruction> all = Models.obsts(md);
        assertEquals(List.of("Wall", "Wall"), Models.names(all)); // obstructions may share names
        // The pasted obstruction reuses the existing "Brick", so the model still has one surface
        // of that name.
        assertEquals(1, md.getSurfaceMgr().flatten().stream().filter(x -> x.getName().equals("Brick")).count());

        // a surface copied, then changed in the model: each paste meets a name already taken
        Models.select(md, s);
        run(Actions.getCopyAction());
        // Changing the model's Brick after the copy makes the clipboard copy differ from it, so
        // the paste has to ask what to do with the name.
        TestSupport.edit(md, "Colour", undo -> s.setColor(Color.BLUE));
        // The first paste asks once and is answered Rename New; the second paste renames again,
        // leaving three distinct Brick names, the original plus two renamed surfaces.
        List<String> asked = Modal.answering(() -> Actions.getPasteAction().actionPerformed(null), Modal.press("Rename New"));
        Modal.answering(() -> Actions.getPasteAction().actionPerformed(null), Modal.press("Rename New"));
        List<String> bricks = md.getSurfaceMgr().flatten().stream().map(Surface::getName).filter(n -> n.startsWith("Brick")).toList();
        assertEquals(1, asked.size());
        assertEquals(3, bricks.size(), bricks.toString());
        assertEquals(3, bricks.stream().distinct().count(), bricks.toString());

        // all was read before the surface pastes, so index 1 is the obstruction pasted earlier.
        Obstruction pasted = all.get(1);
        Models.select(md, pasted);
        run(Actions.getCutAction());
        assertEquals(List.of(a), Models.obsts(md));
        // Keep Existing answers any clash; the pasted obstruction is a new object, not the one
        // that was cut.
        Modal.answering(() -> Actions.getPasteAction().actionPerformed(null), Modal.press("Keep Existing"));
        assertEquals(2, Models.obsts(md).size());
        assertNotSame(pasted, Models.obsts(md).get(1));
    }

    @Test
    void deletingAUsedSurfaceAsksForAReplacement() {
        PyroMod md = TestSupport.newModel();
        Surface brick = Models.surface(md, "Brick", Color.RED);
        Surface steel = Models.surface(md, "Steel", Color.GRAY);
        Obstruction wall = Models.obst(md, "Wall", brick);
        Models.select(md, brick);
        // The answer picks steel in the dialog's first combo box and presses OK; wall then uses
        // steel, and undo puts brick back on wall.
        List<String> dialogs = Modal.answering(() -> Actions.getDeleteAction().actionPerformed(null), d -> {
            @SuppressWarnings("unchecked")
            guiComboBox<Surface> combo = Modal.find(d, guiComboBox.class).get(0);
            combo.setSelectedItem(steel);
            Modal.press("OK").accept(d);
        });
        assertEquals(1, dialogs.size());
        assertFalse(md.getSurfaceMgr().flatten().contains(brick));
        assertTrue(wall.getSurfaces()[0] == steel);
        run(UndoActions.UNDO_ACTION);
        assertTrue(md.getSurfaceMgr().flatten().contains(brick));
        assertTrue(wall.getSurfaces()[0] == brick);

        // Cancel leaves everything as it was
        Models.select(md, brick);
        // Cancel in the replacement dialog leaves brick in the model.
        Modal.answering(() -> Actions.getDeleteAction().actionPerformed(null), Modal.press("Cancel"));
        assertTrue(md.getSurfaceMgr().flatten().contains(brick));
    }

    @Test
    void findSelectsTheMatchingObjects() {
        PyroMod md = TestSupport.newModel();
        Surface s = Models.surface(md, "Brick", Color.RED);
        Obstruction w1 = Models.obst(md, "Wall North", s);
        Obstruction w2 = Models.obst(md, "Wall South", s);
        Models.obst(md, "Door", s);
        // The dialog is created but never shown, so its components are reached directly with
        // Modal.find and Modal.press instead of through Modal.answering.
        TestSupport.onEdt(() -> {
            PyroFindDlg dlg = new PyroFindDlg(null, md);
            @SuppressWarnings("unchecked")
            guiComboBox<String> fld = Modal.find(dlg, guiComboBox.class).get(0);
            // Searching for lower-case "wall" selects "Wall North" and "Wall South" in that order
            // and leaves "Door" out.
            fld.setSelectedItem("wall");
            Modal.press("Find All").accept(dlg);
            dlg.dispose();
        });
        assertEquals(List.of(w1, w2), List.copyOf(md.getSelectionModel().getSelected(Obstruction.class)));
    }

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void renameRefusesATakenName() {
        PyroMod md = TestSupport.newModel();
        Surface a = Models.surface(md, "Brick", Color.RED);
        Models.surface(md, "Steel", Color.GRAY);
        Models.select(md, a);
        TestSupport.onEdt(() -> ContextRenameAction.s_uiHook.updateEnabled());
        assertTrue(ContextRenameAction.s_uiHook.isEnabled());
        // The same answer runs for every dialog: it types "Steel" only where there is a text field
        // and presses OK, so two dialogs appear and the second reports the name as already in use.
        List<String> shown = Modal.answering(() -> ContextRenameAction.s_uiHook.actionPerformed(null), d -> {
            List<JTextField> f = Modal.find(d, JTextField.class);
            if (!f.isEmpty())
                f.get(0).setText("Steel");
            Modal.press("OK").accept(d);
        });
        assertEquals("Brick", a.getName());
        assertEquals(2, shown.size());
        assertTrue(shown.get(1).contains("already in use"), shown.toString());

        TVEntryPoint ep = TVEntryPoints.ep(a);
        // Renaming through the entry point trims the spaces, so "  Clay " becomes "Clay", and undo
        // restores "Brick".
        TestSupport.onEdt(() -> ep.doSetName(md, a, "  Clay "));
        assertEquals("Clay", a.getName());
        run(UndoActions.UNDO_ACTION);
        assertEquals("Brick", a.getName());
    }
}
