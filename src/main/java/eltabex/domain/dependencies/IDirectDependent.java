/*
 * Contract for objects that report their own dependency links, prune candidate replacements, and
 * swap a referenced object within an undo session.
 */
package eltabex.domain.dependencies;

import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public interface IDirectDependent {

	public void takeDepSnapshot(DepList deps);

	public <T extends IPyroObject> void removeInvalidReplacements(T source, Set<T> replacements);

	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
			IPyroObject repl);

}
