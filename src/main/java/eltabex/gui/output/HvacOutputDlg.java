/*
 * Edits HVAC output: node quantities in the upper table, duct quantities in the lower one, and an
 * output interval kept in the simulation's file output settings. A check box turns the output on
 * or off, and the tables, count labels, interval controls and reset button are linked to it.
 * loadHvacOutSettings treats a non-null interval as enabled, and taskSaveValues saves both
 * quantity selections and then writes the interval, or null when the box is unchecked, under one
 * undo session. FDSDefaultAction clears both tables and selects the quantities of a newly
 * constructed node or duct output object.
 */
package eltabex.gui.output;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.TypedProp;

public class HvacOutputDlg extends DualQuantitySetDlg {
    private static final long serialVersionUID = -4787108556148621714L;

    private final guiCheckBox                   d_enable         = new guiCheckBox(Intl.intl("Enable HVAC Output"));
    private final guiLabel                      d_intervalLbl    = new guiLabel(Intl.intl("Output Interval:"));
    /**
     * The initializer uses HVAC_OUTPUT_INTERVAL_RANGE declared below; as a static final it is set
     * when the class is initialized, before any instance field initializer runs.
     */
    private final ValueField<UnitDouble>        d_intervalFd     = ValueFields.udFld(UnitSystem.getSource(2),
            HVAC_OUTPUT_INTERVAL_RANGE);
    /**
     * Accepts intervals above 0.0 in the SI time unit.
     */
    public static final UnitDoubleVR            HVAC_OUTPUT_INTERVAL_RANGE     = UnitDoubleVR.above(0.0, SIUS.getInstance().getTimeUnit(), false);

    public HvacOutputDlg(PyroMod domain, JFrame owner, String title, AMeasurementSet nodeSet, AMeasurementSet ductSet, int maxNodeQuantities,
            int maxDuctQuantities, TypedProp<Integer> prefSizeX, TypedProp<Integer> prefSizeY) {
        // No reset actions are passed, so the base class creates a plain Clear Selection button
        // instead of the popup menu.
        super(domain, owner, title, Intl.intl("Node Quantities"), Intl.intl("Duct Quantities"), nodeSet, ductSet, maxNodeQuantities, maxDuctQuantities,
                prefSizeX, prefSizeY);

        getNumberTopQuantsChosen().setForeground(Color.BLUE);
        getNumberBotQuantsChosen().setForeground(Color.BLUE);
        {
            // layout the interface
            guiPanel mainPanel = getDialogPane();
            mainPanel.setLayout(new GridBagLayout());

            // Each component is linked to d_enable by its own LinkStatus.link call; the tables are
            // linked, not the scroll panes returned by getspEnabledQuantitiesTop and
            // getspEnabledQuantitiesBot.
            LinkStatus.link(d_enable, new Component[]{getQuantitiesTableTop()});
            LinkStatus.link(d_enable, new Component[]{getQuantitiesTableBot()});
            LinkStatus.link(d_enable, new Component[]{getNumberTopQuantsChosen()});
            LinkStatus.link(d_enable, new Component[]{getNumberBotQuantsChosen()});
            LinkStatus.link(d_enable, new Component[]{d_intervalLbl});
            LinkStatus.link(d_enable, new Component[]{d_intervalFd});
            LinkStatus.link(d_enable, new Component[]{getResetButton()});

            // Row 0 holds the check box and reset button, rows 1 and 2 the node table and its
            // count, row 3 the duct table, and row 4 the interval label, field and duct count; row
            // advances only on the last component of each row.
            int row = 0;
            GridBagUtil.add(mainPanel, d_enable, 0, row, 2, 1, 0,
                    12, 6, 0, 0, 0.0, 0.0,
                    17);
            GridBagUtil.add(mainPanel, getResetButton(), 2, row++, 1, 1, 0,
                    12, 6,
                    12, 0, 0.0, 0.0, 13);
            GridBagUtil.add(mainPanel, getspEnabledQuantitiesTop(), 0, row++, 3, 1, 0,
                    12, 6,
                    12, 1, 1.0, 1.0, 17);
            GridBagUtil.add(mainPanel, getNumberTopQuantsChosen(), 2, row++, 1, 1, 0,
                    12, 6,
                    12, 0, 1.0, 0.0, 13);
            GridBagUtil.add(mainPanel, getspEnabledQuantitiesBot(), 0, row++, 3, 1, 0,
                    12, 6,
                    12, 1, 1.0, 1.0, 17);
            GridBagUtil.add(mainPanel, d_intervalLbl, 0, row, 1, 1, 0,
                    12, 6,
                    12, 0, 0.0, 0.0, 17);
            // The interval field sits in column 1 of its label's row, while the duct count takes
            // column 2 of that same row.
            GridBagUtil.add(mainPanel, d_intervalFd, 1, row, 1, 1, 0,
                    0, 6, 12, 0,
                    0.0, 0.0, 17);
            
            GridBagUtil.add(mainPanel, getNumberBotQuantsChosen(), 2, row++, 1, 1, 0,
                    12, 6,
                    12, 0, 1.0, 0.0, 13);
            
        }

        loadHvacOutSettings();
    }

