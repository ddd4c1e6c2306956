/*
 * Modal dialog for managing a ParticleList. The constructor builds four actions (new, library,
 * rename, delete) and a parameter panel. init binds them to a list and passes them to the base
 * manager dialog. Each selection change recomputes which actions are enabled. The new action runs
 * a creation dialog, adds the particle inside a named undo session through the domain task
 * manager, then refreshes the list and selects the particle.
 */
package eltabex.gui.particle;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

public class ParticleManagerDlg extends ManagerDlg
{
	private static final long serialVersionUID = 792164701221612400L;

	private final Action[] d_actions;
	private final IEditor d_editor;
	private ParticleList d_mgr;

	public ParticleManagerDlg(JFrame owner)
	{
		super(owner, Intl.intl("Edit Particles"), true);
		
		// The positions matter: updateActions addresses entries 0, 2 and 3 by index, and init
		// casts entry 2 to RenameAction, so reordering breaks both.
		d_actions = new Action[4];
		d_actions[0] = new NewAction();
		d_actions[1] = new LibraryAction(Particle.class);
		d_actions[2] = new RenameAction(this);
		d_actions[3] = new DeleteAction();

		d_editor = new ParticleParamPanel(this);
	}

	private void updateActions()
	{
		// An index of -1 means nothing is selected, which disables rename and delete.
		int ix = getList().getSelectedIx();
		
		// d_mgr is null until init runs, so New stays disabled before then.
		d_actions[0].setEnabled(d_mgr != null);
		d_actions[2].setEnabled(d_mgr != null && ix > -1);
		d_actions[3].setEnabled(d_mgr != null && ix > -1);
	}

	/* (non-Javadoc)
	 * @see eltabex.gui.ManagerDlg#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(ListSelectionEvent evt)
	{
		// The base handler runs first; the enable states are then computed from the list's current
		// selection index.
		super.valueChanged(evt);
		updateActions();
	}

	public void init(ParticleList mgr, Particle init)
	{
		d_mgr = mgr;
		((RenameAction)d_actions[2]).init(mgr);
		// The rename action is bound to the list before the base dialog receives the actions.
		super.init(d_mgr, d_editor, d_actions, init);
		updateActions();
	}

	private class NewAction extends guiAction
	{
		private static final long serialVersionUID = -8644231644720328377L;

		public NewAction()
		{
			super(Intl.intl("New..."));
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// If preSave() returns false, the action stops before any dialog opens.
			if(!preSave())
				return;
			
			NewParticleDlg dlg = new NewParticleDlg(d_mgr);
			// Only a result of 1 goes on to create a particle; any other result leaves the list
			// unchanged.
			if(dlg.doModal() != 1)
				return;
			final Particle part = dlg.create();
			final PyroMod domain = d_mgr.getDomain();

			domain.getTaskManager().exec(() -> {
				// try-with-resources closes the undo session even if AddTask.add throws.
				try(var undo = domain.undoStack().begin(eltabex.Intl.intl("New Particle"))) {
					AddTask.add(undo, d_mgr, part);
				}
			});
			
			// The view is refreshed after the task runs, so the new particle is in the model when
			// select(part) looks for it.
			getList().updateModelView(d_mgr);
			getList().select(part);
			updateActions();
		}
	}
}
