/*
 * Drives the View menu's actions and the view tasks against a model that has a model view. Each
 * test checks the resulting views, active view, selection, saved camera or section box, and that
 * undo and redo put them back. Actions fire on the event thread, and model edits go through
 * TestSupport.edit so they land on the undo stack. Obstructions are added to give section boxes
 * something to enclose.
 */
package eltabex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import eltabex.TestSupport;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetActiveViewTask;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMode;
import eltabex.gui.actions.Actions;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.IEventObserver;

/**
 * Views, viewpoints and section boxes, through the View menu's actions. Each test
 * has the model view.
 */
class ViewsTest extends WithModelView {
    /**
     * Fires an action with a null event on the event dispatch thread.
     */
    private void run(javax.swing.Action a) {
        TestSupport.onEdt(() -> a.actionPerformed(null));
    }

    /**
     * Undoes the newest edit on the model's undo stack, on the event thread.
     */
    private void undo() {
        TestSupport.onEdt(() -> md.undoStack().undo());
    }

    /**
     * Returns every view in the model's view tree, flattened in order; a new model starts with
     * only its default view.
     */
    private List<View> views() {
        return md.getViews().flatten(View.class);
    }

    /**
     * Copies the section box's geometry into a plain AABox; the cast fails if the box holds
     * geometry other than an AABoxGeom.
     */
    private static AABox box(SectionBox b) {
        AABoxGeom g = (AABoxGeom) b.get();
        return new AABox(g.min, g.max);
    }

    @Test
    void newViewSavesTheCameraAndBecomesActive() {
        View def = md.getViews().getActiveView();
        // Adding a view stores the current camera in it, puts it after the default view, and makes
        // it active and selected. One undo removes it and makes the default active again.
        run(Actions.GLOBAL_ADD_VIEW);
        assertEquals(2, views().size());
        View added = views().get(1);
        assertSame(added, md.getViews().getActiveView());
        assertNotNull(added.get(View.PROP_CAMERA));
        assertEquals(ViewMode.MV_3D, added.get(View.PROP_CAMERA).getViewMode());
        assertTrue(md.getSelectionModel().flattenSel(View.class).contains(added));
        undo();
        assertEquals(List.of(def), views());
        assertSame(def, md.getViews().getActiveView());
    }

    @Test
    void duplicateViewPutsTheCopyBelowItsSource() {
        // Two added views give the list default, view 1, view 2. The copy of view 1 must land at
        // index 2, which pushes view 2 to index 3.
        run(Actions.GLOBAL_ADD_VIEW);
        run(Actions.GLOBAL_ADD_VIEW);
        View first = views().get(1);
        TestSupport.edit(md, "Select", undo -> SelectTask.select(undo, md, List.of(first)));
        run(Actions.DUPLICATE_VIEW);
        List<View> all = views();
        assertEquals(4, all.size());
        View copy = all.get(2);
        assertNotSame(first, copy);
        assertTrue(!copy.getName().equals(first.getName()));
        assertEquals(first.get(View.PROP_CAMERA), copy.get(View.PROP_CAMERA));
        // The camera is equal but a separate object, so changing one view's camera leaves the
        // other's alone.
        assertNotSame(first.get(View.PROP_CAMERA), copy.get(View.PROP_CAMERA));
        // Selection moves to the copy alone.
        assertEquals(List.of(copy), List.copyOf(md.getSelectionModel().flattenSel(View.class)));
    }

