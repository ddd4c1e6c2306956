/*
 * Renames an object undoably. Performing sets the Op's name and returns an Op with the previous
 * name, so undo and redo are the same step run in turn.
 */
package eltabex.domain.tasks;

import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class SetNameTask {
	public static void setName(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, INamed obj, String newName) {
		undo.insertEntry(new Op(obj, newName).perform());
	}

	private record Op(
			INamed obj,
			String name) implements UndoFramework.UndoOp {
	    
        @Override
        public UndoFramework.UndoOp perform() {
            String oldName = obj.getName();
            // The old name is read first, so the returned Op restores exactly the name that was
            // replaced.
            obj.setName(name);
            return new Op(obj, oldName);
        }
        
        @Override
        public boolean isMajor() {
            return true;
        }
	}
}
