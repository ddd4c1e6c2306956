/*
 * Sets the enabled flag on a list of objects undoably. An Op holds a predicate that gives the
 * wanted state for each list index; the first Op returns the same value for every index.
 * Performing records each object's previous state and returns an Op that replays those states by
 * index, which is the inverse.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntPredicate;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class SetEnabledSomeObjsTask {
    public static void setEnabledSomeObjs(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            PyroMod med, Collection<? extends IPyroObject> selected, boolean enable) {
        // The list is copied so its order stays fixed; the replay depends on matching indices.
        undo.insertEntry(new Op(med,
                new ArrayList<>(selected),
                (int ix) -> enable)
                .perform());
    }

    private record Op(
            PyroMod mediator,
            List<? extends IPyroObject> selectedObjs,
            IntPredicate newEnabled) implements UndoFramework.UndoOp {

        @Override
        public UndoFramework.UndoOp perform() {
            // Example: objects [P,Q] with old states true,false and enable=false are both
            // disabled. The returned Op then gives index 0 → true and index 1 → false.
            boolean[] oldEnabled = new boolean[selectedObjs.size()];
            int index = 0;
            for (IPyroObject obj : selectedObjs) {
                oldEnabled[index] = obj.isEnabled();
                obj.setEnabled(newEnabled.test(index));
                ++index;
            }
            return new Op(mediator, selectedObjs, (int ix) -> oldEnabled[ix]);
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }
}
