/*
 * Makes every geometry object visible and can put back each one's previous visibility. The run
 * step takes a snapshot of the mediator's geometry list and each item's visibility, then shows
 * them all. The undo step restores visibility position by position and drops the snapshot. A redo
 * runs the run step again, so a new snapshot is taken.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class ShowAllGeomTask {
    private final PyroMod d_mediator;

    private boolean[] d_oldVisible;

    private List<IPyroGeomSrc> d_allObjs;

    private ShowAllGeomTask(PyroMod med) {
        d_mediator = med;
    }

    /**
     * This must follow a run, which fills both fields; otherwise the fields are null.
     */
    private void undo() {
        int count = 0;
        for (IPyroGeomSrc o : d_allObjs) {
            o.setVisible(d_oldVisible[count]);
            ++count;
        }
        // Cleared so the snapshot is not kept after undo; the next run rebuilds it.
        d_oldVisible = null;
        d_allObjs = null;
    }

    private void run() {
        // The list is copied so undo walks the same objects in the same order as the stored flags.
        d_allObjs = new ArrayList<>(d_mediator.getAllGeom());
        d_oldVisible = new boolean[d_allObjs.size()];
        int count = 0;
        for (IPyroGeomSrc o : d_allObjs) {
            d_oldVisible[count] = o.isVisible();
            o.setVisible(true);
            ++count;
        }
    }

    public static void showAllGeom(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, PyroMod mediator) {
        ShowAllGeomTask task = new ShowAllGeomTask(mediator);
        Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
    }
}
