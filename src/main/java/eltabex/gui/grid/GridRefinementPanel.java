/*
 * Edits the bounding box and refinement amount of one mesh refinement zone, and shows live mesh
 * and cell counts for the model as it would be with the edit applied. Any change to a coordinate
 * field or the amount combo runs updateTotalCells. That method checks the bounds, builds an
 * unsaved GridRefinement from the fields and swaps it in for the stored zone. It then runs the
 * mesh refinement as a background job and fills the labels and warning button from the results.
 * setValues loads a zone, or defaults for a new one, and getGridRefinement reads the fields back
 * out.
 */
package eltabex.gui.grid;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.Box;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.APyroObject;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinement;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.SimError;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.BackgroundCompute;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.WarningReport;

public class GridRefinementPanel extends guiPanel {

    /**
     * Source of the grid manager, whose enabled grids and refinement zones feed each count.
     */
    private final PyroMod d_pyMod = EltaBex.getApp().getMediator();
    /**
     * The zone being edited, or null when the dialog creates a new one. Its identity decides which
     * stored zone the edit replaces, and its name is carried into getGridRefinement.
     */
    private GridRefinement d_currentRefinement;

    /**
     * All six bound fields use unit source 0, the same source setValues uses for its default unit
     * when no zone is given.
     */
    private final ValueField<UnitDouble> d_minX = ValueFields.udFld(UnitSystem.getSource(0));
    private final ValueField<UnitDouble> d_minY = ValueFields.udFld(UnitSystem.getSource(0));
    private final ValueField<UnitDouble> d_minZ = ValueFields.udFld(UnitSystem.getSource(0));
    private final ValueField<UnitDouble> d_maxX = ValueFields.udFld(UnitSystem.getSource(0));
    private final ValueField<UnitDouble> d_maxY = ValueFields.udFld(UnitSystem.getSource(0));
    private final ValueField<UnitDouble> d_maxZ = ValueFields.udFld(UnitSystem.getSource(0));

    /**
     * Each amount is listed by its name with its description alongside.
     */
    private final guiComboBox<GridRefinement.RefinementAmount> d_refinementAmount = guiUtil.newCombo(
            m -> new Pair<>(m.getName(), m.getDesc()), GridRefinement.RefinementAmount.values());

    private final guiLabel d_labMeshesWithinRefinement = new guiLabel();
    private final guiLabel d_labCellsIncludingEmbedded = new guiLabel();
    private final guiLabel d_labCellsOutsideEmbedded = new guiLabel();
    private final guiLabel d_labTotalMeshesInModel = new guiLabel();
    private final guiLabel d_labTotalCellsInModel = new guiLabel();

    /**
     * Hidden unless the last finished count reports a problem caused by the zone being edited.
     */
    private final HTMLBtn d_btnRefinementWarnings = new HTMLBtn(Intl.intl(
            "There were some problems applying this refinement zone."));

    public GridRefinementPanel() {
        super(new MigLayout("gapx 12"));

        guiPanel headerPanel = new guiPanel(new MigLayout("insets 0, gapx 12, gapy 6"));
        headerPanel.setFocusTraversalPolicy(new CoordsFocusTP());
        headerPanel.setFocusTraversalPolicyProvider(true);

        headerPanel.add(new guiLabel(Intl.intl("Refinement Zone Boundary:")), "span, wrap 12");
        headerPanel.add(Box.createHorizontalGlue());
        headerPanel.add(new guiLabel(Intl.intl("Min X:")));
        headerPanel.add(d_minX);
        headerPanel.add(new guiLabel(Intl.intl("Min Y:")));
        headerPanel.add(d_minY);
        headerPanel.add(new guiLabel(Intl.intl("Min Z:")));
        headerPanel.add(d_minZ, "wrap");
        headerPanel.add(Box.createHorizontalGlue());
        headerPanel.add(new guiLabel(Intl.intl("Max X:")));
        headerPanel.add(d_maxX);
        headerPanel.add(new guiLabel(Intl.intl("Max Y:")));
        headerPanel.add(d_maxY);
        headerPanel.add(new guiLabel(Intl.intl("Max Z:")));
        headerPanel.add(d_maxZ, "wrap");

        add(headerPanel, "span, wrap 12");
        add(new guiSeparator(), "span, growx, wrap 12");

        add(new guiLabel(Intl.intl("Refinement:")));
        add(d_refinementAmount, "span, wrap 12");

        add(d_labMeshesWithinRefinement, "span, wrap 6");
        add(d_labCellsIncludingEmbedded, "span, wrap 6");
        add(d_labCellsOutsideEmbedded, "span, wrap 6");
        add(d_labTotalMeshesInModel, "span, wrap 6");
        add(d_labTotalCellsInModel, "span, wrap 6");
        add(d_btnRefinementWarnings, "span, wrap");

        UpdateComponentsListener ucl = new UpdateComponentsListener();
        d_minX.addValueChangeListener(ucl);
        d_minY.addValueChangeListener(ucl);
        d_minZ.addValueChangeListener(ucl);
        d_maxX.addValueChangeListener(ucl);
        d_maxY.addValueChangeListener(ucl);
        d_maxZ.addValueChangeListener(ucl);
        d_refinementAmount.addItemListener(ucl);
    }

