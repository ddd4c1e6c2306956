/*
 * Removes objects from their parents as an undoable step and, on undo, puts each back at its
 * former index. Each object has one MoveRecord holding the object, its parent and its position.
 * run fills in the parents and positions before removing anything. undo groups the records by
 * parent, merges them into the parent's current members by position, adds them, and then forces
 * the merged order.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Deletes (does not recurse) while attempting to preserve order in all containers when
 * undoing
 */
public class DeletePreserveTask {

    /**
     * One record per input object, in input order; parent and position stay unset until the first
     * run.
     */
    private final List<MoveRecord> d_src;

    protected DeletePreserveTask(
        Collection<? extends IPyroObject> objs
    ) {
        d_src = new ArrayList<>(objs.size());
        for (IPyroObject obj : objs) {
            d_src.add(new MoveRecord(obj));
        }
    }

    public static void delete(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        Collection<? extends IPyroObject> objs) {
        DeletePreserveTask task = new DeletePreserveTask(objs);
        Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
    }

    @SuppressWarnings("unused")
    protected List<MoveRecord> getRecords() {
        return d_src;
    }

    protected void undo() {
        // Add objects back, grouped by their original parent
        Map<IPyroObject, List<MoveRecord>> parentMap = new LinkedIdentityHashMap<>();
        // Records are grouped by old parent, compared by identity; the group order follows this
        // reverse traversal.
        for (int m = d_src.size() - 1; m >= 0; m--) {
            MoveRecord rec = d_src.get(m);
            List<MoveRecord> oldParentObjs = parentMap.get(rec.oldParent);
            if (oldParentObjs == null) {
                oldParentObjs = new ArrayList<>();
                parentMap.put(rec.oldParent, oldParentObjs);
            }
            oldParentObjs.add(rec);
        }

        for (Map.Entry<IPyroObject, List<MoveRecord>> entry : parentMap.entrySet()) {
            IPyroObject group = entry.getKey();
            List<MoveRecord> moveRecs = entry.getValue();
            // Ascending oldPos lets the merge drop each object in place as soon as the list
            // reaches its old index.
            Collections.sort(moveRecs);
            List<IPyroObject> newList = new ArrayList<>(group.getMembers().size() + moveRecs.size());
            List<IPyroObject> newObjs = new ArrayList<>(moveRecs.size());
            Iterator<? extends IPyroObject> memberIt = group.getMembers().iterator();

            // Merge in old and new objects using oldPos as lhs reference
            int ix = 0;
            for (MoveRecord rec : moveRecs) {
                // Example: members [A, C] with records B@1 and D@3 give A, B, C, D. Before each
                // object, existing members fill the list up to its oldPos; if the parent has too
                // few members to reach that index, next() throws.
                while (ix < rec.oldPos) {
                    newList.add(memberIt.next());
                    ix++;
                }
                newList.add(rec.moveObj);
                newObjs.add(rec.moveObj);
                ix++;
            }
            while (memberIt.hasNext()) {
                newList.add(memberIt.next());
            }

            TVEntryPoint<IPyroObject> ep = TVEntryPoints.ep(group);
            // The objects are added first so they become members, and then the reorder sets their
            // positions.
            ep.addAll(group, newObjs);

            // Forcibly reorder to restore the original positions
            ep.reorder(group, newList);
        }
    }

    protected void run() {
        // Positions must be read before any removal shifts the indices.
        recordPositions();
        for (MoveRecord pair : d_src) {
            TVEntryPoints.ep(pair.oldParent).remove(pair.oldParent, pair.moveObj);
        }
    }

    protected void recordPositions() {
        // Nothing to do
        if (d_src.isEmpty() || d_src.get(0).oldParent != null) {
            return;
        }

        // Counting records per parent lets each parent's scan stop once all of its objects have
        // been found.
        Map<IPyroObject, Integer> usedParents = new LinkedIdentityHashMap<>();
        Map<IPyroObject, MoveRecord> moveObjs = new IdentityHashMap<>();
        for (int m = 0; m < d_src.size(); m++) {
            MoveRecord mr = d_src.get(m);
            mr.oldParent = mr.moveObj.getParent();
            Integer count = usedParents.get(mr.oldParent);
            if (count == null) {
                count = 1;
            } else {
                count += 1;
            }
            usedParents.put(mr.oldParent, count);
            moveObjs.put(mr.moveObj, mr);
        }

        for (Map.Entry<IPyroObject, Integer> entry : usedParents.entrySet()) {

            int count = 0;
            int ix = 0;
            Iterator<? extends IPyroObject> it = entry.getKey().getMembers().iterator();

            // ix counts every member, so oldPos is the object's index among all of the parent's
            // members before removal.
            while (it.hasNext() && count < entry.getValue()) {
                IPyroObject member = it.next();
                MoveRecord mr = moveObjs.get(member);
                if (mr != null) {
                    mr.oldPos = ix;
                    count++;
                }
                ix++;
            }
        }
    }

    protected static class MoveRecord
    implements Comparable<MoveRecord> {

        public final IPyroObject moveObj;
        public IPyroObject oldParent;
        /**
         * Stays -1 until recordPositions finds the object among its parent's members.
         */
        public int oldPos;

        public MoveRecord(IPyroObject moveObj) {
            this.moveObj = moveObj;
            this.oldParent = null;
            this.oldPos = -1;
        }

        @Override
        public int compareTo(MoveRecord o) {
            // Orders by ascending oldPos.
            return this.oldPos - o.oldPos;
        }
    }


}
