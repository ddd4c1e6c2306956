/*
 * Sets the visibility of chosen geometry objects undoably. The run step records each object's
 * visibility in list order and applies the new value. The undo step walks the same list and
 * restores the recorded values by position. Each run records fresh values, so a redo after an undo
 * captures the state that undo left.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class ShowSomeGeomTask {
    private final PyroMod d_mediator;

    private boolean[] d_oldVisible;

    private final boolean d_newVisible;

    private final List<? extends IPyroGeomSrc> d_selectedObjs;

    private ShowSomeGeomTask(PyroMod med,
            Collection<? extends IPyroGeomSrc> selected,
            boolean newVisible) {
        d_mediator = med;
        d_newVisible = newVisible;
        // The selection is copied so a later change by the caller cannot shift positions against
        // the recorded flags.
        d_selectedObjs=new ArrayList<>(selected);
    }

    /**
     * This needs a run first; the old-visibility array is only filled there.
     */
    private void undo() {
        int index = 0;
        for (IPyroGeomSrc obj : d_selectedObjs) {
            obj.setVisible(d_oldVisible[index++]);
        }
        d_oldVisible = null;
    }

    private void run() {
        // Example: objects [M,N] visible true,false with newVisible false record true,false. Undo
        // then shows M again and leaves N hidden.
        d_oldVisible = new boolean[d_selectedObjs.size()];
        int index = 0;
        for (IPyroGeomSrc obj : d_selectedObjs) {
            d_oldVisible[index++] = obj.isVisible();
            obj.setVisible(d_newVisible);
        }
    }

    public static void taskSetVisibility(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, PyroMod mediator,
            Collection<? extends IPyroGeomSrc> selected, boolean newVisible) {
        ShowSomeGeomTask task = new ShowSomeGeomTask(
                mediator, selected, newVisible);
        Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
    }
}
