/*
 * Sets the selection inside a caller's undo session, first inserting an entry that restores the
 * current selection.
 */
package eltabex.domain.tasks;

import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class SelectTask {
    public static void select(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, PyroMod mod, Object obj) {
        // Null means nothing to select: no undo entry is made and the selection stays as it is.
        // List.of would reject a null element.
        if (obj == null) return;
        select(undo, mod, List.of(obj));
    }

    public static void select(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, PyroMod mod, Collection<?> objs) {
        undo.insertUndoEntry_restoreSelection(mod);
        mod.getSelectionModel().setSelection(objs);
    }
}
