/*
 * Turns a simulation properties dialog's contents into an undoable change of the domain's
 * simulation parameters and rasterization options. The constructor captures both the current and
 * the dialog's values before anything changes. taskSetSimParams then registers run as the forward
 * step and undo as the reverse step with the given undo session.
 */
package eltabex.gui.tasks;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.SimulationPropertiesDlg;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class SimulationTask
{
	private final PyroMod d_mediator;
	private final SimParams d_oldParams, d_newParams;
	private final RasterizationOptions d_oldRO, d_newRO;

	private SimulationTask(PyroMod med, SimulationPropertiesDlg dlg)
	{
		d_mediator = med;
		// Clone of the parameters as they were before the edit; undo restores it.
		d_oldParams = (SimParams)d_mediator.getSimParams().clone();
		d_oldRO = d_mediator.getRastOptions();

		// The dialog writes into a separate clone, not into the object returned by getSimParams().
		d_newParams = (SimParams)d_mediator.getSimParams().clone();
		dlg.saveData(d_newParams);
		d_newRO = dlg.saveRasterizationOptions();
	}

	private void undo()
	{
		d_mediator.setSimParams(d_oldParams);
		// Both undo and run set the parameters first and the rasterization options second.
		d_mediator.setRastProps(d_oldRO);
	}

	private void run()
	{
		d_mediator.setSimParams(d_newParams);
		d_mediator.setRastProps(d_newRO);
	}

	public static void taskSetSimParams(
		UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
		PyroMod med,
		SimulationPropertiesDlg dlg)
	{
		var task = new SimulationTask(med, dlg);
		Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
	}
}
