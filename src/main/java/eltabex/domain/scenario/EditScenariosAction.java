/*
 * Builds and shows the scenario manager: a ManagerDlg that lists the model's scenarios, edits the
 * selected one with an EditScenariosEditor, and offers New, Rename, Activate and Delete buttons. A
 * selection handler re-enables these buttons whenever the selection changes. New asks the manager
 * to save pending edits, then shows a small dialog for a name and a base scenario. It copies the
 * base into a new scenario, adds it under an undo session, refreshes and selects it in the list,
 * and activates it. The typed name is accepted only if it can form a file-system path.
 */
package eltabex.domain.scenario;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

// Edit Scenarios action /////////////////////////////////////////////////////////////////////////

public class EditScenariosAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	public EditScenariosAction()
	{
		super();
		putValue(Action.NAME,						Intl.intl("Edit Scenarios..."));
		putValue(Action.SHORT_DESCRIPTION,			Intl.intl("Edit Scenarios"));
		putValue(Action.LONG_DESCRIPTION,			Intl.intl("Edit scenarios for this model."));

		ImageIcon icon = Actions.createIcon("eltabex/icons/composite16_3.gif");
		putValue(Action.LARGE_ICON_KEY,	icon);
		putValue(Action.SMALL_ICON,		icon);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		run(pySim.getMainFrame(), pyMod);
	}
	
	public static void run(JFrame owner, PyroMod pyMod)
	{
		ManagerDlg<Scenario, ScenarioList> mgrDlg = new ManagerDlg<>(owner, Intl.intl("Edit Scenarios"), false);
		guiAction actNew = new guiAction(Intl.intl("New..."), evt -> handleMgrNew(pyMod, mgrDlg));
		RenameAction<Scenario, ScenarioList> actRename = new RenameAction<Scenario, ScenarioList>(mgrDlg, true);
		actRename.init(pyMod.getScenarios());
		guiAction actDelete = new guiAction(Intl.intl("Delete"), evt -> mgrDlg.doDeleteCurrentItem());
		// Uses whatever is selected when the button is pressed; the selection handler keeps this
		// button disabled while nothing is selected.
		guiAction actActivate = new guiAction(Intl.intl("Activate"), evt -> ActivateAction.doActivateScenario(pyMod, mgrDlg.getSelectedInList()));
		
		mgrDlg.setSelectionHandler((obj) -> {
			boolean itemIsNull = mgrDlg.getSelectedInList() == null;
			// Counts every scenario in the model, not the selection: with fewer than two scenarios
			// Delete is disabled, so the last remaining scenario cannot be deleted from this
			// dialog.
			boolean itemIsLast = pyMod.getScenarios().flatten().size() < 2;
			actNew.setEnabled(true);
			actRename.setEnabled(!itemIsNull);
			actDelete.setEnabled(!itemIsNull && !itemIsLast);
			actActivate.setEnabled(!itemIsNull);
		});
		mgrDlg.init(
			pyMod.getScenarios(),
			new EditScenariosEditor(),
			null,
			new guiAction[] {actNew, actRename, actActivate, actDelete},
			pyMod.getScenarios().getActive()
		);
		mgrDlg.doModal();
	}
	
	private static void handleMgrNew(PyroMod pyMod, ManagerDlg<Scenario, ScenarioList> mgrDlg)
	{
		// If the manager reports that its pending edits could not be saved, no dialog is shown and
		// nothing is created.
		if (!mgrDlg.preSave()) {
			return;
		}

		NewScenarioDlg scenarioDlg = new NewScenarioDlg(mgrDlg, Intl.intl("New Scenario"), 9, pyMod);
		// Only a result of 1 is taken as acceptance; any other result leaves the model and the
		// list unchanged.
		if (scenarioDlg.doModal() == 1)
		{
			// Order matters here: the scenario is added first, then the list is rebuilt from the
			// model so the new item exists before it is selected and activated.
			Scenario newScenario = doCreateNewScenario(pyMod, scenarioDlg.getSelectedScenario(), scenarioDlg.getNewName());
			mgrDlg.getList().updateModelView(pyMod.getScenarios());
			mgrDlg.getList().select(newScenario);
			ActivateAction.doActivateScenario(pyMod, newScenario);
		}
	}

	/**
	 * Copies the base scenario and names the copy before adding it, then returns that same
	 * instance so the caller can select and activate it.
	 */
	protected static Scenario doCreateNewScenario(PyroMod pyMod, Scenario base, String name)
	{
		Scenario newScenario = new Scenario(base);
		newScenario.setName(name);
		pyMod.getTaskManager().exec(() -> {
			try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("New Scenario"))) {
				AddTask.add(undo, pyMod.getScenarios(), new Scenario[] {newScenario});
			}
		});
		return newScenario;
	}

	private static class NewScenarioDlg extends guiDialog
	{
		private static final long serialVersionUID = 1L;
		private PyroMod pyMod;
		/**
		 * Static, so each new dialog replaces the field held here; getNewName and validateData
		 * read the field from the most recently built dialog.
		 */
		private static guiTextField scenarioNameField;
		private JComboBox<Scenario> scenarioBox;

		
		public NewScenarioDlg(Window owner, String title, int buttons, PyroMod pyroMod)
		{
			super(owner, title, buttons);
			this.pyMod = pyroMod;

			//Create layout
			guiPanel dlgPanel = getDialogPane();
			dlgPanel.setLayout(new GridBagLayout());

			//Build components
			String scenarioNameLabel = Intl.intl("Scenario Name:");
			scenarioNameField = new guiTextField();
			// Pre-filled with a name from the model's scenario name generator, so accepting
			// straight away still gives a non-empty name.
			scenarioNameField.setText(pyroMod.getNames(Scenario.class).generateName());
			scenarioNameField.setMinChars(1);
			scenarioNameField.setRangeCheck(true);
			// Runs the field's own checks, with warnings shown, whenever the user leaves the
			// field.
			scenarioNameField.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					scenarioNameField.validateData(true, false);
				}

				@Override
				public void focusGained(FocusEvent e) {
					// Nothing to do
				}
			});

			// Create box for user to select parent scenario for this new scenario.
			scenarioBox = new JComboBox<Scenario>(new Vector<Scenario>(
				pyMod.getScenarios().getMembers(Scenario.class).stream()
				.sorted(Comparator.comparing(Scenario::getName))
				.collect(Collectors.toList())
			));
			// Shows each scenario by its name in both the list and the closed box, instead of the
			// object's default string.
			scenarioBox.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override public Component getListCellRendererComponent (JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					Scenario sc = (Scenario)value;
					setText(sc.getName());
					return this;
				}
			});

			//Layout components
			GridBagHelper gbh = new GridBagHelper(dlgPanel);
			gbh.addRow(scenarioNameLabel, scenarioNameField);
			gbh.addRow(Intl.intl("Based On:"), scenarioBox, 1.0);
			gbh.finalizeRows();
		}

		protected String getNewName() {
			return scenarioNameField.getText();
		}

		protected Scenario getSelectedScenario() {
			return (Scenario)scenarioBox.getSelectedItem();
		}

		/**
		 * Ignores both flags and always warns on failure. The name plus ".tmp" must parse as a
		 * path on this platform; characters the platform's path syntax rejects raise
		 * InvalidPathException, which shows an error and returns false.
		 */
		@Override public boolean validateData(boolean showwarn, boolean allowmodify)
		{
			try 
			{ 
				String fn = new File(scenarioNameField.getText() + ".tmp").getPath();
				Paths.get(fn);
				return true;
			} 
			catch (InvalidPathException e) 
			{
				/*Invalid file name*/
				JOptionPane.showMessageDialog(
					getParent(),
					Intl.intl("Invalid scenario name."),
					Intl.intl("Invalid Entry"),
					JOptionPane.ERROR_MESSAGE
				);
				return false;
			}
		}
	}
	
}
