package eltabex;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.swing.SwingUtilities;

import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.mv.ModelView;

import thunderheadeng.gui.framework.UndoFramework;

/**
 * Shared set-up for the tests: the program's test instance (EltaBex.initSharedTestInstance, which
 * comes after the licence check) with a fresh model, and small helpers that run edits the way the
 * program does.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public interface Edit {
        void run(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo) throws Exception;
    }

    /**
     * The test instance's model, reset as File > New resets it. The test instance gets the SI unit
     * system, as the program's start sets it from the default preferences.
     */
    public static PyroMod newModel() {
        // Every test gets the same application and model. newModel resets that model rather than
        // making a new one.
        EltaBex.initSharedTestInstance();
        // The unit system is only set when none is set yet, so a unit system already chosen stays.
        if (EltaBex.getApp().getUnitSystem() == null)
            EltaBex.getApp().setUnitSystem(eltabex.unitsystem.SIUS.getInstance());
        PyroMod md = EltaBex.getApp().getMediator();
        onEdt(() -> md.getTaskManager().exec(new ResetModelTask(md), 6));
        return md;
    }

    /** Runs an edit as one undoable step through the model's task manager, on the event thread. */
    public static void edit(PyroMod md, String name, Edit edit) {
        onEdt(() -> md.getTaskManager().exec(() -> {
            // Closing the session ends the undoable step even when the edit throws. Checked
            // exceptions are wrapped so they can leave the Runnable.
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = md.undoStack().begin(name)) {
                edit.run(undo);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
    }

    public static void onEdt(Runnable r) {
        // invokeAndWait throws when called on the event thread, so there the runnable runs
        // directly.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        }
        catch (Exception e) {
            // Rethrows the exception from the event thread, such as an assertion failure, as the
            // cause instead of the InvocationTargetException wrapper.
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * Writes a .psm in the layout EltaBex.writeModel gives it: the model, then the view state
     * (sketch spacing, snapper, filters). The test instance has no model view, so its defaults
     * are written.
     */
    public static File savePsm(PyroMod md, File dir, String name) throws IOException {
        File f = new File(dir, name);
        try (ObjectOutputStream oos = new EltaBexObjectOutputStream(Files.newOutputStream(f.toPath()))) {
            // Order must match what OpenModel reads: model, spacing double, snapper int, filter
            // props.
            md.saveModel(oos);
            oos.writeDouble(1.0);
            oos.writeInt(1);
            oos.writeObject(new ModelView.ModelViewFilterProps(EnumSet.of(ModelView.Filter.OBSTRUCTIONS)));
        }
        return f;
    }
}
