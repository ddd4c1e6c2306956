package eltabex.mesh;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.tasks.SelectTask;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderer;
import eltabex.unitsystem.SIUS;

/** Small steps the mesh and geometry tests share: export, select, undo. */
public final class ModelSteps {
    private ModelSteps() {
    }

    /** The test instance's model, with the SI unit system the dialogs show values in (as the preference gives it). */
    public static PyroMod newModel() {
        PyroMod md = TestSupport.newModel();
        // A unit system is set only when none is set, so one set earlier is kept.
        if (EltaBex.getApp().getUnitSystem() == null)
            EltaBex.getApp().setUnitSystem(SIUS.getInstance());
        return md;
    }

    /** The FDS input file as File > Export > FDS File writes it (without prompts), one line per record. */
    public static String exportFds(PyroMod md, Path dir, FDSRenderer.RENDER_ORIGIN origin) throws Exception {
        // Every export overwrites the same model.fds in the directory.
        File f = dir.resolve("model.fds").toFile();
        // The renderer runs on the EDT, where a checked exception cannot leave the Runnable. It is
        // carried out and rethrown on the test thread.
        Exception[] err = {null};
        TestSupport.onEdt(() -> {
            try {
                FDS.newRenderer(md, EltaBex.getApp().getFDSRenderProps(), origin).renderFile(f);
            } catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) throw err[0];
        // one line per record: continuation lines joined
        return Files.readString(f.toPath()).replaceAll(",\\R\\s+", ",");
    }

    public static String exportFds(PyroMod md, Path dir) throws Exception {
        return exportFds(md, dir, FDSRenderer.RENDER_ORIGIN.DEFAULT);
    }

    public static void select(PyroMod md, Collection<?> objs) {
        TestSupport.edit(md, "Select", undo -> SelectTask.select(undo, md, objs));
    }

    public static void undo(PyroMod md) {
        // Undo runs on the EDT, like the menu's undo.
        TestSupport.onEdt(() -> md.undoStack().undo());
    }
}
