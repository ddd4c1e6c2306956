/*
 * Sets the force-write flag on objects undoably. Performing stores each object's old flag by array
 * position, applies the predicate's value for that position, and returns an Op that restores the
 * stored flags. The returned Op is the inverse.
 */
package eltabex.domain.tasks;

import java.util.function.IntPredicate;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class SetForceWriteTask {
    public static void setForceWrite(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, boolean enable,
            NamedPyroObject... objs) {
        // Every object gets the same value. The inverse Op uses the same array, so positions line
        // up between do and undo.
        undo.insertEntry(new Op(objs, ix -> enable).perform());
    }

    private record Op(
            NamedPyroObject[] objs,
            IntPredicate enable)
                    implements UndoFramework.UndoOp {
        
        @Override
        public UndoFramework.UndoOp perform() {
            int i=0;
            boolean[] oldForcedWrite =
                    new boolean[objs.length];
            for (NamedPyroObject obj : objs) {
                oldForcedWrite[i] = obj.isForceWrite();
                obj.setForceWrite(enable.test(i));
                ++i;
            }
            return new Op(objs, ix -> oldForcedWrite[ix]);
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }
}
