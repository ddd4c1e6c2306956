/*
 * Checks two GUI flows against a live model view: Reset Section Box on a box that encloses nothing
 * refits it to the whole model, and Edit Scenarios refuses a rename that would duplicate a name.
 * Actions run on the event thread through TestSupport.onEdt. Each modal dialog goes to a callback,
 * which recognises it by its title or by its option pane and clicks its buttons.
 */
package eltabex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import eltabex.TestSupport;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.scenario.EditScenariosAction;
import eltabex.domain.scenario.Scenario;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.edit.Modal;
import eltabex.gui.actions.Actions;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

/**
 * View > Reset Section Box with the model view, and the names of
 * scenarios in Edit Scenarios.
 */
class SectionBoxScenarioTest extends WithModelView {
    /**
     * Fires a Swing action with a null event on the event dispatch thread.
     */
    private static void run(javax.swing.Action a) {
        TestSupport.onEdt(() -> a.actionPerformed(null));
    }

    @Test
    void resetSectionBoxTakesTheWholeModelWhenTheBoxHoldsNothing() {
        Obstruction o = new Obstruction("OBST", GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 2, 4, 6))),
                new Surface[] {md.getDefaultSurface()});
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getObstructions(), o));
        run(Actions.GLOBAL_ADD_SECTION_BOX);
        SectionBox sb = md.getViews().getActiveView().get(View.PROP_SECTION_BOX);
        // Moves the box to 20..21 on every axis, far from the obstruction, so it holds nothing
        // before the reset.
        TestSupport.onEdt(() -> sb.set(new AABoxGeom(new AABox(20, 20, 20, 21, 21, 21))));
        run(Actions.GLOBAL_RESET_SECTION_BOX);
        // The obstruction is 6 tall in z, so a tenth of padding makes 6 + 0.6 = 6.6. Its x span of
        // 0..2 keeps the centre at x = 1 whatever the padding.
        AABoxGeom g = (AABoxGeom) sb.get();
        // the obstruction, padded by a tenth
        assertEquals(6.6, g.max.z - g.min.z, 1e-6);
        assertEquals(1, (g.max.x + g.min.x) / 2, 1e-6);
        // Resetting also leaves clipping switched on in the model view's clip manager.
        assertTrue(mv.getClipManager().isClipping());
    }

    @Test
    void scenarioNamesStayUnique() {
        List<String> made = new ArrayList<>();
        List<String> errors = Collections.synchronizedList(new ArrayList<>());
        // Each modal dialog opened while the action runs is passed to the callback, which branches
        // on its title or on the option pane it holds.
        Modal.answering(() -> new EditScenariosAction().actionPerformed(null), d -> {
            // This may be null for a dialog without an option pane; only the branches after the
            // two titled ones use it.
            JOptionPane pane = Gui.find(d, JOptionPane.class, p -> true);
            if ("Edit Scenarios".equals(d.getTitle())) {
                // Each New... opens a New Scenario dialog, whose proposed name is recorded and
                // accepted, so two scenarios are made.
                Gui.click(d, "New...");
                Gui.click(d, "New...");
                // rename the second new scenario (selected) to the first one's name
                Gui.click(d, "Rename...");
                Gui.click(d, "Close");
            }
            else if ("New Scenario".equals(d.getTitle())) {
                // Records the proposed name, so made holds the two new names in the order they
                // were made.
                made.add(Gui.find(d, JTextField.class, f -> true).getText());
                Gui.click(d, "OK");
            }
            else if (pane != null && pane.getWantsInput() && errors.isEmpty()) {
                Gui.find(d, JTextField.class, f -> true).setText(made.get(0));
                Gui.click(d, "OK");
            }
            else if (pane != null && pane.getWantsInput()) {
                Gui.click(d, "Cancel");
            }
            else {
                // Anything else is taken as the error message box, and its text is kept for the
                // final check.
                errors.add(String.valueOf(pane.getMessage()));
                Gui.click(d, "OK");
            }
        });
        List<String> names = md.getScenarios().flatten().stream().map(Scenario::getName).toList();
        // The rename was refused, so the scenarios give three distinct names and still include
        // both made names.
        assertEquals(3, names.stream().distinct().count(), names.toString());
        assertTrue(names.containsAll(made), names.toString());
        // Exactly one error was shown, and its text quotes the clashing name.
        assertEquals(List.of("The name, " + made.get(0) + ", is already in use."), errors);
    }
}
