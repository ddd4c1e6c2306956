/*
 * Renames objects to names generated by the target domain, as one major undo entry. The UndoOp
 * swaps each object's current name with its slot in newNames. Each call to perform therefore
 * toggles between the new and the old names, and the same op serves for both undo and redo.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.theUtil;

public class AutoRenameTask {

    public static <V extends INamed> void autoRename(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        PyroMod d_targetDomain,
        Collection<? extends V> objs
    ) {
        // A fixed list copy keeps index m aligned with newNames across every perform.
        List<V> objects = new ArrayList<>(objs);
        List<String> names = d_targetDomain.getNames().generateValidNames(objects, false);
        String[] newNames = theUtil.toArray(names, String.class);
        UndoFramework.UndoOp op = new UndoFramework.UndoOp() {
            @Override
            public boolean isMajor() {
                return true;
            }

            @Override
            public UndoFramework.UndoOp perform() {
                for (int m = 0; m < objects.size(); m++) {
                    V obj = objects.get(m);
                    String oldName = obj.getName();
                    String newName = newNames[m];
                    // Example: an object named A with newNames[0] = B becomes B, and newNames[0]
                    // becomes A; a second perform restores A.
                    newNames[m] = oldName;
                    obj.setName(newName);
                }
                return this;
            }
        };

        // perform runs once here to apply the names, and the op it returns, itself, is stored.
        undo.insertEntry(op.perform());
    }

}
