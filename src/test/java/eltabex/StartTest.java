/*
 * Tests the program's model life cycle on the shared test instance. TestSupport.newModel resets
 * the model each time, so every test starts empty, but all of them share one application object.
 * Resets go through ResetModelTask on the model's task manager on the event thread. Opening goes
 * through OpenModel.openModel with a Callbacks object that records or ignores the view state read
 * after the model. Where an error must fail the test, that object rethrows it as an
 * AssertionError. Files are written to a JUnit temporary directory.
 */
package eltabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.domain.Grid;
import eltabex.domain.tasks.AddTask;
import eltabex.mv.ModelView;

/** The program's start: the test instance, File > New, Save and Open. */
class StartTest {
    /**
     * A fresh directory for each test, removed by JUnit afterwards.
     */
    @TempDir
    Path tmp;

    @Test
    void testInstanceHasAnEmptyModel() {
        PyroMod md = TestSupport.newModel();
        assertNotNull(EltaBex.getApp());
        // A new model holds no meshes and no obstructions.
        assertTrue(md.getGridManager().flatten().isEmpty());
        assertTrue(md.getObstructions().flatten().isEmpty());
        // The model's default document parts are there: predefined species and surfaces.
        assertTrue(md.getExSpecList().flatten().size() > 0);
        assertTrue(md.getSurfaceMgr().flatten().size() > 0);
    }

    @Test
    void newResetsTheModelAndItsUndo() {
        PyroMod md = TestSupport.newModel();
        TestSupport.edit(md, "Add Mesh", undo -> AddTask.add(undo, md.getGridManager(), new Grid("MESH")));
        // Exactly one mesh after the edit, which is the state the reset must undo.
        assertEquals(1, md.getGridManager().flatten().size());
        TestSupport.onEdt(() -> md.getTaskManager().exec(new ResetModelTask(md), 6));
        assertTrue(md.getGridManager().flatten().isEmpty());
        // Besides emptying the meshes, the reset leaves no undo steps behind.
        assertTrue(md.undoStack().getUndoStack().isEmpty());
    }

    @Test
    void saveAndOpenGiveBackTheSameObjects() throws Exception {
        PyroMod md = TestSupport.newModel();
        TestSupport.edit(md, "Add Mesh", undo -> AddTask.add(undo, md.getGridManager(), new Grid("MESH-A")));
        Grid saved = md.getGridManager().flatten(Grid.class).get(0);
        // savePsm writes the model, then spacing 1.0, snapper 1 and an obstruction filter.
        File psm = TestSupport.savePsm(md, tmp.toFile(), "model.psm");

        // Reset before opening, so any mesh present afterwards must have come from the file.
        TestSupport.onEdt(() -> md.getTaskManager().exec(new ResetModelTask(md), 6));
        // Single-element arrays let the callbacks, run on the event thread, pass values back to
        // the test.
        double[] spacing = {0};
        int[] result = {-1};
        TestSupport.onEdt(() -> result[0] = OpenModel.openModel(md, psm, false, new OpenModel.Callbacks() {
            public void setSnapToSpacing(double s) { spacing[0] = s; }
            public void setError(Throwable t) { throw new AssertionError(t); }
            public void setActiveSnapper(int s) { }
            public void setModelViewFilters(ModelView.ModelViewFilterProps p) { }
            public boolean doBackup() { return false; }
            public boolean confirmOpenUnsupported(int v) { return false; }
        }));

        assertEquals(OpenModel.SUCCEEDED, result[0]);
        // 1.0 is the snap spacing savePsm wrote right after the model.
        assertEquals(1.0, spacing[0]);
        List<Grid> grids = md.getGridManager().flatten(Grid.class);
        assertEquals(1, grids.size());
        // A different object that is still equal to the saved one: it was read back from the file,
        // not kept in memory.
        assertNotSame(saved, grids.get(0));
        assertEquals(saved, grids.get(0));
        // The loaded mesh is attached to the model it was opened into.
        assertEquals(md, grids.get(0).getDomain());
    }