    /**
     * The most recent count job. It is kept so a new edit can cancel the running one before it
     * overwrites the labels with results for old bounds.
     */
    private BackgroundCompute<RefinementZoneUtil.RefinementResults> d_cellCountCompute;

    public void updateTotalCells() {
        // Invalid bounds blank every count and hide the warning button instead of starting a job.
        // The false flags keep this check silent and leave the fields untouched while the user
        // types.
        if (!validateData(false, false)) {
            d_labMeshesWithinRefinement
                    .setText(String.format(Intl.intl("Number of meshes inside refinement: %s"), ""));
            d_labCellsIncludingEmbedded.setText(
                    String.format(Intl.intl("Number of cells, including embedded refinement: %s"), ""));
            d_labCellsOutsideEmbedded
                    .setText(String.format(Intl.intl("Number of cells outside embedded refinement: %s"), ""));

            d_labTotalMeshesInModel.setText(String.format(Intl.intl("Total number of meshes in model: %s"), ""));
            d_labTotalCellsInModel.setText(String.format(Intl.intl("Total number of cells in model: %s"), ""));

            d_btnRefinementWarnings.clearListeners();
            d_btnRefinementWarnings.setVisible(false);
            return;
        }

        GridRefinement oldRefinement = d_currentRefinement;
        GridRefinement newRefinement = getGridRefinement();
        // The edit keeps the stored zone's enabled state, and a brand-new zone counts as enabled.
        // A disabled zone is filtered out below.
        newRefinement.setEnabled(oldRefinement == null || oldRefinement.isEnabled());

        // Only enabled grids are refined and counted.
        Collection<Grid> allGrids = d_pyMod.getGridManager().flatten(Grid.class, APyroObject::isEnabled);
        // Replaces the stored refinement with the unsaved edit by reference (or adds a brand-new
        // zone), then drops disabled zones, so counts reflect the model as it would be after
        // applying this dialog without changing the model.
        Collection<GridRefinement> allRefinements = Stream.concat(d_pyMod.getGridManager().flatten(GridRefinement.class).stream()
                .map(refinement -> (refinement != oldRefinement) ? refinement : newRefinement),
                oldRefinement == null ? Stream.of(newRefinement) : Stream.empty())
                .filter(APyroObject::isEnabled).toList();

        // Uses locale grouping, so 1234567 cells shows as "1,234,567" under a US locale.
        Function<Long, String> formatCells = i -> NumberFormat.getNumberInstance(Locale.getDefault()).format(i);

        // Cancelled first so results for earlier bounds cannot land after this job starts.
        if (d_cellCountCompute != null) {
            d_cellCountCompute.cancel();
        }

        // A new report for each run. The warning button's listener captures it, so the dialog
        // shows only this run's warnings.
        WarningReport<SimError> warnings = SimError.makeWarningReport();

        // The first callback computes the refined mesh trees, collecting warnings into the report.
        // The second writes the labels from the results. The last sets every label to a
        // calculating placeholder and hides the warning button.
        d_cellCountCompute = BackgroundCompute.start(50, () -> {
            return RefinementZoneUtil.refineMeshes(allGrids, allRefinements, warnings::addWarning);
        }, (results) -> {
            // Looks up the tree by the same newRefinement instance that was put into
            // allRefinements, and counts its leaves as the meshes inside the zone.
            d_labMeshesWithinRefinement.setText(
                    String.format(Intl.intl("Number of meshes inside refinement: %s"), results.getTree(newRefinement).streamLeaves().count()));
            // The edited zone's cell count with embedded refinement included; the next label gives
            // the count without it.
            d_labCellsIncludingEmbedded.setText(String.format(Intl
                    .intl("Number of cells, including embedded refinement: %s"), formatCells
                            .apply(RefinementZoneUtil.countCells(results, newRefinement))));

            d_labCellsOutsideEmbedded.setText(String.format(
                    Intl.intl("Number of cells outside embedded refinement: %s"),
                    formatCells.apply(RefinementZoneUtil.countUnrefinedCells(results, newRefinement))));

            // Model totals cover every leaf mesh across all enabled grids and zones.
            d_labTotalMeshesInModel
                    .setText(String.format(Intl.intl("Total number of meshes in model: %s"), results.streamLeaves().count()));
            d_labTotalCellsInModel.setText(String.format(Intl.intl("Total number of cells in model: %s"),
                    formatCells.apply(RefinementZoneUtil.countAllCells(results))));

            // Matches cause objects by reference, so warnings caused only by other zones or grids
            // leave the button hidden. The dialog still lists the whole report.
            boolean hasWarning = warnings.getWarnings().stream().flatMap(w -> w.causeObjs.stream())
                    .anyMatch(o -> o == newRefinement);

            if (hasWarning) {
                d_btnRefinementWarnings.setVisible(true);
                // Cleared before adding so repeated runs do not stack several dialog listeners on
                // the button.
                d_btnRefinementWarnings.clearListeners();
                d_btnRefinementWarnings.addActionListener(evt -> {
                    WarningDlg<SimError> dlg = new WarningDlg<>(EltaBex.getApp().getActiveFrame(),
                            Intl.intl("Mesh Refinement Warnings"),
                            Intl.intl("There were some problems applying mesh refinements."), warnings);
                    dlg.doModal();
                });
            } else {
                d_btnRefinementWarnings.clearListeners();
                d_btnRefinementWarnings.setVisible(false);
            }

        }, 500, () -> {
            d_labMeshesWithinRefinement
                    .setText(String.format(Intl.intl("Number of meshes inside refinement: %s"), Intl.intl("Calculating...")));
            d_labCellsIncludingEmbedded.setText(String
                    .format(Intl.intl("Number of cells, including embedded refinement: %s"), Intl.intl("Calculating...")));
            d_labCellsOutsideEmbedded.setText(String
                    .format(Intl.intl("Number of cells outside embedded refinement: %s"), Intl.intl("Calculating...")));
            d_labTotalMeshesInModel
                    .setText(String.format(Intl.intl("Total number of meshes in model: %s"), Intl.intl("Calculating...")));
            d_labTotalCellsInModel.setText(
                    String.format(Intl.intl("Total number of cells in model: %s"), Intl.intl("Calculating...")));
            d_btnRefinementWarnings.setVisible(false);
            d_btnRefinementWarnings.clearListeners();
        });
    }

