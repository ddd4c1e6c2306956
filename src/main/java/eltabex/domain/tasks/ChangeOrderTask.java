/*
 * Reorders the members of one target object as an undoable step. run snapshots the current member
 * order, applies the caller's reorder function to the members, and pushes the result through the
 * target's tree-view entry point. undo reapplies the snapshot and clears it, so it relies on run
 * having set it first.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.framework.UndoFramework;

public class ChangeOrderTask {

    private final IPyroObject d_target;
    private List<IPyroObject> d_originalOrder;
    private final UnaryOperator<Collection<? extends IPyroObject>> d_reorder;


    private ChangeOrderTask(
        IPyroObject target,
        UnaryOperator<Collection<? extends IPyroObject>> reorder
    ) {
        d_target = target;
        d_originalOrder = null;
        d_reorder = reorder;
    }

    private void undo() {
        TVEntryPoints.ep(d_target).reorder(d_target, d_originalOrder);
        d_originalOrder = null;
    }

    private void run() {
        // The snapshot is a copy, so it stays fixed after the reorder changes the members.
        d_originalOrder = new ArrayList<>(d_target.getMembers());
        Collection<? extends IPyroObject> newOrder = d_reorder.apply(d_target.getMembers());
        TVEntryPoints.ep(d_target).reorder(d_target, newOrder);
    }

    public static void changeOrder(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        IPyroObject target,
        UnaryOperator<Collection<? extends IPyroObject>> reorder
    ) {
        ChangeOrderTask task = new ChangeOrderTask(target, reorder);
        Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
    }

}
