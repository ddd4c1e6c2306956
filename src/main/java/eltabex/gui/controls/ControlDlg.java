/*
 * Manages the list of activation controls in a dialog, with a ControlPnl as the editor and New,
 * Rename and Delete actions placed on the ManagerDlg base. init must be called before the actions
 * can do anything, because d_mgr stays null until then and updateActions disables all three while
 * it is null. New runs a NewControlDlg and then adds and selects the control inside one undo
 * session on the domain's task manager. Rename and Delete clear the panel's source caches and then
 * defer to their base actions.
 */
package eltabex.gui.controls;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;

public class ControlDlg extends ManagerDlg<ControlBridge, ControlMgr>
{
	private static final long serialVersionUID = 4918905546175464825L;
	private final ControlPnl d_controlPnl;
	/**
	 * Set only by init, and null until then; each enable rule in updateActions checks it first.
	 */
	private ControlMgr d_mgr;
	
	private final Action[] d_actions;

	private final Action d_new = new NewAction();
	private final Action d_rename = new RenameAction<>(this);
	private final Action d_delete = new DeleteAction();
	
	public ControlDlg(JFrame owner, PyroMod pyMod)
	{
		super(owner, Intl.intl("Activation Controls"), false);
		
		// Field initializers run before this constructor body, so all three actions already exist
		// here.
		d_actions = new Action[] {d_new, d_rename, d_delete};
		
		d_controlPnl = new ControlPnl(pyMod);
		setMinimumSizeEnabled(true);
		
		setResizable(true);
	}

	private void updateActions()
	{
		int selIx = getList().getSelectedIx();
		
		// New needs only a manager, while Rename and Delete also need a list selection (index
		// above -1).
		d_new.setEnabled(d_mgr != null);
		d_rename.setEnabled(d_mgr != null && selIx > -1);
		d_delete.setEnabled(d_mgr != null && selIx > -1);
	}
	
	@Override public void valueChanged(ListSelectionEvent evt)
	{
		super.valueChanged(evt);
		updateActions();
	}
	
	
	public void init(ControlMgr mgr, ControlBridge init)
	{
		d_mgr = mgr;
		((RenameAction)d_rename).init(mgr);
		super.init(d_mgr, d_controlPnl, d_actions, init);
		updateActions();
	}
	
	private class NewAction extends guiAction 
	{
		private static final long serialVersionUID = 5944064610703301296L;

		public NewAction()
		{
			super(Intl.intl("New") + "...");
		}

		@Override public void actionPerformed(ActionEvent evt) 
		{
			// If preSave reports failure, the New dialog never opens and nothing is created.
			if (!preSave())
				return;

			int selIx = getList().getSelectedIx();
			ControlBridge ctrl = null;
			if (selIx >= 0)
				ctrl = getList().getItem(selIx);
			
			NewControlDlg dlg = new NewControlDlg(d_mgr);
			
			if (dlg.doModal() == 1)
			{
				boolean requiresSourceCacheUpdate = false;
				
				if (dlg.getControlType().equals(NewControlDlg.TYPE_ACTIVATION)) 
				{
					ctrl = new ControlBridge(dlg.getName());
				}
				
				if (dlg.getControlType().equals(NewControlDlg.TYPE_CUSTOM)) 
				{
					ctrl = ControlBridge.initNewCustomCtrl(dlg.getName());
				}
				
				if (dlg.getControlType().equals(NewControlDlg.TYPE_MATH)) 
				{
					ctrl = ControlBridge.initNewMathCtrl(dlg.getName());
					// Only math controls mark the panel's source caches for invalidation, and that
					// happens after the add.
					requiresSourceCacheUpdate = true;
				}

				final PyroMod domain = d_mgr.getDomain();
				// Effectively final copy so the lambda can capture it.
				ControlBridge finalCtrl = ctrl;
				// The add and the selection share one undo session, so a single undo reverts both;
				// try-with-resources closes the session.
				domain.getTaskManager().exec(() -> {
					try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(Intl.intl("New Control")))
					{
						AddTask.add(undo, d_mgr, new ControlBridge[] {finalCtrl});
						SelectTask.select(undo, domain, finalCtrl);
					}
				});
				getList().updateModelView(d_mgr);
				getList().select(ctrl);
				
				// The new control was just selected, so the editor's modified flag is cleared.
				d_controlPnl.getEditorPanel().setModified(false);
				updateActions();
				
				if (requiresSourceCacheUpdate)
					d_controlPnl.invalidateSourceCaches();
			}
		}
	}
	
	private class DeleteAction extends ManagerDlg.DeleteAction
	{
		@Override public void actionPerformed(ActionEvent evt)
		{
			// The caches are invalidated before the base delete runs.
			d_controlPnl.invalidateSourceCaches();
			super.actionPerformed(evt);
		}
	}
	
	private class RenameAction<T extends INamed, MgrT extends Composite<T>> extends eltabex.gui.RenameAction<T,MgrT> 
	{
		public RenameAction(final ManagerDlg<T, MgrT> owner)
		{
			super(owner);
		}
		
		@Override public void actionPerformed(ActionEvent e)
		{
			d_controlPnl.invalidateSourceCaches();
			super.actionPerformed(e);
		}
	}
}
