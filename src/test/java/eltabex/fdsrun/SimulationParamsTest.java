/*
 * Edits simulation parameters through SimulationPropertiesDlg's widgets and applies them with
 * SimulationTask inside one undoable edit. The first test then reads the exported input file to
 * check the HEAD, TIME and MISC records. Undo must give an export equal to the one made before the
 * edit, and redo brings the title back. The second test checks that validation refuses an end time
 * of 0 s.
 */
package eltabex.fdsrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.gui.SimulationPropertiesDlg;
import eltabex.gui.actions.UndoActions;
import eltabex.gui.tasks.SimulationTask;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

/** Analysis > Simulation Parameters. */
class SimulationParamsTest {
    @TempDir
    Path tmp;

    /**
     * Writes the model through the application and fails the test if the write reports failure.
     * Returns the file's text.
     */
    private static String export(PyroMod md, File f) throws Exception {
        TestSupport.onEdt(() -> assertTrue(EltaBex.getApp().writeFDSFile(f, true, FDSRenderer.RENDER_ORIGIN.DEFAULT)));
        return Files.readString(f.toPath());
    }

    private static String record(String text, String type) {
        // Finds the first &TYPE record up to its first '/', and collapses whitespace so the
        // contains checks ignore line breaks. \b stops a longer name that starts with TYPE from
        // matching. Returns an empty string when no record is found.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("&" + type + "\\b[^/]*/").matcher(text);
        return m.find() ? m.group().replaceAll("\\s+", " ") : "";
    }

    @SuppressWarnings("unchecked")
    @Test
    void editedParametersReachTheInputAndUndo() throws Exception {
        PyroMod md = TestSupport.newModel();
        String before = export(md, tmp.resolve("a.fds").toFile());
        SimulationPropertiesDlg[] dlg = { null };
        TestSupport.onEdt(() -> {
            dlg[0] = new SimulationPropertiesDlg(null, md);
            // Widgets are picked by layout order. The first text field is the title, value field 1
            // is the end time and value field 2 is the ambient temperature, as the checks on T_END
            // and TMPA below show.
            Ui.find(dlg[0].getContentPane(), guiTextField.class).get(0).setValue("Warehouse fire");
            List<ValueField<UnitDouble>> v = (List<ValueField<UnitDouble>>) (List<?>) Ui.find(dlg[0].getContentPane(), ValueField.class);
            v.get(1).setValue(new UnitDouble(42, SI.SECOND));
            v.get(2).setValue(new UnitDouble(30, SI.CELSIUS));
        });
        // The dialog must accept its values before the task reads them.
        assertTrue(dlg[0].validateData(false, false));
        TestSupport.edit(md, "Edit Simulation Parameters", undo -> SimulationTask.taskSetSimParams(undo, md, dlg[0]));

        String after = export(md, tmp.resolve("b.fds").toFile());
        assertTrue(record(after, "HEAD").contains("Warehouse fire"), after);
        // Values are written in E notation with six decimals, so 42 s becomes 4.200000E+01.
        assertTrue(record(after, "TIME").contains("T_END=4.200000E+01"), after);
        assertTrue(record(after, "MISC").contains("TMPA=3.000000E+01"), after);

        TestSupport.onEdt(() -> UndoActions.UNDO_ACTION.actionPerformed(null));
        assertFalse(md.getSimParams().getTitle().contains("Warehouse"));
        // Both exports go to a.fds, and mentions of that name are stripped, so only the records
        // from the parameters are compared.
        assertEquals(before.replace("a.fds", ""), export(md, tmp.resolve("a.fds").toFile()).replace("a.fds", ""));
        TestSupport.onEdt(() -> UndoActions.REDO_ACTION.actionPerformed(null));
        assertEquals("Warehouse fire", md.getSimParams().getTitle());
    }

    @Test
    void anEndTimeBeforeTheBeginIsRefused() {
        PyroMod md = TestSupport.newModel();
        SimulationPropertiesDlg[] dlg = { null };
        TestSupport.onEdt(() -> {
            dlg[0] = new SimulationPropertiesDlg(null, md);
            @SuppressWarnings("unchecked")
            ValueField<UnitDouble> end = Ui.find(dlg[0].getContentPane(), ValueField.class).get(1);
            // An end time of 0 s must make validateData return false.
            end.setValue(new UnitDouble(0, SI.SECOND));
        });
        assertFalse(dlg[0].validateData(false, false));
    }
}
