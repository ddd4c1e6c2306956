package eltabex;

import thunderheadeng.gui.framework.task.Task;

/** File > New: clears the model back to a new default model and forgets its undo history. */
public class ResetModelTask implements Task
{
    private final PyroMod d_mod;

    public ResetModelTask(PyroMod mod) {
        d_mod = mod;
    }

    @Override
    public void run() {
        d_mod.resetModel(true);
        // Entries of the old model must not be undone into the new one.
        d_mod.undoStack().getUndoStack().clear();
        // The redo stack is cleared as well, so no entry of the old model can come back.
        d_mod.undoStack().getRedoStack().clear();
        // Tells listeners that both stacks changed.
        d_mod.undoStack().fireChangeEvt();
    }
}
