/*
 * Removes objects from their parents as an undoable step, without keeping their former positions.
 * The constructor stores parent and object pairs in one flat array, taking each parent when the
 * task is built. run removes the pairs from the front and undo re-adds them from the back, so the
 * last removal is undone first. Both pause domain updates around their loop, using the domain of
 * the first stored parent.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.framework.UndoFramework;

public class DeleteTask {

    private IPyroObject[] d_deletions;

    @SuppressWarnings("unused")
    private DeleteTask(Collection<? extends IPyroObject> objs) {
        // Two slots per object: the parent at the even index and the object at the odd index after
        // it.
        d_deletions = new IPyroObject[objs.size() * 2];

        int i = 0;
        for (IPyroObject obj : objs) {
            d_deletions[i++] = obj.getParent();
            d_deletions[i++] = obj;
        }
    }

    public static void delete(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        Collection<? extends IPyroObject> objs) {
        DeleteTask task = new DeleteTask(objs);
        Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
    }

    private PyroMod getDomain() {
        // With no objects there is no domain, so pausing and resuming are skipped.
        return d_deletions.length == 0 ? null : d_deletions[0].getDomain();
    }

    /**
     * Pause updates
     */
    private void pauseUpdates() {
        PyroMod domain = getDomain();
        if (domain != null) {
            domain.pauseUpdates();
        }
    }

    /**
     * Resume updates
     */
    @SuppressWarnings("unused")
    private void resumeUpdates() {
        PyroMod domain = getDomain();
        if (domain != null) {
            domain.resumeUpdates();
        }
    }

    private void undo() {
        pauseUpdates();

        int m = d_deletions.length - 1;
        while (m >= 0) {
            IPyroObject obj = d_deletions[m--];
            // Reading back to front, the object comes before its parent. Example: [P1, A, P2, B]
            // re-adds B to P2 and then A to P1.
            IPyroObject parent = d_deletions[m--];
            boolean added = TVEntryPoints.ep(parent).add(parent, obj);
            assert added;
        }
        resumeUpdates();
    }

    private void run() {
        pauseUpdates();

        int m = 0;
        while (m < d_deletions.length) {
            IPyroObject parent = d_deletions[m++];
            IPyroObject obj = d_deletions[m++];
            boolean removed = TVEntryPoints.ep(parent).remove(parent, obj);
            assert removed;
        }
        resumeUpdates();
    }


}
