/*
 * The undo session starts with an entry that restores the previous selection, so undo gives back
 * what was selected before. The source objects end up selected only if they are themselves among
 * the scanned obstructions. Empty input returns at once and creates no undo entry.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.AFDSObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Select all obstruction objects which contain any color from any of the given (source) objects.
 */
public class SelectByColorTask implements Task {
    private final PyroMod d_mediator;

    private final Collection<? extends AFDSObject> d_selObjs;

    public SelectByColorTask(PyroMod med, Collection<? extends AFDSObject> objs) {
        d_mediator=med;
        // Copied so later changes by the caller do not affect this task.
        d_selObjs=new ArrayList<>(objs);
    }

    @Override
    public void run() {
        if (d_selObjs.isEmpty()) {
            return;
        }
        try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
                d_mediator.undoStack().begin(Intl.intl("Select by Color"))) {
            undo.insertUndoEntry_restoreSelection(d_mediator);
            // An identity set keeps the scan order and skips repeats.
            Set<IPyroObject> toSelect = new LinkedIdentityHashSet<>();

            // Colors are matched by value, so equal colors on different objects match.
            Set<Color> selColors = new HashSet<>();
            for (AFDSObject obj : d_selObjs) {
                Collections.addAll(selColors, obj.getColors());
            }

            Collection<AFDSObject> objs = d_mediator.getObstructions().flatten(AFDSObject.class);
            for (AFDSObject obj : objs) {
                for (Color c : obj.getColors()) {
                    if (selColors.contains(c)) {
                        toSelect.add(obj);
                        // One shared color is enough, so the remaining colors of this object are
                        // skipped.
                        break;
                    }
                }
            }
            d_mediator.getSelectionModel().setSelection(toSelect);
        }
    }
}
