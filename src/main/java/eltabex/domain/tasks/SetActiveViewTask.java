/*
 * Switches the active view undoably. Performing an Op sets its view and returns a new Op holding
 * the view it replaced, so that returned Op is the inverse.
 */
package eltabex.domain.tasks;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.View;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class SetActiveViewTask {
    public static void setActiveView(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            PyroMod domain, View newView) {
        // The change happens here. The entry stored is the inverse Op returned by perform.
        undo.insertEntry(new Op(domain, newView).perform());
    }

    private record Op(
            PyroMod domain,
            View newView) implements UndoFramework.UndoOp {

        @Override
        public UndoFramework.UndoOp perform() {
            View oldView = domain.getViews().getActiveView();
            domain.getViews().setActiveView(newView);
            // Running this returned Op puts the old view back and in turn yields an Op for the new
            // view, which gives redo.
            return new Op(domain, oldView);
        }

        @Override
        public boolean isMajor() {
            return false;
        }
    }
}
