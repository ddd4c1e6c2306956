/*
 * Edits Plot3D output settings: an enable check box, an output interval, and the quantity
 * selection inherited from QuantitySetDlg. The constructor lays out the components and loads the
 * stored interval from the file output. Only after that does it attach the check box listener, so
 * loading never goes through the listener. The interval is stored as a nullable value, where null
 * means output is off, and taskSaveValues writes it back through the undo session after the
 * superclass saves its part. Two preset buttons fill the selection, one with Plot3d's default
 * quantities and one with Pathfinder species quantities, and the second offers to add species the
 * model lacks.
 */
package eltabex.gui.output;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.output.Plot3d;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.TypedProp;

public class Plot3dDlg extends QuantitySetDlg {

	private static final long serialVersionUID = -5531515506280662998L;
	
	// PROPERTIES
	
	private final guiCheckBox d_enable =
			new guiCheckBox(Intl.intl("Enable Plot 3D Output"));
	private final guiLabel d_intervalLbl =
			new guiLabel(Intl.intl("Output Interval:"));
	/**
	 * Interval field limited by PLOT3d_INTERVAL_RANGE, which takes time values above zero.
	 */
	private final ValueField<UnitDouble> d_intervalFd =
			ValueFields.udFld(UnitSystem.getSource(2), PLOT3d_INTERVAL_RANGE);
	
	// STATIC CONSTANTS
	
	public static final UnitDoubleVR PLOT3d_INTERVAL_RANGE =
			UnitDoubleVR.above(0.0, SIUS.getInstance().getTimeUnit(), false);
	
	// CONSTRUCTORS
	
