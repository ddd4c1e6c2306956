/*
 * Dialog that asks for a refine or coarsen factor from 1 to 4 and previews the resulting cell
 * counts for the selected meshes and for all meshes, not counting refinement zones. Each radio
 * button is paired with an integer field, and any change to either pair schedules the preview
 * runnable on the event dispatch thread. Callers read the choice through getValue, which returns n
 * for refining and 1/n for coarsening.
 */
package eltabex.gui.grid;

import static eltabex.Intl.intl;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.SwingConstants;

import eltabex.domain.Grid;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IntVR;

/**
 * Dialog for asking the user for a refinement/coarsening of the grid.
 */
public class RefineMeshDlg extends guiDialog implements ItemListener, PropertyChangeListener {
	private static final long serialVersionUID = -3219072534524758124L;

	private guiRadioButton d_rbFine = new guiRadioButton(intl("Refine Factor:"));
	private guiRadioButton d_rbCoarse;
	/**
	 * Limited to 1 through 4, as the prompt in the dialog says.
	 */
	private ValueField<Integer> d_fldFine = ValueFields.intFld(1, IntVR.between(1, 4, true, true));
	private ValueField<Integer> d_fldCoarse;
	private Runnable d_updateCellCount;

	public RefineMeshDlg(Window owner, Collection<Grid> targetGrids, Collection<Grid> allOtherGrids) {
		super(owner, intl("Refine Mesh"), 9);

		d_fldFine.setCommitOnValidEdit(true);

		d_rbCoarse = new guiRadioButton(intl("Coarsen Factor:"));
		d_fldCoarse = ValueFields.intFld(1, IntVR.between(1, 4, true, true));
		d_fldCoarse.setCommitOnValidEdit(true);

		// Grouping makes the two choices mutually exclusive, with refining selected at the start.
		new guiButtonGroup(d_rbFine, d_rbCoarse);
		d_rbFine.setSelected(true);
		d_rbCoarse.addItemListener(this);
		d_fldCoarse.addValueChangeListener(this);

		d_rbFine.addItemListener(this);
		d_fldFine.addValueChangeListener(this);

		final guiTextField numCells = new guiTextField();
		numCells.setHorizontalAlignment(SwingConstants.RIGHT);
		numCells.setEditable(false);
		final guiTextField totalCells = new guiTextField();
		totalCells.setHorizontalAlignment(SwingConstants.RIGHT);
		totalCells.setEditable(false);

		LinkStatus.link(d_rbFine, new Component[] { d_fldFine });
		LinkStatus.link(d_rbCoarse, new Component[] { d_fldCoarse });

		// Layout component(s)
		final GridBagHelper baggins = new GridBagHelper(this.getDialogPane());

		// Input
		baggins.addFilledRow(new guiLabel(intl("Please enter a value from 1 to 4:")));
		baggins.addIdentRow(d_rbFine, d_fldFine);
		baggins.addIdentRow(d_rbCoarse, d_fldCoarse);

		// Output
		baggins.addFilledRow(new TitleSeparator(intl("Resulting Cells (Excluding Refinement Zones)")));
		baggins.addIdentRow(new guiLabel(intl("Selected Meshes:")), numCells);
		baggins.addIdentRow(new guiLabel(intl("All Meshes:")), totalCells);
		
		// The factor stays 1 unless a choice is selected. An invalid field returns before either
		// text field is touched, so the last valid counts stay on screen.
		d_updateCellCount = new Runnable() {
			public void run() {
				double value = 1;

				// Check for bad data
				if (isRefine()) {
					if (!d_fldFine.validateData(false, false)) {
						return;
					}

					value = d_fldFine.getValue();
				} else if (isCoarsen()) {
					if (!d_fldCoarse.validateData(false, false)) {
						return;
					}
					// Also handles integer division by casting as double
					value = 1d / d_fldCoarse.getValue();
				}

				// Only the selected meshes are scaled; all other meshes are counted at factor 1
				// and added for the total.
				long targetMeshCells = countCells(targetGrids, value);
				long otherCells = countCells(allOtherGrids, 1);
				
				numCells.setValue(Long.toString(targetMeshCells));
				totalCells.setValue(Long.toString(targetMeshCells + otherCells));
			}
		};
		updateCellCount();
	}

	/**
	 * Each axis's division count is multiplied by the factor and kept at least 1. The compound +=
	 * truncates the running sum to a long. For example, 10 by 10 by 3 divisions with a coarsen
	 * factor of 4 (0.25) gives 2.5 × 2.5 × 1 = 6.25, which adds 6.
	 */
	public static long countCells(Collection<Grid> grids, double factor) {
		long n = 0; 
		for (Grid g : grids) {
			n += Math.max(1, g.getXDivisions().length * factor) *
					Math.max(1, g.getYDivisions().length * factor) *
					Math.max(1, g.getZDivisions().length * factor);
		}
		return n;
	}

	public boolean isCoarsen() {
		return d_rbCoarse.isSelected();
	}

	public boolean isRefine() {
		return d_rbFine.isSelected();
	}

	/**
	 * Returns n for refining and 1/n for coarsening, so coarsening by 2 gives 0.5.
	 */
	public double getValue() {
		if (isRefine()) {
			return d_fldFine.getValue();
		} else {
			return 1d / d_fldCoarse.getValue();
		}
	}

	/**
	 * Updates the number of cells. Invalid values in the dialog's fields
	 * leave the previous value alone.
	 */
	private void updateCellCount() {
		// Run on the event dispatch thread along with all other UI updates.
		EventQueue.invokeLater(d_updateCellCount);
	}

	public void itemStateChanged(ItemEvent e) {
		updateCellCount();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		updateCellCount();
	}
}
