/*
 * Widens the selection to every obstruction whose BIM type matches that of any selected model
 * object. Inside its own undo session it first records how to restore the current selection. It
 * then gathers the known types, collects matching obstructions from the flattened obstruction
 * tree, and adds back the selected model objects. Empty input does nothing and opens no session.
 */
package eltabex.domain.tasks;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IModelObj;
import eltabex.gui.actions.Undo;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;

public class SelectByBIMTypeTask implements Task {
    private final PyroMod d_mediator;

    private final Collection<? extends IPyroObject> d_selObjs;

    public SelectByBIMTypeTask(PyroMod pyMod,
            Collection<? extends IPyroObject> objs) {
        d_mediator = pyMod;
        // This is a read-only view of the caller's collection, not a copy.
        d_selObjs = Collections.unmodifiableCollection(objs);
    }

    @Override
    public void run() {
        if (d_selObjs.isEmpty()) {
            return;
        }
        try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
                d_mediator.undoStack().begin(Intl.intl("Select by BIM Type"))) {
            undo.insertUndoEntry_restoreSelection(d_mediator);
            final Set<IModelObj> initModelObjs =
                    d_selObjs.stream().filter(o -> o instanceof IModelObj)
                            .map(o -> (IModelObj) o).collect(Collectors.toSet());
            // UNKNOWN is left out so untyped objects do not pull in every untyped obstruction.
            final Set<BIMType> typesToSelect =
                    initModelObjs.stream()
                            .filter(obj -> !obj.getBIMType().equals(BIMType.UNKNOWN))
                            .map(obj -> obj.getBIMType()).collect(Collectors.toSet());

            Set<IModelObj> toSelect = new HashSet<>();

            toSelect.addAll(d_mediator.getObstructions().flatten().stream()
                    .filter(obj -> typesToSelect.contains(obj.getBIMType()))
                    .collect(Collectors.toSet()));
            // Selected model objects stay selected even when their type was UNKNOWN. Selected
            // objects that are not model objects are dropped from the new selection.
            toSelect.addAll(initModelObjs);
            d_mediator.getSelectionModel().setSelection(toSelect);
        }
    }

}
