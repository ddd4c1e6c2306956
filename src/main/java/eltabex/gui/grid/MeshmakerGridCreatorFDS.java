/*
 * Edits a non-uniform mesh as per-axis cell divisions in the inherited Meshmaker table, and
 * reports cell and mesh counts for that mesh and for the whole model. The counts come from running
 * the enabled refinement zones over every enabled mesh in the model, with the edited mesh put in
 * place of its saved version. setValues loads a grid's divisions into the table and then recounts.
 * Table edits and bound changes also trigger a recount through one shared listener. createGrid and
 * validateData both call calcCellSizes first, which turns the table rows into the per-axis cell
 * size arrays that they read.
 */
package eltabex.gui.grid;

import static eltabex.Intl.intl;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Stream;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinement;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.SimError;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.BackgroundCompute;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.WarningReport;

public class MeshmakerGridCreatorFDS extends MeshmakerGridCreator {
	/**
	 * The mediator supplies the grid manager, which updateTotalCells reads for every mesh and
	 * refinement zone in the model.
	 */
	private PyroMod d_pyMod = EltaBex.getApp().getMediator();
	private final guiLabel d_labCellsWithoutRefinement;
	private final guiLabel d_labMeshesAfterRefinement;
	private final guiLabel d_labCellsIncludingRefinement;
	private final guiLabel d_labUnrefinedCells;
	private final guiLabel d_labTotalMeshesInModel;
	private final guiLabel d_labTotalCellsInModel;
	private final HTMLBtn d_btnRefinementWarnings;
	private BackgroundCompute<RefinementZoneUtil.RefinementResults> d_cellCountCompute;

	private final GridPanel d_gridDlg;
	private final guiPanel d_panel;
	private Grid d_currentGrid;

	public MeshmakerGridCreatorFDS(GridPanel gridDlg) {
		d_gridDlg = gridDlg;
		d_panel = new guiPanel();
		d_panel.setLayout(new MigLayout("insets 0, gapx 12"));
		// The inherited Meshmaker panel goes first, above the count labels and the warning button.
		d_panel.add(super.getPanel(), "span, wrap 12");

		d_labCellsWithoutRefinement = new guiLabel();
		d_labMeshesAfterRefinement = new guiLabel();
		d_labCellsIncludingRefinement = new guiLabel();
		d_labUnrefinedCells = new guiLabel();
		d_labTotalMeshesInModel = new guiLabel();
		d_labTotalCellsInModel = new guiLabel();
		d_btnRefinementWarnings = new HTMLBtn(intl("There were some problems applying Refinement Zones to this mesh."));

		d_panel.add(d_labCellsWithoutRefinement, "span, wrap 6");
		d_panel.add(d_labMeshesAfterRefinement, "span, wrap 6");
		d_panel.add(d_labCellsIncludingRefinement, "span, wrap 6");
		d_panel.add(d_labUnrefinedCells, "span, wrap 6");
		d_panel.add(d_labTotalMeshesInModel, "span, wrap 6");
		d_panel.add(d_labTotalCellsInModel, "span, wrap 6");
		d_panel.add(d_btnRefinementWarnings, "span, wrap");

		// One listener instance serves both the table and the bounds fields, so any change to
		// either ends in updateTotalCells.
		UpdateComponentsListener ucl = new UpdateComponentsListener();
		d_table.addPropertyChangeListener(ucl);
		d_gridDlg.addBoundsValueChangeListener(ucl);

		// Starts with an empty table and no current grid, and runs the first count update.
		setValues(null);
	}

