/*
 * Moves a group of objects into a target container at a given position as one undoable step. The
 * static entry point builds the task and hands its run and undo to the undo framework, which
 * performs it at once. Going forward, it remembers the last member before the insertion point that
 * is not itself moving, lets the superclass step run, and then inserts the objects right after
 * that member. Either direction pauses domain updates for the structural change and then sends
 * children-changed and parent-changed events in a second paused batch.
 */
package eltabex.domain.tasks;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Move the selected objects into the target container at the target insertion pt.
 *
 */
public class ReorderObjectsTask extends DeletePreserveTask {
    private final IPyroObject d_target;
    private final int d_insertPt;
    private ReorderObjectsTask(IPyroObject target, int insertPt,
            Collection<? extends IPyroObject> objs) {
        super(objs);
        d_target = target;
        d_insertPt=insertPt;
    }

    public static void reorderObjects(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            IPyroObject target, int insertPt, Collection<? extends IPyroObject> objs) {
        ReorderObjectsTask task = new ReorderObjectsTask(target, insertPt, objs);
        Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
    }

    @Override
    protected void undo() {
        run(false);
    }

    @Override
    protected void run() {
        run(true);
    }

    /**
     * The flag is true for do and false for undo. Updates are resumed and then paused again so the
     * structural change finishes before the change events go out together.
     */
    private void run(boolean ascend) {
        d_target.getDomain().pauseUpdates(false);
        if (ascend) {
            doAction();
        } else {
            undoAction();
        }
        d_target.getDomain().resumeUpdates();
        d_target.getDomain().pauseUpdates();
        d_target.changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
        for (MoveRecord mr : getRecords()) {
            mr.oldParent.changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
            mr.moveObj.changedEvt(PyroMod.EVT_PARENT_CHANGED);
        }
        d_target.getDomain().resumeUpdates();
    }

    private void doAction() {
        // An identity set keeps the records' order and drops repeated objects.
        Set<IPyroObject> toInsert = new LinkedIdentityHashSet<>();
        for (MoveRecord pair : getRecords()) {
            toInsert.add(pair.moveObj);
        }
        // The anchor is an object, not an index, because the index shifts once the moving objects
        // leave. Example: members A,B,C,D, moving B, insert point 3: the scan sees A,B,C and the
        // anchor is C.
        IPyroObject insertAfter = null;
            Iterator<? extends IPyroObject> objit = d_target.getMembers().iterator();
            for (int ix=0; objit.hasNext() && ix<d_insertPt; ++ix) {
                IPyroObject obj = objit.next();
                if (!toInsert.contains(obj)) {
                    insertAfter = obj;
                }
            }
            super.run();
            int insertIx=0;
            // Continuing the example: after the move members are A,C,D, C is found at position 1,
            // so insertIx is 2 and the result is A,C,B,D. With no anchor (point 0, or only moving
            // objects before it) insertion goes to the front.
            if (insertAfter != null) {
                insertIx=1;
                for (Object obj : d_target.getMembers()) {
                    if (obj == insertAfter) {
                        break;
                    }
                    ++insertIx;
                }
            }
            InsertTask.insertImpl(d_target, insertIx, toInsert);
    }

    private void undoAction() {
        List<MoveRecord> recs = getRecords();
        // Takes the moved objects out of the target in reverse order before the superclass undo
        // runs.
        for (int m=recs.size()-1; m>=0; --m) {
            MoveRecord rec = recs.get(m);
            TVEntryPoints.ep(d_target).remove(d_target, rec.moveObj);
        }
        super.undo();
    }
}
