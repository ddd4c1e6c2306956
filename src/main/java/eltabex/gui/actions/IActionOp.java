/*
 * An operation that applies its model changes through the undo session it is given, usable
 * wherever a Consumer is expected.
 */
package eltabex.gui.actions;

import java.util.function.Consumer;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import thunderheadeng.gui.framework.UndoFramework;

public interface IActionOp extends Consumer<UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession> {

	@Override
	void accept(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo);
}
