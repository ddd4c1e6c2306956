/*
 * Shows a modal manager dialog that lists smoke detector link models. The list has New, Library,
 * Rename and Delete actions, and a SmokeLinkModelEditor for the selected entry. init binds the
 * manager, passes it to the rename action, and hands the editor and actions to ManagerDlg.
 * updateActions then enables actions according to whether a manager is bound and an entry is
 * selected. New asks for a unique name in a nested dialog, adds the model as one undoable task,
 * and selects it in the list.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroTaskManager;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class SmokeLinkModelMgrDlg extends ManagerDlg<SmokeLinkModel, SmokeLinkModelMgr> {
	private static final long serialVersionUID = 7783165884539434554L;

	/**
	 * Raw IEditor typed field; validateData and NewAction cast it back to SmokeLinkModelEditor,
	 * which is the only type assigned here.
	 */
	private final IEditor d_editor;
	/**
	 * The order matters: updateActions and init use the indexes New=0, Rename=2 and Delete=3,
	 * while the Library action at 1 is never toggled here.
	 */
	private final Action[] d_actions = new Action[] {
		new NewAction(),
		new LibraryAction(SmokeLinkModel.class),
		new RenameAction<>(this),
		new DeleteAction(),
	};
	private SmokeLinkModelMgr d_mgr;

	public SmokeLinkModelMgrDlg(JFrame owner) {
		super(owner, Intl.intl("Smoke Detector Models"), true);
		d_editor = new SmokeLinkModelEditor();
		setPreviewTypes("PROP", "RAMP");
		updateActions();
	}

	/**
	 * When the constructor runs, d_mgr is null, so New, Rename and Delete stay disabled until init
	 * binds a manager; Rename and Delete also need a selected index of at least 0.
	 */
	public void updateActions() {
		d_actions[0].setEnabled(d_mgr != null);
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[3].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
	}

	/**
	 * Re-evaluates the action states after each list selection change.
	 */
	@Override
	public void valueChanged(ListSelectionEvent evt) {
		super.valueChanged(evt);
		updateActions();
	}

	public void init(SmokeLinkModelMgr cmgr, SmokeLinkModel init) {
		d_mgr = cmgr;
		((RenameAction)d_actions[2]).init(cmgr);
		super.init(d_mgr, d_editor, d_actions, init);
		updateActions();
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Both checks must pass; because && short-circuits, the editor is not validated when the
		// base check fails.
		return super.validateData(showWarn, allowModify) && ((SmokeLinkModelEditor)d_editor).validateData(showWarn, allowModify);
	}

	private class NewAction extends guiAction {
		private static final long serialVersionUID = -6300672709508653071L;

		public NewAction() {
			super(Intl.intl("New"));
		}

		public void actionPerformed(ActionEvent e) {
			// preSave runs before the name dialog opens; a false result ends the action without
			// creating anything.
			if (!preSave())
				return;

			NewSMDlg dlg = new NewSMDlg((SmokeLinkModelEditor)d_editor);
			var domain = d_mgr.getDomain();
			
			// A model is built and added only when doModal returns 1.
			if (dlg.doModal() == 1) {
				SmokeLinkModel det = new SmokeLinkModel(dlg.getName());
				PyroTaskManager tMan = domain.getTaskManager();

				tMan.exec(() -> {
					try (var undo = domain.undoStack().begin(Intl.intl("New Smoke Detector Link Model"))) {
						AddTask.add(undo, d_mgr, new SmokeLinkModel[] { det });
					}
				});
				
				// The list is refreshed from the manager after the task runs, so the new model can
				// be found and selected.
				getList().updateModelView(d_mgr);
				getList().select(det);
				updateActions();
			}
		}
	}

	private class NewSMDlg extends guiDialog {
		private static final long serialVersionUID = 911240332962425729L;

		SmokeLinkModelEditor d_editor = null;
		private guiTextField d_name = null;
		
		public NewSMDlg(SmokeLinkModelEditor editor) {
			super(Application.getApp().getActiveFrame(), Intl.intl("New Model"), 9);
			d_editor = editor;
			
			// The name field starts with a name generated from the registry of smoke link model
			// names.
			d_name = new guiTextField(generateUniqueName());
			guiPanel dlgPanel = getDialogPane();
			dlgPanel.setLayout(new GridBagLayout());
			GridBagUtil.add(dlgPanel, new guiLabel(Intl.intl("Model Name") + ":"),
					0, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_name,
					1, 0, 1, 1, 0, 0, 6, 0);
		}

		/**
		 * A false result shows the reason in a message box and refocuses; names already registered
		 * are rejected before names that are empty.
		 */
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;

			// make sure no model with this name exists
			String reqName = d_name.getText();
			if (d_mgr.getDomain().getNames(SmokeLinkModel.class).isRegistered(reqName)) {
				String msg = Intl.intl("Model name already in use.") +"\n"+ Intl.intl("Each model must have a unique name.");
				showMessageBox(msg);
				requestFocusHack();
				return false;
			}
			
			if (d_name.getText().length() < 1) {
				String msg = Intl.intl("You must name the model.");
				showMessageBox(msg);
				requestFocusHack();
				return false;
			}
			
			return true;
		}

		public int doModal() {
			return super.doModal();
		}

		public String getName() {
			return d_name.getValue();
		}
		
		private String generateUniqueName() {
			return d_mgr.getDomain().getNames(SmokeLinkModel.class).generateName();
		}
		
		private boolean nameInUse(String name) {
			return d_mgr.getDomain().getNames(SmokeLinkModel.class).isRegistered(name);
		}
		/**
		 * Renders each list value as the name of a Material in a bold 11-point font; a null value
		 * keeps the text set by the default renderer.
		 */
		protected class typeCBRenderer extends DefaultListCellRenderer {
			private static final long serialVersionUID = -819899512786758561L;
			private Font d_normalFont = new Font("Sans Serif", Font.BOLD, 11);

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Material surf = (Material)value;
				if (surf == null) return this;

				String name = ((Material)value).getName();
				setText(name);

				setFont(d_normalFont);
				return this;
			}
		}
	}
}