    @Test
    void autosaveWritesTheModelToItsBackupFile() throws Exception {
        PyroMod md = TestSupport.newModel();
        TestSupport.edit(md, "Add Mesh", undo -> AddTask.add(undo, md.getGridManager(), new Grid("MESH-B")));
        // The test instance has no model view; autosave writes the view state with the model.
        java.lang.reflect.Field view = EltaBex.class.getDeclaredField("d_3dView");
        // d_3dView is private, so it is set through reflection.
        view.setAccessible(true);
        ModelView[] mv = {null};
        TestSupport.onEdt(() -> mv[0] = new ModelView(md, new EltaBexColors()));
        view.set(EltaBex.getApp(), mv[0]);
        thunderheadeng.gui.ModelBackup backup = EltaBex.getApp().getBackup();
        // The name the backup is kept under; getBackupFile maps it to the file the autosave
        // actually writes.
        String fn = tmp.resolve("autosaved.psm").toString();
        try {
            TestSupport.onEdt(() -> {
                backup.setFilename(fn);
                // A one-second period lets the polling loop below see the file within its time
                // limit.
                backup.setAutosavePeriod(new thunderheadeng.units.UnitDouble(1, org.jscience.physics.units.SI.SECOND));
                backup.setAutosaveEnabled(true);
                backup.setModified(true);
            });
            File written = null;
            // Polls up to 100 times at 100 ms, about 10 s, until getBackupFile returns a file.
            for (int i = 0; i < 100 && written == null; i++) {
                Thread.sleep(100);
                written = backup.getBackupFile(fn);
            }
            assertNotNull(written, "no autosave file");
            // Reset, then open the autosaved file. The mesh name MESH-B proves the model came from
            // that file.
            TestSupport.onEdt(() -> md.getTaskManager().exec(new ResetModelTask(md), 6));
            File f = written;
            int[] result = {-1};
            TestSupport.onEdt(() -> result[0] = OpenModel.openModel(md, f, false, new OpenModel.Callbacks() {
                public void setSnapToSpacing(double s) { }
                public void setError(Throwable t) { throw new AssertionError(t); }
                public void setActiveSnapper(int s) { }
                public void setModelViewFilters(ModelView.ModelViewFilterProps p) { }
                public boolean doBackup() { return false; }
                public boolean confirmOpenUnsupported(int v) { return false; }
            }));
            assertEquals(OpenModel.SUCCEEDED, result[0]);
            assertEquals("MESH-B", md.getGridManager().flatten(Grid.class).get(0).getName());
            f.delete();
        }
        finally {
            // Autosave is switched off and the view removed in all cases, since the application
            // instance is shared with later tests.
            TestSupport.onEdt(() -> {
                backup.setAutosaveEnabled(false);
                backup.setModified(false);
            });
            view.set(EltaBex.getApp(), null);
            TestSupport.onEdt(mv[0]::dispose);
        }
    }

    @Test
    void aFileThatIsNoModelDoesNotOpen() throws Exception {
        PyroMod md = TestSupport.newModel();
        File bad = tmp.resolve("bad.psm").toFile();
        // Plain text, not a serialized model.
        java.nio.file.Files.writeString(bad.toPath(), "not a model");
        int[] result = {-1};
        TestSupport.onEdt(() -> result[0] = OpenModel.openModel(md, bad, false, new OpenModel.Callbacks() {
            public void setSnapToSpacing(double s) { }
            // Errors are swallowed here: the only check is that the result is not SUCCEEDED.
            public void setError(Throwable t) { }
            public void setActiveSnapper(int s) { }
            public void setModelViewFilters(ModelView.ModelViewFilterProps p) { }
            public boolean doBackup() { return false; }
            public boolean confirmOpenUnsupported(int v) { return false; }
        }));
        assertTrue(result[0] != OpenModel.SUCCEEDED);
    }
}
