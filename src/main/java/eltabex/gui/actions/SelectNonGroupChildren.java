/*
 * Builds a selection from the objects under the selected groups and replaces the current selection
 * with it. The enabled state depends only on whether at least one Composite is selected, and the
 * action does nothing when there is no application or model. The children are collected when the
 * action fires. The selection itself changes inside an undo session on the model's task manager,
 * so it can be undone like an edit.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;

import thunderheadeng.gui.framework.UndoFramework;

/** Replaces a selection of groups by every non-group object inside them. */
public class SelectNonGroupChildren extends ComponentSensitiveAction
{
    private static final long serialVersionUID = 1L;

    public static final SelectNonGroupChildren s_uiHook = new SelectNonGroupChildren();

    private SelectNonGroupChildren() {
        super(Intl.intl("Select Objects in Group"));
        setEnabled(false);
    }

    /**
     * Returns null when the application does not exist yet or has no model; both callers check for
     * that.
     */
    private static PyroMod mod() {
        EltaBex app = EltaBex.getApp();
        return app == null ? null : app.getMediator();
    }

    @SuppressWarnings("rawtypes")
    private static List<Composite> selectedGroups(PyroMod mod) {
        // Copies the selection into an immutable list, so later changes to the selection model do
        // not affect a list already in use.
        return List.copyOf(mod.getSelectionModel().getSelected(Composite.class));
    }

    @Override
    public void updateEnabled() {
        PyroMod mod = mod();
        setEnabled(mod != null && !selectedGroups(mod).isEmpty());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        PyroMod mod = mod();
        if (mod == null)
            return;
        // Gathers the children on the calling thread, before the task runs, so they match the
        // selection at the moment of the click.
        List<IPyroObject> children = Hierarchy.flatten(selectedGroups(mod), IPyroObject.class);
        mod.getTaskManager().exec(() -> {
            // Try-with-resources closes the undo session even if the selection step throws.
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = mod.undoStack().begin(Intl.intl("Select Objects in Group"))) {
                SelectTask.select(undo, mod, children);
            }
        });
    }
}