    /**
     * Routes both field value changes and combo selection changes to the same recount.
     */
    private class UpdateComponentsListener implements PropertyChangeListener, ItemListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            updateTotalCells();
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            updateTotalCells();
        }
    }

    /**
     * A null zone means a new one: a 0 to 1 box on each axis in the source-0 unit with X2
     * refinement. The zone is stored before the fields change, so any recount triggered while
     * loading swaps in the right stored zone.
     */
    public void setValues(GridRefinement refinement) {
        d_currentRefinement = refinement;
        if (refinement != null) {

            d_minX.setValue(refinement.getMinPoint().xu());
            d_minY.setValue(refinement.getMinPoint().yu());
            d_minZ.setValue(refinement.getMinPoint().zu());
            d_maxX.setValue(refinement.getMaxPoint().xu());
            d_maxY.setValue(refinement.getMaxPoint().yu());
            d_maxZ.setValue(refinement.getMaxPoint().zu());
            d_refinementAmount.setSelectedItem(refinement.getRefinementAmount());

        } else {
            Unit u = UnitSystem.getSource(0).getUnit();
            d_minX.setValue(new UnitDouble(0.0, u));
            d_minY.setValue(new UnitDouble(0.0, u));
            d_minZ.setValue(new UnitDouble(0.0, u));
            d_maxX.setValue(new UnitDouble(1.0, u));
            d_maxY.setValue(new UnitDouble(1.0, u));
            d_maxZ.setValue(new UnitDouble(1.0, u));
            d_refinementAmount.setSelectedItem(GridRefinement.RefinementAmount.X2);
        }
        // Recounts once all six bounds and the amount are loaded.
        updateTotalCells();
    }

    /**
     * Builds a new zone from the fields on every call, with the enabled state left to the caller
     * as updateTotalCells does. It keeps the edited zone's name, or uses a default name for a new
     * zone.
     */
    public GridRefinement getGridRefinement() {
        UnitPoint3D minPt = new UnitPoint3D(d_minX.getValue(), d_minY.getValue(), d_minZ.getValue());
        UnitPoint3D maxPt = new UnitPoint3D(d_maxX.getValue(), d_maxY.getValue(), d_maxZ.getValue());
        return new GridRefinement(
                d_currentRefinement != null ? d_currentRefinement.getName() : Intl.intl("Mesh Refinement"), minPt,
                maxPt, d_refinementAmount.getSelectedItem());
    }

    // Tabs through each axis's min and max field before moving to the next axis.
    private class CoordsFocusTP extends FocusTraversalPolicy {
        /**
         * Moves min X, max X, min Y, max Y, min Z, max Z in turn. After max Z it returns null, and
         * any other component leads to min X.
         */
        @Override
        public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
            if (aComponent.equals(d_minX)) return d_maxX;
            if (aComponent.equals(d_maxX)) return d_minY;
            if (aComponent.equals(d_minY)) return d_maxY;
            if (aComponent.equals(d_maxY)) return d_minZ;
            if (aComponent.equals(d_minZ)) return d_maxZ;
            if (aComponent.equals(d_maxZ)) return null;
            return d_minX;
        }

        /**
         * The reverse of the forward order. Min X has no predecessor, and anything outside the six
         * fields goes back to min X.
         */
        @Override
        public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
            if (aComponent.equals(d_minX)) return null;
            if (aComponent.equals(d_maxX)) return d_minX;
            if (aComponent.equals(d_minY)) return d_maxX;
            if (aComponent.equals(d_maxY)) return d_minY;
            if (aComponent.equals(d_minZ)) return d_maxY;
            if (aComponent.equals(d_maxZ)) return d_minZ;
            return d_minX;
        }

        @Override
        public Component getDefaultComponent(Container focusCycleRoot) {
            return d_minX;
        }

        @Override
        public Component getLastComponent(Container focusCycleRoot) {
            return d_maxZ;
        }

        @Override
        public Component getFirstComponent(Container focusCycleRoot) {
            return d_minX;
        }

    }

    /**
     * Runs the inherited checks first, then requires min below max on X, Y and Z in that order.
     * Only the first failing axis is flagged, and its min field gets the message. Comparisons
     * allow a 1e-6 tolerance, so a min equal to its max is rejected.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }
        if (d_minX.getValue().ge(d_maxX.getValue(), 1e-6)) {
            return PyroGuiUtil.invalidateFld(this, showWarn, allowModify, d_minX, Intl.intl("Min X must be less than Max X."));
        }
        if (d_minY.getValue().ge(d_maxY.getValue(), 1e-6)) {
            return PyroGuiUtil.invalidateFld(this, showWarn, allowModify, d_minY, Intl.intl("Min Y must be less than Max Y."));
        }
        if (d_minZ.getValue().ge(d_maxZ.getValue(), 1e-6)) {
            return PyroGuiUtil.invalidateFld(this, showWarn, allowModify, d_minZ, Intl.intl("Min Z must be less than Max Z."));
        }
        return true;
    }
}