	public Plot3dDlg(JFrame owner, String title, AMeasurementSet mset,
			int maxQuantities, TypedProp<Integer> prefSizeX,
			TypedProp<Integer> prefSizeY)
	{
		// Each preset action finds this dialog through its "QuantityDlg" value and does nothing
		// when that value is not a Plot3dDlg.
		super(owner, title, mset, maxQuantities, prefSizeX, prefSizeY,
			new FDSDefaultAction(Intl.intl("FDS Default")),
			new PFQuantitiesAction(Intl.intl("Pathfinder Quantities")));
		// Components and Layout of the Dialog
		final guiPanel mainPanel = getDialogPane();
		mainPanel.setLayout(new GridBagLayout());
		// Ties the quantities table, the selected-count label, the interval label and field, and
		// the reset button to the enable check box.
		LinkStatus.link(d_enable, new Component[] {getQuantitiesTable()});
		LinkStatus.link(d_enable, new Component[] {getNumberQuansChosen()});
		LinkStatus.link(d_enable, new Component[] {d_intervalLbl});
		LinkStatus.link(d_enable, new Component[] {d_intervalFd});
		LinkStatus.link(d_enable, new Component[] {getResetButton()});
		// Add components
		int row = 0;
		// Row 0 holds the check box across two columns with the reset button in column 2, row 1
		// gives the quantities scroll pane all three columns and all spare space, and row 2 holds
		// the interval label, field and count.
		GridBagUtil.add(mainPanel, d_enable, 0, row, 2, 1, 0, 12, 6, 0,
			GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(mainPanel, getResetButton(), 2, row++, 1, 1, 0, 12,
			6, 12, 0, 0, 0, GridBagConstraints.EAST);
		GridBagUtil.add(mainPanel, getspEnabledQuantities(), 0, row++, 3, 1,
			0, 12, 6, 12, GridBagConstraints.BOTH, 1, 1,
			GridBagConstraints.WEST);
		GridBagUtil.add(mainPanel, d_intervalLbl, 0, row, 1, 1, 0, 12, 6, 12,
			0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(mainPanel, d_intervalFd, 1, row, 1, 1, 0, 0, 6, 12, 0,
			0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(mainPanel, getNumberQuansChosen(), 2, row++, 1, 1, 0,
			12, 6, 12, 0, 1, 0, GridBagConstraints.EAST);
		
		// Velocity Sign
		if(containsQauntity(Quantity.VELOCITY.create())) {
			GridBagUtil.add(mainPanel, getVelSignLbl(), 0, row, 1, 1, 0, 12,
				6, 12, 0, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(mainPanel, getVelSignCB(), 1, row++, 1, 1, 0, 0,
				6, 12, 0, 0, 0, GridBagConstraints.WEST);
		} // End if
		// Matches the interval field's width to the velocity sign box so column 1 lines up; this
		// happens even when the velocity row was not added.
		d_intervalFd.setPreferredSize(new Dimension(
				getVelSignCB().getPreferredSize().width, 
				d_intervalFd.getPreferredSize().height));
		// Runs before the listener below is attached, which is why loadPlot3dSettings calls
		// setComponentStatus itself instead of relying on setSelected.
		loadPlot3dSettings();
		
		d_enable.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				setComponentStatus(e.getStateChange());
			}
		});
	}
	
	// METHODS
	
	/**
	 * Helper function to get the Quantity (e.g., spec. vol. fraction)
	 * associated with a species definition.
	 * @param fedQuantities Map with key=Species; value=Quantity
	 * @param species Species to query.
	 * @return Quantity if found; null otherwise
	 */
	private static Quantity getQuantityForSpecies(Map<ExSpec, Quantity>
		fedQuantities, ExSpec species)
	{
		// Linear scan using ExSpec.equals; callers must pass a species equal to one of the keys,
		// because a miss trips the assertion when assertions are on and otherwise returns null.
		for(Map.Entry<ExSpec, Quantity> entry : fedQuantities.entrySet()) {
			ExSpec pspec = entry.getKey();
			if(pspec.equals(species)) return entry.getValue();
		}
		assert false;
		return null;
	}
	/**
	 * Takes an ItemEvent state constant: on selection updateVelSign decides the velocity sign
	 * controls, on deselection both are disabled, and any other value changes nothing.
	 */
	private void setComponentStatus(int e) {
		if (e == ItemEvent.SELECTED){
			updateVelSign();
		} else if (e == ItemEvent.DESELECTED){
			getVelSignLbl().setEnabled(false);
			getVelSignCB().setEnabled(false);
		}
	}
	/**
	 * A null stored interval means output is off, so the check box is cleared and the field shows
	 * 10.0 in the application's time unit, the value used if output is enabled later.
	 */
	private void loadPlot3dSettings() {
		final SimParams.FileOutput fo = getFileOutput();
		if (fo.getDtPlot3dFile() != null)
			d_intervalFd.setValue(fo.getDtPlot3dFile());
		else
			d_intervalFd.setValue(new UnitDouble(10.0,
					EltaBex.getApp().getUnitSystem().getTimeUnit()));
        boolean sel = fo.getDtPlot3dFile() != null;
        d_enable.setSelected(sel);
		if (sel)
			setComponentStatus(ItemEvent.SELECTED);
		else
			setComponentStatus(ItemEvent.DESELECTED);
	}
	/**
	 * Writes straight to the file output with no undo record; a cleared check box stores null.
	 */
	private void savePlot3dSettings() {
		if (d_enable.isSelected()) {
			final SimParams.FileOutput fo = getFileOutput();
			fo.setDtPlot3dFile(d_intervalFd.getValue());
		} else {
			final SimParams.FileOutput fo = getFileOutput();
			fo.setDtPlot3dFile(null);
		}
	}
	
	/** Save dialog settings to undo object. */
	@Override
	public void taskSaveValues(
		UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo)
	{
		// The superclass saves its settings first; the interval change is then recorded as a
		// reference replacement from the current value to newVal, applied by setDtPlot3dFile on
		// the model's file output.
		final PyroMod mod = getPyroMod();
		super.taskSaveValues(undo);
		UnitDouble newVal = d_enable.isSelected() ? d_intervalFd.getValue() :
			null;
		Tasks.taskReplaceRef(undo, getFileOutput().getDtPlot3dFile(), newVal,
			mod.getSimParams().getFileOutput()::setDtPlot3dFile);
	}
	
	// INNER CLASSES
	
	/** Action on button press, selects quantities for FDS's default Plot 3D
	 * file. */
	private static class FDSDefaultAction extends guiAction {

		private static final long serialVersionUID = -4066927347979838926L;

		public FDSDefaultAction(String name) {
			super(name);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Clears first so the result is exactly the Plot3d default set and not a union with
			// the current selection.
			if (this.getValue("QuantityDlg") instanceof Plot3dDlg) {
				Plot3dDlg dlg = (Plot3dDlg) this.getValue("QuantityDlg");
				dlg.clearSelection();
				dlg.setFDSDefaultSelection();
			}
		}
	}
	
	/** Action on button press, selects quantities typically for plotting
	 * with Pathfinder. */
	private static class PFQuantitiesAction extends guiAction {

		private static final long serialVersionUID = 8281328019102077230L;

		public PFQuantitiesAction(String name) {
			super(name);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (this.getValue("QuantityDlg") instanceof Plot3dDlg) {
				Plot3dDlg dlg = (Plot3dDlg) this.getValue("QuantityDlg");
				// No clearing here, because setPFQuantitiesSelection clears the selection itself,
				// and only when the user does not cancel.
				dlg.setPFQuantitiesSelection();
			}
		}
	}
	
	private void setPFQuantitiesSelection() {
		// Maps each Pathfinder species to the quantity output for it: soot to visibility and the
		// other three to volume fraction.
		Map<ExSpec, Quantity> fedQuantities = new HashMap<>();
		fedQuantities.put(
			ExSpecList.getPredefinedSpecies(
				ExSpecList.Predefined.CARBON_DIOXIDE.getName()),
			Quantity.SPEC_VOLUME_FRACTION);
		fedQuantities.put(
			ExSpecList.getPredefinedSpecies(
				ExSpecList.Predefined.CARBON_MONOXIDE.getName()),
			Quantity.SPEC_VOLUME_FRACTION);
		fedQuantities.put(
			ExSpecList.getPredefinedSpecies(
				ExSpecList.Predefined.SOOT.getName()),
			Quantity.SPEC_VISIBILITY);
		fedQuantities.put(
			ExSpecList.getPredefinedSpecies(
				ExSpecList.Predefined.OXYGEN.getName()),
			Quantity.SPEC_VOLUME_FRACTION);

		List<ExSpec> foundSpecs = new ArrayList<>();
		List<ExSpec> missingSpecs = new ArrayList<>();
		List<ExSpec> conflictSpecs = new ArrayList<>();
		// Sorts each predefined species by a case-insensitive name lookup in the model: a match
		// equal to the predefined definition is found, a name match that differs is a conflict,
		// and no match is missing. HashMap order means the lists and messages follow no fixed
		// order.
		for (ExSpec predef : fedQuantities.keySet()) {
			// Name match with an existing ExSpec?
			ExSpec speciesFound = getPyroMod().getExSpecList().find(
				predef.getName(), ExSpec.class, true /*caseInsens*/);
			if (speciesFound != null && predef.equals(speciesFound)) {
				foundSpecs.add(speciesFound);
			} else if (speciesFound != null) {
				conflictSpecs.add(predef);
			} else {
				missingSpecs.add(predef);
			}
		}
		// Conflicts are only reported with their intended quantity and are left out of the
		// selection.
		if (!conflictSpecs.isEmpty()) {
			List<String> conflictSpecDescription = new ArrayList<>();
			for (ExSpec currSpec : conflictSpecs) {
				Quantity q = Plot3dDlg.getQuantityForSpecies(fedQuantities,
					currSpec);
				conflictSpecDescription.add(String.format("[%s] %s",
					currSpec.getName(), q.name));
			}
			String msg = String.format(Intl.intl("Non-default Pathfinder "
				+ "species must be selected manually:%n%s%n"),
				String.join("\n", conflictSpecDescription));
			JOptionPane.showMessageDialog(this, msg);
		}
		// Example: with matching carbon dioxide and oxygen, a differing carbon monoxide and no
		// soot, two volume fraction quantities are collected here, carbon monoxide is reported as
		// a conflict, and soot is offered for adding.
		Set<IQuantity> quantities = new HashSet<>();
		for (ExSpec currSpec : foundSpecs) {
			if (currSpec != null) {
				Quantity q = Plot3dDlg.getQuantityForSpecies(fedQuantities,
					currSpec);
				quantities.add(q.create(currSpec));
			}
		}
		if (!missingSpecs.isEmpty()) {
			List<String> missingSpeciesNames = new LinkedList<>();
			for (ExSpec currSpec : missingSpecs)
				missingSpeciesNames.add(currSpec.getName());
			String concat = String.join("\n", missingSpeciesNames);
			String format = missingSpecs.size() == 1 ? Intl.intl("The following"
				+ " Pathfinder species is missing:%n%s%nDo you want to add this"
				+ " species?") : Intl.intl("The following Pathfinder species"
					+ " are missing:%n%s%nDo you want to add these species?");
			String message = String.format(format, concat);
			String title = String.format(Intl.intl("Add missing species"));
			int sel = JOptionPane.showConfirmDialog(this, message, title,
				JOptionPane.YES_NO_CANCEL_OPTION);
			
			// Yes adds clones and selects their quantities, No continues with the found species
			// only, and Cancel returns before the selection is touched; closing the prompt matches
			// neither branch and so acts like No.
			if (sel == JOptionPane.YES_OPTION) {
				// Clone species and add to model spec list.
				List<ExSpec> newSpecs = new ArrayList<>(missingSpecs.size());
				// Clones, not the predefined objects, go into the model; the quantity lookup below
				// then relies on each clone being equal to its source.
				for(ExSpec missing : missingSpecs)
					newSpecs.add((ExSpec) missing.clone());
				
				doAddSpecies(newSpecs);
				// Rebuilds the measurement table model after the species are added and before
				// their quantities are selected.
				updateMeasurementTableModel();
				for (ExSpec spec : newSpecs) {
					Quantity q = Plot3dDlg.getQuantityForSpecies(fedQuantities,
						spec);
					quantities.add(q.create(spec));
				}
			} else if (sel == JOptionPane.CANCEL_OPTION) {
				return;
			}
		}
		// Replaces the selection instead of extending it, then refreshes the view and the
		// selected-count label.
		clearSelection();
		selectQuantities(quantities);
		updateUI();
		updateNumQuansSelected();
	}
	

	/** Add newly found/created species to the model species list. */
	private void doAddSpecies(List<ExSpec> newSpecs) {
		// The add runs inside one undo session named "New Extra Species", which try-with-resources
		// closes afterwards; the task is run by the model's task manager.
		final Task task = () -> {
			try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
				getPyroMod().undoStack().begin(Intl.intl("New Extra Species")))
			{
				AddTask.add(undo, getPyroMod().getExSpecList(), newSpecs);
			}
    	};
		getPyroMod().getTaskManager().exec(task);
	}
	
	/** Sets the quantities that FDS outputs to Plot3D files by default. */
	private void setFDSDefaultSelection() {
		// A fresh Plot3d's quantity list serves as the default set.
		selectQuantities(new Plot3d().getQuantities());
	}

}
