/*
 * Replaces the selection with the objects that depend on the given ones, according to a dependency
 * snapshot taken from the mediator. The undo session is named by the caller and begins with an
 * entry that restores the previous selection. Only dependents that appear in the tree view are
 * kept. Empty input returns before any session opens.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.gui.actions.Undo;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Select all objects which reference any of the given selected objects.
 *
 */
public class SelectReferencingObjTask implements Task {
    private final PyroMod d_mediator;

    private final Collection<? extends IPyroObject> d_selObjs;

    private final String d_actionName;

    public SelectReferencingObjTask(PyroMod med, String actionName,
            Collection<? extends IPyroObject> objs) {
        d_mediator=med;
        // Copied so later changes by the caller do not affect this task.
        d_selObjs=new ArrayList<>(objs);
        d_actionName=actionName;
    }

    @Override
    public void run() {
        if (d_selObjs.isEmpty()) {
            return;
        }
        try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
                d_mediator.undoStack().begin(d_actionName)) {
            undo.insertUndoEntry_restoreSelection(d_mediator);

            DepSnapshot ds = d_mediator.getDependencies(d_selObjs);
            // Accepts a dependent only if it is a domain object that has a tree entry point and
            // that entry point shows it in the tree for this mediator. Anything else is rejected.
            Predicate<Object> filter = new Predicate<>() {
                @Override
                public boolean test(Object o) {
                    if (!(o instanceof IPyroObject)) {
                        return false;
                    }
                    TVEntryPoint ep = TVEntryPoints.ep(o);
                    if (ep==null) {
                        return false;
                    }
                    return ep.showInTree(d_mediator, o);
                }
            };
            // One identity set collects results for all sources, so a dependent reached from
            // several sources appears once.
            Set<IPyroObject> total=new LinkedIdentityHashSet<>();
            for (IPyroObject obj : d_selObjs) {
                ds.findAllDependents(filter, obj, total);
            }
            d_mediator.getSelectionModel().setSelection(total);
        }
    }
}
