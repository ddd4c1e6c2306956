/*
 * Modal dialog for managing a ReactionList together with the species list its editor panel uses.
 * Both lists are fixed at construction; init only attaches the rename action and passes the
 * actions and editor to the base dialog. The new action suggests the selected reaction as a base
 * and builds a Reaction from the creation dialog's name, type, fuel and base. It then adds the
 * reaction, makes it active if it is the only one, and selects it, all within one undo session.
 */
package eltabex.gui.reaction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiAction;

public class ReactionManagerDlg extends ManagerDlg<Reaction, ReactionList>
{
	private static final long serialVersionUID = -1037669556045030814L;

	private final Action[] d_actions;
	private final IEditor<Reaction> d_editor;
	private final ReactionList d_mgr;
	private final ExSpecList d_specs;

	public ReactionManagerDlg(JFrame parentFrame, ReactionList reacMgr, ExSpecList specMgr)
	{
		super(parentFrame, Intl.intl("Edit Reactions"), true);
		
		d_mgr = reacMgr;
		d_specs = specMgr;
		d_actions = new Action[4];
		d_actions[0] = new NewAction();
		d_actions[1] = new LibraryAction(Reaction.class);
		d_actions[2] = new RenameAction(this);
		d_actions[3] = new DeleteAction();

		d_editor = new ReactionConfigPanel(specMgr);

		// The preview type strings are passed through unchanged to the base dialog.
		setPreviewTypes("REAC", "SPEC");
	}

	private void updateActions()
	{
		// Because d_mgr is final and set in the constructor, the null checks only matter if a null
		// list was passed in.
		d_actions[0].setEnabled(d_mgr != null);
		d_actions[1].setEnabled(d_mgr != null);
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[3].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
	}

	/* (non-Javadoc)
	 * @see eltabex.gui.ManagerDlg#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(ListSelectionEvent evt)
	{
		super.valueChanged(evt);
		updateActions();
	}

	public void init(Reaction init)
	{
		((RenameAction)d_actions[2]).init(d_mgr);
		super.init(d_mgr, d_editor, d_actions, init);
		updateActions();
	}

	private class NewAction extends guiAction
	{
		private static final long serialVersionUID = 4782684556427102237L;

		public NewAction()
		{
			super(Intl.intl("New") + "...");
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if(!preSave())
				return;
			
			Reaction sugBase;
			// With no selection (-1), no base reaction is suggested to the creation dialog.
			int selIx = getList().getSelectedIx();
			if(selIx > -1)
				sugBase = getList().getItem(selIx);
			else
				sugBase = null;
			
			NewReactionDlg dlg = new NewReactionDlg(d_mgr, sugBase, d_specs);
			if(dlg.doModal() != 1)
				return;
			
			// The creation dialog's base may differ from the suggested one, so it is read back
			// here.
			String	name = dlg.getName();
			Reaction base = dlg.getBaseReac();
			Reaction.ReacType type = dlg.getReacType();
			final Reaction reac;

			reac = new Reaction(name, false, type);
			
			// Copy fuel from dialog to new reaction
			if(dlg.getFuel() != null)
				reac.setFuel(dlg.getFuel());
			
			// Copy base reaction
			if(base != null)
				reac.imprint(base);

			final PyroMod domain = d_mgr.getDomain();

			Task task = () -> {
				try(var undo = domain.undoStack().begin(eltabex.Intl.intl("New Reaction"))) {
					AddTask.add(undo, d_mgr, reac);

					// The count is taken after the add in the same session. For example, an empty
					// list gives a size of 1 after the add, so the new reaction becomes active.
					// With one existing reaction the size is 2 and the active reaction is
					// unchanged.
					if(domain.getReactions().flatten().size() == 1) {
						// First reaction, make it active
						domain.getReactions().taskSetActiveReaction(undo, reac);
					}

					// The domain selection is recorded in the same undo session, so undoing "New
					// Reaction" also reverts it.
					SelectTask.select(undo, domain, reac);
				}};

			domain.getTaskManager().exec(task);
			getList().updateModelView(d_mgr);
			getList().select(reac);
			updateActions();
		}
	}
}