	public void updateTotalCells() {
		// While the dialog data is invalid, every label shows an empty value and the warning
		// button is hidden with its listeners removed, so stale counts and warnings are not left
		// on screen.
		if (!d_gridDlg.validateData(false, false)) {
			d_labCellsWithoutRefinement.setText(String.format(intl("Number of cells, ignoring refinement: %s"), ""));
			d_labMeshesAfterRefinement.setText(String.format(intl("Number of meshes, after refinement: %s"), ""));
			d_labCellsIncludingRefinement
					.setText(String.format(intl("Number of cells, including refinement: %s"), ""));
			d_labUnrefinedCells.setText(String.format(intl("Unrefined number of cells: %s"), ""));
			d_labTotalMeshesInModel.setText(String.format(intl("Total number of meshes in model: %s"), ""));
			d_labTotalCellsInModel.setText(String.format(intl("Total number of cells in model: %s"), ""));
			d_btnRefinementWarnings.setVisible(false);
			d_btnRefinementWarnings.clearListeners();
			return;
		}
		// d_currentGrid is the saved grid being edited, or null when a new mesh is being created;
		// newGrid is rebuilt from the dialog's current values.
		Grid oldGrid = d_currentGrid;
		Grid newGrid = d_gridDlg.getGrid();
		// The rebuilt grid keeps the saved grid's enabled flag, and a new mesh counts as enabled.
		newGrid.setEnabled(oldGrid == null ? true : oldGrid.isEnabled());
		// Swaps the saved grid (matched by identity) for newGrid in the model's list, or appends
		// newGrid when there is no saved grid, then keeps only enabled meshes. For example, with
		// model meshes A and B and B being edited, the list becomes A and newGrid; when creating a
		// mesh, it becomes A, B and newGrid.
		Collection<Grid> allGrids = Stream.concat(d_pyMod
				.getGridManager()
				.flatten(Grid.class)
				.stream()
				.map((grid) -> (grid != oldGrid ? grid : newGrid)),
				oldGrid == null ? Stream.of(newGrid) : Stream.<Grid>empty())
				.filter((grid) -> (grid.isEnabled()))
				.toList();
		Collection<GridRefinement> allRefinements = d_pyMod
				.getGridManager()
				.flatten(GridRefinement.class, (ref) -> (ref.isEnabled()));
		// Uses the default locale's grouping, so 1234567 is shown as 1,234,567 in an English
		// locale.
		Function<Long, String> formatCells = (i) -> NumberFormat.getNumberInstance(Locale.getDefault()).format(i);
		d_labCellsWithoutRefinement.setText(String.format(intl("Number of cells, ignoring refinement: %s"), formatCells
				.apply(newGrid.getNumCells())));
		// Cancels the computation started by the previous update before this one starts.
		if (d_cellCountCompute != null) {
			d_cellCountCompute.cancel();
		}
		// A fresh report for each run; the compute step fills it and the result handler and
		// warning dialog read it.
		WarningReport<SimError> warnings = SimError.makeWarningReport();
		d_cellCountCompute = BackgroundCompute.start(50L, () -> {
			return RefinementZoneUtil.refineMeshes(allGrids, allRefinements, warnings::addWarning);
		}, (results) -> {
			// The edited mesh's count after refinement is the number of leaves in its refinement
			// tree.
			d_labMeshesAfterRefinement
					.setText(String.format(intl("Number of meshes, after refinement: %s"), results
							.getTree(newGrid)
							.streamLeaves()
							.count()));
			d_labCellsIncludingRefinement
					.setText(String.format(intl("Number of cells, including refinement: %s"), formatCells
							.apply(RefinementZoneUtil.countCells(results, newGrid))));
			d_labUnrefinedCells.setText(String.format(intl("Unrefined number of cells: %s"), formatCells
					.apply(RefinementZoneUtil.countUnrefinedCells(results, newGrid))));
			d_labTotalMeshesInModel.setText(String.format(intl("Total number of meshes in model: %s"), results
					.streamLeaves()
					.count()));
			d_labTotalCellsInModel.setText(String.format(intl("Total number of cells in model: %s"), formatCells
					.apply(RefinementZoneUtil.countAllCells(results))));
			// Shows the button only when some warning names newGrid itself among its causes;
			// warnings about other meshes alone leave it hidden.
			boolean hasWarning = warnings.getWarnings().stream().flatMap((warning) -> {
				return warning.causeObjs.stream();
			}).anyMatch((obj) -> (obj == newGrid));
			if (hasWarning) {
				d_btnRefinementWarnings.setVisible(true);
				// Clearing first keeps repeated updates from stacking listeners on the same
				// button.
				d_btnRefinementWarnings.clearListeners();
				d_btnRefinementWarnings.addActionListener((evt) -> {
					var dlg = new WarningDlg<SimError>(EltaBex
							.getApp()
							.getActiveFrame(),
							intl("Mesh Refinement Warnings"),
							intl("There were some problems applying mesh refinements."),
							warnings);
					dlg.doModal();
				});
			}
			else {
				d_btnRefinementWarnings.clearListeners();
				d_btnRefinementWarnings.setVisible(false);
			}
		}, 500, () -> {
			d_labMeshesAfterRefinement.setText(String.format(
					intl("Number of meshes, after refinement: %s"),
					intl("Calculating...")));
			d_labCellsIncludingRefinement.setText(String.format(
					intl("Number of cells, including refinement: %s"),
					intl("Calculating...")));
			d_labUnrefinedCells.setText(String.format(
					intl("Unrefined number of cells: %s"),
					intl("Calculating...")));
			d_labTotalMeshesInModel.setText(String.format(
					intl("Total number of meshes in model: %s"),
					intl("Calculating...")));
			d_labTotalCellsInModel.setText(String.format(
					intl("Total number of cells in model: %s"),
					intl("Calculating...")));
			d_btnRefinementWarnings.setVisible(false);
			d_btnRefinementWarnings.clearListeners();
		});
	}

	private class UpdateComponentsListener implements PropertyChangeListener, ItemListener {
		public void propertyChange(PropertyChangeEvent evt) {
			updateTotalCells();
		}

