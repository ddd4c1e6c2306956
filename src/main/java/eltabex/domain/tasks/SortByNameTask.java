/*
 * Reorders the target's children inside the undo session by giving the generic child-reordering
 * task a function that runs Util.sort on the child list.
 */
package eltabex.domain.tasks;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;

public class SortByNameTask
	{
	public static void sortByName(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			IPyroObject target)
		{
		ChangeOrderTask.changeOrder(undo, target, children -> Util.sort(children));
		}
	}
