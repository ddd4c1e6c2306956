package eltabex.gui.actions;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.Collection;
import java.util.function.Supplier;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;

import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiDialog;

/**
 * Base for checks run before an FDS action; subclasses supply the check, the prompt shown on
 * failure and the undo label used when failed objects are selected.
 */
public abstract class ARunFDSValidation
{
    protected final PyroMod d_pyroMod;
    protected final EltaBex d_app;

    protected ARunFDSValidation(EltaBex app, PyroMod mod) {
        d_pyroMod = mod;
        d_app = app;
    }

    /** runs validation returning {@code IPyroObject}s that have failed */
    public abstract Collection<IPyroObject> validateModel();

    /** returns user {@code Prompt} */
    public abstract Prompt getPrompt(Window owner, int buttons);

    public static class Prompt extends guiDialog {
        private static final long serialVersionUID = -170226266450598831L;

        public Prompt(Window owner, String instructions) {
            super(owner, Intl.intl("Warning"), 9);
            setResizable(true);
            MultiLineLabel instructLbl = new MultiLineLabel(instructions);
            instructLbl.setLineWrap(false);
            getDialogPane().add(instructLbl, BorderLayout.CENTER);
        }

        public void overrideButtonDesc(int button, String text) {
            getButton(button).setText(text);
        }
    }

    /** returns a {@code Supplier} containing the response to the prompt provided 
     * @param conflicts is {@code IPyroObject}s that have failed {@code validateModel}
     * @param button is the button the user pressed
    */
    public Supplier<Boolean> getResponse(int button, Collection<IPyroObject> conflicts) {
        // Only button 1 selects the failed objects and aborts; any other button, including a
        // closed dialog, lets the caller proceed.
        if (button == 1) {
            // User OKs -> select failed objects
            return ()->{
                Task tsk = ()->{
                    // The undo session is opened by getValidationDescription, so that text names
                    // the selection step in the undo history.
                    try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = d_pyroMod.undoStack().begin(getValidationDescription())) {
                        SelectTask.select(undo, d_pyroMod, conflicts);
                    }
                };
                // run the selection later on the event queue
                EventQueue.invokeLater(()->{ d_pyroMod.getTaskManager().exec(tsk); });
                // False tells the caller to stop, because the user is being shown the failed
                // objects instead.
                return false;
            };
        }
        else {
            // User cancels -> proceed
            return ()->true;
        }
    }

    public abstract String getValidationDescription();
}