		public void itemStateChanged(ItemEvent e) {
			updateTotalCells();
		}
	}

	public guiPanel getPanel() {
		return d_panel;
	}

	public String getPanelName() {
		return intl("Non-uniform");
	}

	/**
	 * Stores g as the grid being edited, then writes one table row per division entry: axis
	 * letter, cell count and value, with all X rows first, then Y, then Z.
	 */
	public void setValues(Grid g) {
		d_currentGrid = g;
		clearTable();
		final Unit unit = EltaBex.getApp().getUnitSystem().getLengthUnit();
		if (g != null) {
			MeshmakerGridCreator.MeshmakerEntry xEntries = buildEntryList(g.getXDivisions(), unit);
			MeshmakerGridCreator.MeshmakerEntry yEntries = buildEntryList(g.getYDivisions(), unit);
			MeshmakerGridCreator.MeshmakerEntry zEntries = buildEntryList(g.getZDivisions(), unit);

			int row = 0;
			MeshmakerGridCreator.MeshmakerEntry current;
			for (current = xEntries; current != null; current = current.next) {
				d_table.getModel().setValueAt(new String("X"), row, 0);
				d_table.getModel().setValueAt(current.numCells, row, 1);
				d_table.getModel().setValueAt(current.value, row, 2);
				row++;
			}
			for (current = yEntries; current != null; current = current.next) {
				d_table.getModel().setValueAt(new String("Y"), row, 0);
				d_table.getModel().setValueAt(current.numCells, row, 1);
				d_table.getModel().setValueAt(current.value, row, 2);
				row++;
			}
			for (current = zEntries; current != null; current = current.next) {
				d_table.getModel().setValueAt(new String("Z"), row, 0);
				d_table.getModel().setValueAt(current.numCells, row, 1);
				d_table.getModel().setValueAt(current.value, row, 2);
				row++;
			}
		}
		// With a null grid the table stays empty, and the recount still runs.
		updateTotalCells();
	}

	/**
	 * Builds the grid from the cell sizes that calcCellSizes derives from the table, tagged with
	 * the application's length unit.
	 */
	public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt) {
		calcCellSizes();
		final Unit unit = EltaBex.getApp().getUnitSystem().getLengthUnit();
		UnitDouble xs[] = new UnitDouble[d_XCells.length];
		UnitDouble ys[] = new UnitDouble[d_YCells.length];
		UnitDouble zs[] = new UnitDouble[d_ZCells.length];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = new UnitDouble(d_XCells[i], unit);
		}
		for (int i = 0; i < ys.length; i++) {
			ys[i] = new UnitDouble(d_YCells[i], unit);
		}
		for (int i = 0; i < zs.length; i++) {
			zs[i] = new UnitDouble(d_ZCells[i], unit);
		}
		return new Grid("Mesh", minPt, maxPt, xs, ys, zs);
	}

	/**
	 * Besides the inherited checks, the cell sizes on each axis must add up to that axis's bound
	 * length, and checking stops at the first axis that does not match.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}

		calcCellSizes();

		double extent;
		// Bound lengths, cell sums and the tolerance are all compared in the display unit of unit
		// source 0, with TOL converted from Geometry.LU.
		Unit dispUnit = UnitSystem.getSource(0).getUnit();

		extent = 0;
		double xLen = d_gridDlg.getMax(0).get(dispUnit) - d_gridDlg.getMin(0).get(dispUnit);
		double yLen = d_gridDlg.getMax(1).get(dispUnit) - d_gridDlg.getMin(1).get(dispUnit);
		double zLen = d_gridDlg.getMax(2).get(dispUnit) - d_gridDlg.getMin(2).get(dispUnit);
		for (int i = 0; i < d_XCells.length; i++) {
			extent += d_XCells[i];
		}
		double tol = UnitDouble.convert(TOL, Geometry.LU, dispUnit);
		// For example, bounds 0 to 10 with cells 3.3, 3.3 and 3.3 sum to 9.9, so the 0.1 gap fails
		// unless tol is at least 0.1.
		if (Math.abs(extent - xLen) > tol) {
			// showWarn only controls whether the message is shown; a mismatch returns false either
			// way.
			if (showWarn) {
				showDimensionError("X", extent, xLen, tol);
			}
			return false;
		}

		extent = 0;
		for (int i = 0; i < d_YCells.length; i++) {
			extent += d_YCells[i];
		}
		if (Math.abs(extent - yLen) > tol) {
			if (showWarn) {
				showDimensionError("Y", extent, yLen, tol);
			}
			return false;
		}

		extent = 0;
		for (int i = 0; i < d_ZCells.length; i++) {
			extent += d_ZCells[i];
		}
		if (Math.abs(extent - zLen) > tol) {
			if (showWarn) {
				showDimensionError("Z", extent, zLen, tol);
			}
			return false;
		}

		return true;
	}
}