    /**
     * A null interval means HVAC output is off: the check box is cleared and the field shows 0.5
     * in the application's current time unit, so the field still holds a value when the box is
     * ticked.
     */
    private void loadHvacOutSettings() {
        SimParams.FileOutput fo = getFileOutput();
        if (fo.getDtHvacOutFile() != null) {
            d_intervalFd.setValue(fo.getDtHvacOutFile());
        } else { // default time interval
            d_intervalFd.setValue(new UnitDouble(0.5, EltaBex.getApp().getUnitSystem()
                    .getTimeUnit()));
        }

        boolean sel = fo.getDtHvacOutFile() != null;
        d_enable.setSelected(sel);
    }

    public void taskSaveValues(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo) {
        // Both quantity selections are saved through the base class's taskSave before the interval
        // is recorded in the same undo session.
        super.taskSave(undo); // Save the quantity selection first

        PyroMod mod = getPyroMod();
        // An unchecked box stores null, which loadHvacOutSettings reads back as disabled; a
        // checked box stores the field's value.
        UnitDouble newVal = d_enable.isSelected() ? d_intervalFd.getValue() : null;
        Tasks.taskReplaceRef(undo,
                getFileOutput().getDtHvacOutFile(), newVal,
                mod.getSimParams().getFileOutput()::setDtHvacOutFile);
    }

    // Reset action that replaces the selection with the FDS default node or duct quantities
    private static class FDSDefaultAction extends guiAction {
        private static final long serialVersionUID = -4066927347979838926L;

        public FDSDefaultAction(String name) {
            super(name);
         }
        /**
         * Reads the dialog from the DLG value; each branch clears both tables first and then
         * selects the matching default quantity set.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if (this.getValue(DLG) instanceof HvacNodeOutput) {
                HvacOutputDlg dlg = (HvacOutputDlg) this.getValue(DLG);
                dlg.clearSelection();
                dlg.setFDSDefaultSelectionNode();
            }
            if (this.getValue(DLG) instanceof HvacDuctOutput) {
                HvacOutputDlg dlg = (HvacOutputDlg) this.getValue(DLG);
                dlg.clearSelection();
                dlg.setFDSDefaultSelectionDuct();
            }
         }
    }
    
    /**
     * Takes the quantities of a newly constructed HvacNodeOutput as the default and passes them to
     * both tables through selectQuantities.
     */
    private void setFDSDefaultSelectionNode() {
        selectQuantities(new HvacNodeOutput().getQuantities());
    }
    
    /**
     * Same as the node default, but uses the quantities of a newly constructed HvacDuctOutput.
     */
    private void setFDSDefaultSelectionDuct() {
        selectQuantities(new HvacDuctOutput().getQuantities());
    }

}
