/*
 * Flags enabled grids that carry a custom MPI_PROCESS property when an MPI run would assign
 * processes per core with basic grid assignment. The constructor decides once whether the check
 * applies. validateModel returns the conflicting grids and getPrompt builds the warning.
 * getResponse then either turns grid process assignment off and continues, or selects the grids
 * and stops.
 */
package eltabex.gui.actions;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Supplier;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.IGridObj;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;

/**
* Check the model for potential conflicts with MPI_PROCESS record in the model tree. 
*
*/
public class MPIProcessConflictValidation extends ARunFDSValidation {

	private boolean d_shouldTest;
	
	public MPIProcessConflictValidation(EltaBex app, PyroMod mod, FDSRenderer.RENDER_ORIGIN callRoot)
	{
		super(app, mod);
		// All three must hold: the render comes from an MPI run, processes are counted per core,
		// and the grid process setting is BASIC; otherwise validateModel reports nothing.
		if ( callRoot.equals(FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI) && 
				app.getFDSRenderProps().getMPIProcessRule().equals( GridProcessUtil.PROC_COUNT.PER_CORE ) && 
				app.getFDSRenderProps().getGridProcessSetting().equals( GridProcessUtil.PREF.BASIC )) {
			d_shouldTest = true;
		} else {
			d_shouldTest = false;
		}
	}

	/*
	 * Only tested for MPI runs with per-core processes and basic grid process assignment.
	 * Reports the enabled grids whose custom properties define MPI_PROCESS.
	 */
	@Override
	public Collection<IPyroObject> validateModel() {
		if (!d_shouldTest) return Collections.emptyList();
		
		// A HashSet keeps each grid once, and the order of the returned grids is not defined.
		Collection<IPyroObject> gonlyWarn_MPIConflicts = new HashSet<>();
		for( IGridObj g : d_pyroMod.getGridManager().flatten(IGridObj.class) ) {
			if(!g.isEnabled()) continue;
			Map<String, String> customs = g.getCustomFDSProps().getProps();

			// Only the key is checked, so an MPI_PROCESS entry with any value counts as a
			// conflict.
			if ( !customs.containsKey("MPI_PROCESS")) continue;
			gonlyWarn_MPIConflicts.add( g );
		}
		return gonlyWarn_MPIConflicts;
	}

	@Override
	public ARunFDSValidation.Prompt getPrompt(Window owner, int issueSize) {
		// The first placeholder is %S, so its argument is upper-cased; both arguments are filled
		// in after the text is translated.
		String instructions =
				String.format(
					Intl.intl(
						"Unable to optimize processor utilization.\n"
							+ "\n"
							+ "EltaBex is unable to automatically optimze processor\n"
							+ "utilization for models containing %S records with\n"
							+ "%s records defined.\n"
							+ "\n"
							+ "Press OK to continue without optimized processor utilization."
					),
					"MESH",
					"MPI_PROCESS"
				);
		
				return new ARunFDSValidation.Prompt(owner, instructions);
	}

	@Override
	public Supplier<Boolean> getResponse(int button, Collection<IPyroObject> conflicts) {
		// OK: continue without automatic process assignment
		if(button == 1)
			return () -> {
				// This changes the application's render properties, so a later validation built
				// with the NONE setting will not run this check until BASIC is chosen again.
				d_app.getFDSRenderProps().setGridProcessSetting( GridProcessUtil.PREF.NONE );
				return true;
			};
		
		// Back: select the conflicting grids and stop
		if(button == 8)
			return () -> {
				// The selection is queued on the event thread through the task manager, inside an
				// undo session named after this validation, while the supplier returns false at
				// once so validation stops.
				Task tsk = () -> {
					try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
							     d_pyroMod.undoStack().begin(getValidationDescription()))
					{
						SelectTask.select(undo, d_pyroMod, conflicts);
					}
				};
				EventQueue.invokeLater(() -> d_pyroMod.getTaskManager().exec(tsk));
				return false;
			};
		
		// Any other button continues as if the warning were ignored.
		return () -> true;
		
		}

	@Override
	public String getValidationDescription() {
		return
			Intl.intl("MPI Process Conflict Validation");
	}

}
