/*
 * Swaps each original object for its paired replacement in the same slot of the same parent, as
 * one undoable step. Each record pairs the two objects with the slot index. On the first run the
 * indices come from scanning each affected parent's members. Do and undo share one routine that
 * removes the current object, adds the other through the parent's tree entry point, reorders the
 * parent so the new object sits in the old slot, and then swaps the record's roles. Because of
 * that swap, the next call reverses the previous one, and a redo reuses the stored indices.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

public class ReplacePreserveTask {
    /**
     * An index of -1 means the slot has not been found yet.
     */
    private static class ReplaceRecord {
        public IPyroObject original;
        public IPyroObject replacement;
        public int index;

        public ReplaceRecord( IPyroObject original, IPyroObject replacement) {
            super();
            this.original = original;
            this.replacement = replacement;
            index = -1;
        }

        /**
         * Flips the roles after a replacement is applied, so the same code run again restores the
         * earlier object.
         */
        public void swap() {
            IPyroObject temp=original;
            original=replacement;
            replacement=temp;
        }
    }

    private final ReplaceRecord[] d_replacements;


    /**
     * Pairs are matched by position. The replacements list must be at least as long as the
     * originals list, or get throws.
     */
    private ReplacePreserveTask(List<? extends IPyroObject> originals,
            List<? extends IPyroObject> replacements) {
        d_replacements = new ReplaceRecord[originals.size()];
        for (int m=0; m<originals.size(); ++m) {
            d_replacements[m]=
                    new ReplaceRecord(originals.get(m), replacements.get(m));
        }
    }

    public static void replace(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            List<? extends IPyroObject> originals,
            List<? extends IPyroObject> replacements) {
        ReplacePreserveTask task = new ReplacePreserveTask(originals, replacements);
        Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
    }

    private void run() {
        // Slots are found only on the first run. The first record's index serves as the sign that
        // the pass is done, since the pass fills every record at once.
        if (d_replacements.length > 0 &&
                d_replacements[0].index==-1) {
            // Keyed by identity so objects that compare equal are still kept apart.
            Map<IPyroObject, ReplaceRecord> objRecMap=new IdentityHashMap<>();
            Set<IPyroObject> groups=new LinkedIdentityHashSet<>();
            for (ReplaceRecord rec : d_replacements) {
                objRecMap.put(rec.original, rec);
                groups.add(rec.original.getParent());
            }
            for (IPyroObject group : groups) {
                int ix=0;
                // Example: parent members X,A,Y with A being replaced gives A's record index 1.
                for (IPyroObject member : group.getMembers()) {
                    ReplaceRecord rec = objRecMap.get(member);
                    if (rec != null) {
                        rec.index = ix;
                    }
                    ++ix;
                }
            }
        }
        runReplacements();
    }

    private void undo() {
        runReplacements();
    }

    private void runReplacements() {
        // Records are grouped by the current object's parent so each parent is reordered once. On
        // undo the current object is the earlier replacement, which was added to that same parent.
        Map<IPyroObject, List<ReplaceRecord>> parentRecMap=
                new LinkedIdentityHashMap<>();
        for (ReplaceRecord rec : d_replacements) {
            IPyroObject parent=rec.original.getParent();
            List<ReplaceRecord> recs=parentRecMap.get(parent);
            if (recs== null) {
                recs = new ArrayList<>();
                parentRecMap.put(parent, recs);
            }
            recs.add(rec);
        }
        for (Map.Entry<IPyroObject,List<ReplaceRecord>> entry : parentRecMap.entrySet()) {
            IPyroObject parent=entry.getKey();
            TVEntryPoint<IPyroObject> parentep = TVEntryPoints.ep(parent);

            // The member snapshot is taken before any change. Writing the new object at the stored
            // index and then reordering fixes where the add put it: [X,A,Y] with A replaced by B
            // becomes [X,B,Y].
            List<IPyroObject> members=new ArrayList<>(parent.getMembers());
            for (ReplaceRecord rec : entry.getValue()) {
                parentep.remove(parent, rec.original);
                parentep.add(parent, rec.replacement);
                members.set(rec.index, rec.replacement);
                rec.swap();
            }
            parentep.reorder(parent, members);
        }
    }
}
