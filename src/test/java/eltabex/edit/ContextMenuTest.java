/*
 * Drives the tree's context-menu actions against a fresh model built with Models, then checks the
 * selection, group membership and unprocessed records after each action and again after undo.
 * Actions go through run, which calls them on the event thread with a null event. Dialogs they
 * open are answered through Modal.answering. Selections are read back with selection, so each
 * check sees the model's current selection.
 */
package eltabex.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.List;
import java.util.Set;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.InsertAdditionalRecordsAction;
import eltabex.gui.actions.SelectNonGroupChildren;
import eltabex.gui.actions.UndoActions;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

/** The tree's context menu: selections, sort, additional records, drag and drop. */
class ContextMenuTest {
    /**
     * Calls the shared static action on the event thread with a null event, which is enough for
     * actions that read only the model and its selection.
     */
    private static void run(javax.swing.Action a) {
        TestSupport.onEdt(() -> a.actionPerformed(null));
    }

    /**
     * Copies the selected objects into an immutable list; tests compare it as a List where order
     * matters and through Set.copyOf where it does not.
     */
    private static List<IPyroObject> selection(PyroMod md) {
        return List.copyOf(md.getSelectionModel().getSelected(IPyroObject.class));
    }

    @Test
    void selectionsFromTheContextMenu() {
        PyroMod md = TestSupport.newModel();
        Surface red = Models.surface(md, "Red", Color.RED);
        Surface blue = Models.surface(md, "Blue", Color.BLUE);
        Obstruction a = Models.obst(md, "A", red);
        Obstruction b = Models.obst(md, "B", blue);
        Obstruction c = Models.obst(md, "C", red);
        // The two walls use the constructor that takes "IfcWall" and BIMType.WALL, so the BIM-type
        // selection below has a classified pair; objects made by Models.obst carry no such type.
        Obstruction wall = new Obstruction("W", GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1))), new Surface[] { blue },
                "IfcWall", BIMType.WALL);
        Obstruction wall2 = new Obstruction("W2", GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1))), new Surface[] { red },
                "IfcWall", BIMType.WALL);
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getObstructions(), List.of(wall, wall2)));

        Models.select(md, red);
        // Red is used by a, c and wall2, so exactly those three are selected; the undo that
        // follows brings back the earlier selection [red], so a selection change is its own undo
        // step.
        run(Actions.SELECT_REFERENCING_OBJECTS_ACTION);
        assertEquals(Set.of(a, c, wall2), Set.copyOf(selection(md)));
        run(UndoActions.UNDO_ACTION);
        assertEquals(List.of(red), selection(md));

        // After this step a, c and wall2 are orange, b has green and orange, and wall is green.
        TestSupport.edit(md, "Colours", undo -> {
            for (Obstruction o : List.of(a, c, wall2))
                o.setColors(Color.ORANGE);
            b.setColors(Color.GREEN, Color.ORANGE);
            wall.setColors(Color.GREEN);
        });
        Models.select(md, a);
        // Selecting by a's colour (orange) also takes b, because one of b's colours matches;
        // selecting by wall's colour (green) then gives b and wall.
        run(Actions.SELECT_BY_COLOR_ACTION);
        assertEquals(Set.of(a, b, c, wall2), Set.copyOf(selection(md)));
        Models.select(md, wall);
        run(Actions.SELECT_BY_COLOR_ACTION);
        assertEquals(Set.of(b, wall), Set.copyOf(selection(md)));

        Models.select(md, wall);
        run(Actions.SELECT_BY_BIM_TYPE_ACTION);
        assertEquals(Set.of(wall, wall2), Set.copyOf(selection(md)));
        Models.select(md, b); // unclassified: no others
        run(Actions.SELECT_BY_BIM_TYPE_ACTION);
        assertEquals(List.of(b), selection(md));

        // Show Referencing Objects lists the users of the selection
        Models.select(md, blue);
        // Answering with Close still records the dialog's text, and exactly one dialog must
        // appear.
        List<String> shown = Modal.answering(() -> Actions.SHOW_REFERENCING_OBJECTS_ACTION.actionPerformed(null), Modal.press("Close"));
        assertEquals(1, shown.size());
    }

    @Test
    void groupChildrenSortAndDrop() {
        PyroMod md = TestSupport.newModel();
        Surface s = Models.surface(md, "S", Color.RED);
        ModelComposite g = new ModelComposite("Group");
        ModelComposite other = new ModelComposite("Other");
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getObstructions(), List.of(g, other)));
        Obstruction c = Models.obst(md, "C", s), a = Models.obst(md, "A", s), b = Models.obst(md, "B", s);
        // Moves c, a and b into g at index 0 in that order, so the sort below has something to
        // reorder.
        TestSupport.edit(md, "Move", undo -> eltabex.domain.tasks.ReorderObjectsTask.reorderObjects(undo, g, 0, List.of(c, a, b)));
        assertEquals(List.of(c, a, b), g.getMembers());

        Models.select(md, g);
        run(SelectNonGroupChildren.s_uiHook);
        assertEquals(List.of(c, a, b), selection(md));

        Models.select(md, g);
        // The enabled state is refreshed after the selection change, and the assertion reads that
        // refreshed state.
        TestSupport.onEdt(Actions.SORT_ACTION::updateEnabled);
        assertTrue(Actions.SORT_ACTION.isEnabled());
        // Sorting by name turns [C, A, B] into [A, B, C]; undo restores the old member order.
        run(Actions.SORT_ACTION);
        assertEquals(List.of(a, b, c), g.getMembers());
        run(UndoActions.UNDO_ACTION);
        assertEquals(List.of(c, a, b), g.getMembers());

        // drag b into the other group; a group cannot be dropped into itself; no drop across categories
        @SuppressWarnings({ "unchecked", "rawtypes" })
        TVEntryPoint<Object> ep = (TVEntryPoint) TVEntryPoints.ep(other);
        // b may move from g into other; g may not be dropped onto itself; the surface s may not be
        // dropped into a group.
        assertTrue(ep.canDrop(md, other, Set.of(b), g));
        assertFalse(ep.canDrop(md, g, Set.of(g), md.getObstructions()));
        assertFalse(ep.canDrop(md, other, Set.of(s), md.getSurfaceMgr()));
        // After b is dropped at index 0 of other it is no longer a member of g.
        TestSupport.edit(md, "Drop", undo -> ep.taskDrop(undo, md, other, 0, List.of(b)));
        assertEquals(List.of(b), other.getMembers());
        assertEquals(List.of(c, a), g.getMembers());
        run(UndoActions.UNDO_ACTION);
        assertEquals(List.of(c, a, b), g.getMembers());
    }

    @Test
    void insertAdditionalRecords() {
        PyroMod md = TestSupport.newModel();
        Models.select(md, md.getObstructions());
        // The answer writes the record into the dialog's first text area before pressing OK.
        Modal.answering(() -> InsertAdditionalRecordsAction.s_uiHook.actionPerformed(null), d -> {
            Modal.find(d, JTextArea.class).get(0).setText("&RADI RADIATIVE_FRACTION=0.3 /");
            Modal.press("OK").accept(d);
        });
        assertTrue(md.getUnprocessedRecords().contains("&RADI RADIATIVE_FRACTION=0.3 /"));
        run(UndoActions.UNDO_ACTION);
        // After undo the model holds no record that contains "&RADI".
        assertFalse(md.getUnprocessedRecords().contains("&RADI"));
    }
}
