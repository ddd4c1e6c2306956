/*
 * Write-protects a model with a password and checks that edits are ignored. The model is saved to
 * a .psm file, reset, and opened again, after which it is still protected. A wrong password is
 * refused, while the right one lifts the protection so edits apply again.
 */
package eltabex.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.OpenModel;
import eltabex.PyroMod;
import eltabex.ResetModelTask;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.WriteProtect;
import eltabex.mv.ModelView;

/** File > Write Protect: edits are refused until unprotected with the password; saving keeps it. */
class WriteProtectTest {
    @TempDir
    Path tmp;

    private static int meshes(PyroMod md) {
        // The mesh count is the measure of whether an add went through.
        return md.getGridManager().flatten().size();
    }

    @Test
    void protectedModelRefusesEditsUntilUnprotected() throws Exception {
        PyroMod md = TestSupport.newModel();
        // A confirmation that differs from the password gives a non-null result and leaves the
        // model unprotected.
        assertNotNull(WriteProtect.protect(md, "a".toCharArray(), "b".toCharArray()));
        assertFalse(md.isWriteProtected());
        assertNull(WriteProtect.protect(md, "secret".toCharArray(), "secret".toCharArray()));
        // The add runs while the model is protected, so the mesh count stays at 0.
        TestSupport.edit(md, "Add Mesh", undo -> AddTask.add(undo, md.getGridManager(), new Grid("MESH")));
        assertEquals(0, meshes(md));

        // Saved and opened again, the model is still protected by the same password.
        File psm = TestSupport.savePsm(md, tmp.toFile(), "protected.psm");
        // The reset clears the protection, so the protection seen after opening must come from the
        // file.
        TestSupport.onEdt(() -> md.getTaskManager().exec(new ResetModelTask(md), 6));
        assertFalse(md.isWriteProtected());
        int[] result = {-1};
        // Any open error fails the test; the backup and unsupported-version prompts are answered
        // no.
        TestSupport.onEdt(() -> result[0] = OpenModel.openModel(md, psm, false, new OpenModel.Callbacks() {
            public void setSnapToSpacing(double s) { }
            public void setError(Throwable t) { throw new AssertionError(t); }
            public void setActiveSnapper(int s) { }
            public void setModelViewFilters(ModelView.ModelViewFilterProps p) { }
            public boolean doBackup() { return false; }
            public boolean confirmOpenUnsupported(int v) { return false; }
        }));
        assertEquals(OpenModel.SUCCEEDED, result[0]);
        assertTrue(md.isWriteProtected());

        // A wrong password gives a non-null result, and the model stays protected.
        assertNotNull(WriteProtect.unprotect(md, "wrong".toCharArray()));
        assertTrue(md.isWriteProtected());
        assertNull(WriteProtect.unprotect(md, "secret".toCharArray()));
        TestSupport.edit(md, "Add Mesh", undo -> AddTask.add(undo, md.getGridManager(), new Grid("MESH")));
        assertEquals(1, meshes(md));
    }
}
