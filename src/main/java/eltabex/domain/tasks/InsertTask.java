/*
 * Inserts objects into a group at a given position. It first records an undo entry that deletes
 * them while preserving the index, then applies the change. insertImpl splices the objects into a
 * copy of the current member list, adds them through the group's tree-view entry point, and
 * reorders the group to the spliced list.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.framework.UndoFramework;

public class InsertTask<T extends IPyroObject> {
    public static <T extends IPyroObject> void insert( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            IPyroObject group, int ix, Collection<? extends T> objs ) {
        undo.insertUndoEntry_deletePreserveIx( group, objs, ix );
        insertImpl( group, ix, objs );
    }

    public static <T extends IPyroObject> void insertImpl( IPyroObject group,
            int ix, Collection<? extends T> objs ) {
        final List<IPyroObject> newOrder = new ArrayList<>(group.getMembers());
        // ix must lie between 0 and the member count, or addAll throws; members [a,b,c] with x at
        // 1 give [a,x,b,c].
        newOrder.addAll(ix, objs);
        final TVEntryPoint ep = TVEntryPoints.ep(group);
        ep.addAll(group, objs);
        ep.reorder(group, newOrder);
    }
}
