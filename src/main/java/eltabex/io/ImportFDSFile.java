package eltabex.io;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;

/** Replaces the model with one read from an FDS input file. */
public class ImportFDSFile implements Task {
    private final EltaBex d_app;
    private final PyroMod d_pyMod;
    private final String d_filename;
    private boolean d_success;

    public ImportFDSFile(EltaBex app, PyroMod pyMod, String filename) {
        d_app = app;
        d_pyMod = pyMod;
        d_filename = filename;
    }

    public boolean getSuccess() { return d_success; }

    @Override
    public void run() {
        // The undo session is closed on every path. Try-with-resources closes it before the catch
        // block runs.
        try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
                d_pyMod.undoStack().begin(Intl.intl("Import FDS File"))) {
            d_success = d_pyMod.readFDS6File(d_filename, false);
            if (d_success) {
                undo.insertEntry_breakChain();
                // the model now comes from an FDS file: it has no .psm name yet, so it counts as
                // modified; the read's filename change came before this and is given again
                d_app.setFilename(null, true);
                d_pyMod.getEvents().changed(d_pyMod, PyroMod.EVT_FILENAME_CHANGED);
                // Only a successful import is added to the recent FDS files.
                d_app.getFDSMRUMenu().usedFile(d_filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception counts as a failed import and is shown to the user.
            d_success = false;
            JOptionPane.showMessageDialog(d_app.getActiveFrame(),
                    String.format(Intl.intl("Could not import %s.\n%s"), d_filename, e.getLocalizedMessage()),
                    Intl.intl("File Error"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
