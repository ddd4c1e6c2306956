/*
 * Edits the boundary output settings: the inherited quantity table chooses which quantities are
 * written, and three extra fields hold the characteristic velocity for the pressure coefficient
 * and the temperature and emissivity for gauge heat flux. The constructor lays out the inherited
 * controls and the extra fields, then loadBoundariesValues fills the fields from the model's
 * Boundaries object. A table model listener calls updateSelection on every change, so each extra
 * group is visible only while its quantity is selected in the table. On save, taskSaveValues runs
 * the superclass save and then writes each extra value only when its quantity is in the selection.
 */
package eltabex.gui.output;

import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.IPyroObject;
import eltabex.domain.output.Boundaries;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class BoundariesDlg extends QuantitySetDlg {

    private static final long serialVersionUID = -271997241733077513L;

    /**
     * The model's boundary output, also handed to the superclass; it is read when loading the
     * fields and written through its setters when saving.
     */
    private final Boundaries                                        d_boundaries;
    private final ValueField<UnitDouble>                            d_charVelFld;
    private final ValueField<UnitDouble>                            d_gaugeTempFld;
    private final ValueField<Double>                                d_gaugeEmissivityFld;
    private final ComponentGroup                                    d_charVelGroup;
    private final ComponentGroup                                    d_gaugeTempGroup;

    public BoundariesDlg(JFrame owner, PyroMod model) {
        // Integer.MAX_VALUE is the integer argument given to the superclass with the measurement
        // set, and the last two arguments are the PyroPrefs entries named for the dialog's X and Y
        // size.
        super(owner, Intl.intl("Animated Boundary Quantities"), model.getBoundaryOutput(),
                Integer.MAX_VALUE, PyroPrefs.LastBndfDlgSizeX, PyroPrefs.LastBndfDlgSizeY);

        d_boundaries = model.getBoundaryOutput();

        // Both unit fields take their units from UnitSystem.getSource; index 8 here is the same
        // index used for the 1.0 velocity default in loadBoundariesValues.
        d_charVelFld = ValueFields.udFld(UnitSystem.getSource(8));
        d_gaugeTempFld = ValueFields.udFld(UnitSystem.getSource(1));
        // The temperature field accepts null, and its format ties null to the text "TMPA";
        // loadBoundariesValues sets null when gauge heat flux is not in the saved quantities.
        ValueFields.getFormat(d_gaugeTempFld).alias(null, "TMPA");
        d_gaugeTempFld.setNullAllowed(true);
        // Emissivity input is limited to the range between 0 and 1 built by DoubleVR.between.
        d_gaugeEmissivityFld = ValueFields.doubleFld(DoubleVR.between(0., 1., false, true));

        guiLabel charVelLbl = new guiLabel(Intl.intl("Characteristic Velocity for Pressure Coefficient:"));
        guiLabel gaugeTempLbl = new guiLabel(Intl.intl("Temperature for Measuring Gauge Heat Flux:"));
        guiLabel gaugeEmissLbl = new guiLabel(Intl.intl("Emissivity for Measuring Gauge Heat Flux:"));

        {
            // layout the interface
            guiPanel panel = getDialogPane();
            panel.setLayout(new GridBagLayout());

            int row = 0;
            // The top block fills rows 0 to 2, plus row 3 when the velocity sign row is present;
            // the quantity table is the only component given vertical weight, so it takes the
            // extra height on resize.
            GridBagUtil.add(panel, getResetButton(), 2, row++, 1, 1, 0, 12,
                    6, 12, 0, 0.0, 0.0, 13);
            GridBagUtil.add(panel, getspEnabledQuantities(), 0, row++, 3, 1, 0, 0,
                    6, 12, 1, 1.0, 1.0, 17);
            GridBagUtil.add(panel, getNumberQuansChosen(), 2, row++, 1, 1, 0, 12,
                    6, 12, 0, 1.0, 0.0, 13);
            // The velocity sign label and check box are added only when this set offers the
            // VELOCITY quantity.
            if (containsQauntity(Quantity.VELOCITY.create())) {
                GridBagUtil.add(panel, getVelSignLbl(), 0, row, 1, 1, 0, 12,
                        6, 12, 0, 0.0, 0.0, 17);
                GridBagUtil.add(panel, getVelSignCB(), 1, row++, 1, 1, 0, 0,
                        6, 12, 0, 0.0, 0.0, 17);
            }

            // Jumping to row 50 keeps the extra fields below the top block whether it ended at row
            // 3 or row 4; GridBagLayout gives the unused rows in between no height.
            row = 50;
            GridBagUtil.add(panel, charVelLbl, 0, row, 1, 1, 0, 6,
                    6, 6, 0, 0.0, 0.0, 17);
            GridBagUtil.add(panel, d_charVelFld, 1, row++, 1, 1, 0, 6,
                    6, 6, 0, 0.0, 0.0, 17);
            GridBagUtil.add(panel, gaugeTempLbl, 0, row, 1, 1, 0, 6,
                    6, 6, 0, 0.0, 0.0, 17);
            GridBagUtil.add(panel, d_gaugeTempFld, 1, row++, 1, 1, 0, 6,
                    6, 6, 0, 0.0, 0.0, 17);
            GridBagUtil.add(panel, gaugeEmissLbl, 0, row, 1, 1, 0, 6,
                    6, 6, 0, 0.0, 0.0, 17);
            GridBagUtil.add(panel, d_gaugeEmissivityFld, 1, row++, 1, 1, 0,
                    6, 6, 6, 0, 0.0, 0.0,
                    17);
        }
        // Each group pairs labels with their fields so updateSelection can show or hide them
        // together.
        d_charVelGroup = new ComponentGroup(charVelLbl, d_charVelFld);
        d_gaugeTempGroup = new ComponentGroup(gaugeTempLbl, d_gaugeTempFld, gaugeEmissLbl, d_gaugeEmissivityFld);

        // Packing happens before loadBoundariesValues calls updateSelection, so every extra field
        // is still visible and the minimum size is large enough to hold all of them.
        pack();
        setMinimumSize(getPreferredSize());

        // Show or hide the extra fields whenever the quantity selection changes
        getQuantitiesTable().getModel().addTableModelListener(e -> updateSelection());

        // loadBoundariesValues calls updateSelection itself, so the initial visibility of the
        // groups does not depend on a table event.
        loadBoundariesValues();
    }

    @Override
    protected String getTaskDesc() { return Intl.intl("Save Boundary Quantities"); }

    /**
     * Visibility follows the current table selection through isMsrSelected, not the saved
     * Boundaries, so ticking gauge heat flux shows its temperature and emissivity fields before
     * anything is saved.
     */
    protected void updateSelection() {
        d_gaugeTempGroup.setVisible(isMsrSelected(Quantity.GAUGE_HEAT_FLUX.create()));
        d_charVelGroup.setVisible(isMsrSelected(Quantity.PRESSURE_COEFFICIENT.create()));
    }

    /**
     * Values come from the saved Boundaries only when its saved quantity list already contains the
     * quantity; otherwise defaults are shown: 1.0 in unit source 8 for the velocity, null for the
     * temperature and the Boundaries default for emissivity.
     */
    public void loadBoundariesValues() {
        // Pressure Coefficient
        if (d_boundaries.getQuantities().contains(Quantity.PRESSURE_COEFFICIENT.create())) d_charVelFld.setValue(d_boundaries.getPressCoeffCharVel());
        else d_charVelFld.setValue(SIUS.newud(1.0, 8));

        // Gauge Heat Flux
        if (d_boundaries.getQuantities().contains(Quantity.GAUGE_HEAT_FLUX.create())) {
            d_gaugeTempFld.setValue(d_boundaries.getGaugeTemperature());
            d_gaugeEmissivityFld.setValue(d_boundaries.getGaugeEmissivity());
        }
        else {
            d_gaugeTempFld.setValue(null);
            d_gaugeEmissivityFld.setValue(Boundaries.getDefaultPropGaugeEmissivity());
        }
        updateSelection();
    }

    @Override
    public void taskSaveValues(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo) {
        super.taskSaveValues(undo);
        // The selection is copied into a HashSet for the contains checks, which rely on
        // IQuantity's equals and hashCode because each check uses the result of a separate
        // create() call.
        Set<IQuantity> quantities = new HashSet<>(getSelectedQuantities());

        // Pressure Coefficient
        if (quantities.contains(Quantity.PRESSURE_COEFFICIENT.create())) {
            // A deselected quantity leaves its stored value untouched; only a selected one has its
            // old value, the field's new value and the setter passed to Tasks.taskReplaceRef under
            // the undo session.
            Tasks.taskReplaceRef(undo, d_boundaries.getPressCoeffCharVel(), (UnitDouble) d_charVelFld.getValue(), d_boundaries::setPressCoeffCharVel);
        }

        // Gauge Heat Flux
        if (quantities.contains(Quantity.GAUGE_HEAT_FLUX.create())) {
            // The temperature field permits null, so null can be passed here as the new gauge
            // temperature.
            Tasks.taskReplaceRef(undo, d_boundaries.getGaugeTemperature(), (UnitDouble) d_gaugeTempFld.getValue(),
                    d_boundaries::setGaugeTemperature);

            // The stored emissivity is boxed with Double.valueOf so that both value arguments are
            // Double.
            Tasks.taskReplaceRef(undo, Double.valueOf(d_boundaries.getGaugeEmissivity()), (Double) d_gaugeEmissivityFld.getValue(),
                    d_boundaries::setGaugeEmissivty);
        }
    }
}
