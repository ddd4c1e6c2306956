/*
 * Swing action bound to one scenario, labelled with that scenario's name. Firing it passes the
 * scenario to the application's task manager, which makes it the active scenario inside an undo
 * session titled "Change Scenario", so the switch can be undone as one step.
 */
package eltabex.domain.scenario;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class ActivateAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	// Instance fields  /////////////////////////////////////////////////////////////////////////
	
	public final Scenario obj;
	
	// Constructors  /////////////////////////////////////////////////////////////////////////

	public ActivateAction(Scenario obj)
	{
		super();
		
		this.obj = obj;
		// The label is read once here, so a later rename of the scenario does not change this
		// action's name.
		putValue(Action.NAME, obj.getName());
	}
	

	// Overrides  /////////////////////////////////////////////////////////////////////////

	
	public void actionPerformed(ActionEvent e)
	{
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		doActivateScenario(pyMod, obj);
	}
	
	/**
	 * Static so the scenario manager dialog can activate a scenario without an action instance;
	 * try-with-resources ends the undo session as soon as the switch is done.
	 */
	public static void doActivateScenario(PyroMod pyMod, Scenario obj)
	{
		pyMod.getTaskManager().exec(() -> {
			try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("Change Scenario"))) {
				pyMod.getScenarios().taskSetActiveScenario(undo, obj);
			}
		});
	}
}