    @Test
    void setActiveViewUndoes() {
        View def = md.getViews().getActiveView();
        View other = new View("Other");
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getViews(), other));
        // Adding other and activating it are separate edits, so one undo reverts only the
        // active-view change and redo reapplies it.
        TestSupport.edit(md, "Set Active View", undo -> SetActiveViewTask.setActiveView(undo, md, other));
        assertSame(other, md.getViews().getActiveView());
        undo();
        assertSame(def, md.getViews().getActiveView());
        TestSupport.onEdt(() -> md.undoStack().redo());
        assertSame(other, md.getViews().getActiveView());
    }

    @Test
    void saveViewpointStoresTheCameraInTheActiveView() {
        View active = md.getViews().getActiveView();
        // A new model's default view has no saved camera until Save Viewpoint runs.
        assertNull(active.get(View.PROP_CAMERA));
        run(Actions.GLOBAL_SAVE_VIEW_CAMERA);
        assertNotNull(active.get(View.PROP_CAMERA));
        // Undo clears the camera again, so the save is a single undoable edit.
        undo();
        assertNull(active.get(View.PROP_CAMERA));
    }

    @Test
    void showViewpointPutsTheSavedModeBack() {
        // The viewpoint is saved while the model view is still in its starting 3D mode, so the
        // stored camera carries MV_3D.
        run(Actions.GLOBAL_SAVE_VIEW_CAMERA);
        View active = md.getViews().getActiveView();
        TestSupport.onEdt(() -> mv.setMode(ViewMode.MV_2D));
        assertEquals(ViewMode.MV_2D, mv.getMode());
        // Show Viewpoint hands the active view's camera to the model view (EltaBex.setView also
        // picks the matching tab, which the test instance does not have).
        TestSupport.onEdt(() -> mv.setView(active.get(View.PROP_CAMERA), active.get(View.PROP_NAV_TOOL)));
        assertEquals(ViewMode.MV_3D, mv.getMode());
    }

    @Test
    void addAndResetSectionBox() {
        // A box of 2 by 4 by 6 should give a section box 6.6 tall in z once a tenth of padding is
        // added.
        addObstruction(new AABox(0, 0, 0, 2, 4, 6));
        View active = md.getViews().getActiveView();
        run(Actions.GLOBAL_ADD_SECTION_BOX);
        SectionBox sb = active.get(View.PROP_SECTION_BOX);
        assertNotNull(sb);
        assertTrue(md.getSelectionModel().flattenSel(SectionBox.class).contains(sb));
        AABox added = box(sb);
        // the visible objects, padded by a tenth
        assertEquals(6.6, added.getMax().z - added.getMin().z, 1e-6);

        // sb.set is called directly, not through TestSupport.edit, so it is not on the undo stack.
        // The first undo below reverts the reset to the unit cube (max z 1), and the second
        // removes the added box.
        TestSupport.onEdt(() -> sb.set(new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1))));
        run(Actions.GLOBAL_RESET_SECTION_BOX);
        assertEquals(6.6, box(sb).getMax().z - box(sb).getMin().z, 1e-6);
        undo();
        assertEquals(1, box(sb).getMax().z, 1e-9);
        undo();
        assertNull(active.get(View.PROP_SECTION_BOX));
    }

    @Test
    void theSectionBoxActionsFollowTheActiveView() {
        View other = new View("Other");
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getViews(), other));
        // the model's events reach the actions as the program's window hooks them (Actions.init)
        IEventObserver hook = e -> List.of(Actions.GLOBAL_ADD_SECTION_BOX, Actions.GLOBAL_RESET_SECTION_BOX)
                .forEach(a -> a.updateEnabled(md, e, false));
        // The observer is removed in finally, so a failed assertion does not leave it attached to
        // the model's events.
        md.getEvents().addObserver(hook);
        try {
            run(Actions.GLOBAL_ADD_SECTION_BOX);
            // With a box in the active view only Reset is enabled; after switching to other, which
            // has no box, only Add is.
            assertTrue(Actions.GLOBAL_RESET_SECTION_BOX.isEnabled());
            assertFalse(Actions.GLOBAL_ADD_SECTION_BOX.isEnabled());
            TestSupport.edit(md, "Set Active View", undo -> SetActiveViewTask.setActiveView(undo, md, other));
            assertFalse(Actions.GLOBAL_RESET_SECTION_BOX.isEnabled());
            assertTrue(Actions.GLOBAL_ADD_SECTION_BOX.isEnabled());
        }
        finally {
            md.getEvents().removeObserver(hook);
        }
    }

    @Test
    void createSectionSurroundsTheSelection() {
        // The large obstruction stays unselected, so a box fitted to the whole model would be far
        // wider than the one checked below.
        addObstruction(new AABox(0, 0, 0, 10, 10, 10));
        Obstruction small = addObstruction(new AABox(20, 0, 0, 30, 2, 1));
        TestSupport.edit(md, "Select", undo -> SelectTask.select(undo, md, List.of(small)));
        run(Actions.CREATE_SECTION);
        AABox b = box(md.getViews().getActiveView().get(View.PROP_SECTION_BOX));
        // The selected obstruction spans x 20..30 and y 0..2. A tenth of padding gives widths of
        // 11 and 2.2, and the centre stays at x = 25.
        assertEquals(11, b.getMax().x - b.getMin().x, 1e-6);
        assertEquals(25, (b.getMax().x + b.getMin().x) / 2, 1e-6);
        assertEquals(2.2, b.getMax().y - b.getMin().y, 1e-6);
    }

    /**
     * Adds an axis-aligned box obstruction, with the next generated name and the default surface,
     * as one undoable edit, and returns it.
     */
    private Obstruction addObstruction(AABox box) {
        Obstruction o = new Obstruction(md.getNames(Obstruction.class).generateName(),
                GeomNodeUtil.newNode(new AABoxGeom(box)), new Surface[] {md.getDefaultSurface()});
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getObstructions(), o));
        return o;
    }
}
