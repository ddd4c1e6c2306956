/*
 * Adds domain objects under a parent inside an undo session. The undo entry is recorded first, and
 * then the objects are attached through the tree-view entry point for that parent. addAutoRename
 * also gives every INamed object found by flattening the collection a name generated by the
 * parent's domain before it is attached.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.framework.UndoFramework;

public class AddTask {

    public static <V extends IPyroObject> void add(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        IPyroObject parent,
        V... objs
    ) {
        add(undo, parent, Arrays.asList(objs));
    }

    public static <V extends IPyroObject> void add(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        IPyroObject parent,
        Collection<? extends V> objs) {

        // An empty collection records no undo entry and attaches nothing.
        if (objs.isEmpty()) {
            return;
        }

        // The undo entry is recorded before the objects are attached.
        undo.insertUndoEntry_delete(parent, objs);

        addImpl(parent, objs);
    }

    public static <V extends IPyroObject> void addAutoRename(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        Composite<V> parent,
        Collection<? extends V> objs
    ) {
        undo.insertUndoEntry_delete(parent, objs);

        PyroMod domain = parent.getDomain();
        if (domain != null) {
            // Names are matched to objects by index, so the loop needs generateValidNames to
            // return at least one name per flattened object, in the same order.
            List<INamed> named = new ArrayList<>(Hierarchy.flatten(objs, INamed.class));
            List<String> names = domain.getNames().generateValidNames(named, false);
            for (int m = 0; m < named.size(); m++) {
                INamed inamed = named.get(m);
                inamed.setName(names.get(m));
            }
        }

        addImpl(parent, objs);
    }

    @SuppressWarnings("unused")
    public static <V extends IPyroObject> void addImpl(
        IPyroObject parent,
        Collection<? extends V> objs) {

        // addAll's result is checked only by the assert, which runs only when assertions are
        // enabled. A non-empty add that reports no change fails it.
        boolean added = TVEntryPoints.ep(parent).addAll(parent, objs);

        assert objs.isEmpty() || added;
    }

}
