package eltabex.gui.devices;

import java.util.Optional;

import eltabex.Intl;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.quantity.IQuantity;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * The alarm of a measuring device: whether the device trips an alarm output, the set point (in the
 * units of the measured value), the direction of the trip and the trip flags. The enable box has a
 * third, mixed state for devices that differ; saving then leaves their alarms as they are.
 */
public class AlarmInfoPanel extends guiPanel
{
    private static final long serialVersionUID = 1L;

    /** The unit type of the set point, worked out from the measured quantity, and the last loaded alarm. */
    public static class AlarmInfoPanelModel
    {
        private int d_unitType;
        private AlarmInfo d_info;

        public AlarmInfoPanelModel(int unitType)
        {
            d_unitType = unitType;
        }

        public int getUnitType() { return d_unitType; }

        public void setUnitType(int unitType) { d_unitType = unitType; }

        public AlarmInfo getAlarmInfo() { return d_info; }

        /** Takes the units of the quantity (no units for none). */
        public void load(IQuantity msr, AlarmInfo ai)
        {
            // With no quantity, unit type 28 is used, as in the panel constructor.
            load(msr == null ? 28 : msr.get().unitType, ai);
        }

        public void load(int unitType, AlarmInfo ai)
        {
            d_unitType = unitType;
            d_info = ai;
        }
    }

    /**
     * The order matters: index 1 means a descending trip, in both load and save.
     */
    private static final String[] DIRECTIONS = {Intl.intl("Rising above set point"), Intl.intl("Falling below set point")};

    private final AlarmInfoPanelModel d_model;
    private final guiMultiStateCheckBox d_enableCB = new guiMultiStateCheckBox(Intl.intl("Enable setpoint"));
    private final ValueField<UnitDouble> d_setpoint;
    private final guiComboBox<String> d_direction = new guiComboBox<>(DIRECTIONS);
    private final guiMultiStateCheckBox d_latchCB = new guiMultiStateCheckBox(Intl.intl("Trigger only once"));
    private final guiMultiStateCheckBox d_initOnCB = new guiMultiStateCheckBox(Intl.intl("Initially activated"));

    public AlarmInfoPanel(IQuantity msr)
    {
        this(0, new AlarmInfoPanelModel(msr == null ? 28 : msr.get().unitType));
    }

    /** @param options reserved, 0 */
    public AlarmInfoPanel(int unitType, int options)
    {
        this(options, new AlarmInfoPanelModel(unitType));
    }

    /** @param options reserved, 0 */
    public AlarmInfoPanel(int options, AlarmInfoPanelModel model)
    {
        d_model = model;
        // The field starts in the model's unit type. Later loads change only its unit source.
        d_setpoint = ValueFields.udFld(SIUS.newud(0, model.getUnitType()), UnitSystem.getSource(model.getUnitType()));
        d_enableCB.addItemListener(e -> updateEnabled());

        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(d_enableCB, 0);
        gb.indent();
        gb.addRow(Intl.intl("Setpoint:"), d_setpoint, 0);
        gb.addRow(Intl.intl("Activate when:"), d_direction, 0);
        gb.addRow(d_latchCB, 0);
        gb.addRow(d_initOnCB, 0);
        gb.unindent();
        gb.finalizeRows();
        // Starts with no alarm: the enable box is unchecked, the flags are default and the set
        // point is 0.
        load(model.getUnitType(), null, false);
    }

    private void updateEnabled()
    {
        // The alarm fields are live only when the panel is enabled and the box is fully checked. A
        // mixed or unchecked box disables them.
        boolean on = isEnabled() && d_enableCB.getState() == guiMultiStateCheckBox.CHECKED;
        d_setpoint.setEnabled(on);
        d_direction.setEnabled(on);
        d_latchCB.setEnabled(on);
        d_initOnCB.setEnabled(on);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // The enable box follows the panel. updateEnabled runs after super so isEnabled already
        // shows the new value.
        d_enableCB.setEnabled(enabled);
        updateEnabled();
    }

    /** Shows the alarm (none when null) of devices measuring the quantity. */
    public void load(IQuantity msr, AlarmInfo ai)
    {
        load(msr, ai, false);
    }

    /** @param mixed whether the devices differ in their alarms (the enable box shows mixed) */
    public void load(IQuantity msr, AlarmInfo ai, boolean mixed)
    {
        // The model is loaded first because the unit type comes from it.
        d_model.load(msr, ai);
        load(d_model.getUnitType(), ai, mixed);
    }

    private void load(int unitType, AlarmInfo ai, boolean mixed)
    {
        // The unit source is set before the value so the set point is shown in the new units.
        ValueFields.setUnitSource(d_setpoint, UnitSystem.getSource(unitType));
        // A mixed box still fills the fields, from the alarm or from defaults when it is null.
        if (mixed)
            d_enableCB.setState(guiMultiStateCheckBox.MIXED);
        else
            d_enableCB.setSelected(ai != null);
        // No alarm, or an alarm without a set point, shows default flags and a zero set point in
        // the current unit type.
        int flags = ai == null ? TripFlags.DEFAULT : ai.tripFlags;
        d_setpoint.setValue(ai == null || ai.setpoint == null ? SIUS.newud(0, unitType) : ai.setpoint);
        d_direction.setSelectedIndex(TripFlags.descending(flags) ? 1 : 0);
        d_latchCB.setSelected(TripFlags.latch(flags));
        d_initOnCB.setSelected(TripFlags.initiallyOn(flags));
        updateEnabled();
    }

    /** Shows the set point in the units of another quantity. */
    public void setCurrentMsr(IQuantity msr)
    {
        // Keeps the loaded alarm. Only the unit type changes.
        d_model.load(msr, d_model.getAlarmInfo());
        ValueFields.setUnitSource(d_setpoint, UnitSystem.getSource(d_model.getUnitType()));
    }

    public void setCurrentUnitType(int unitType)
    {
        d_model.setUnitType(unitType);
        ValueFields.setUnitSource(d_setpoint, UnitSystem.getSource(unitType));
    }

    /**
     * @return 0 for no alarm, 1 for an alarm, 2 when the alarms are left as they are (the devices
     *         differ, or the panel is disabled)
     */
    public int getEnableAlarmCBState()
    {
        // A disabled panel reports mixed, so saving leaves the alarms untouched.
        return isEnabled() ? d_enableCB.getState() : guiMultiStateCheckBox.MIXED;
    }

    /** @return the entered alarm, or empty when the alarm is off or left as it is */
    public Optional<AlarmInfo> save()
    {
        // Empty means either off or unchanged. Callers tell these apart with
        // getEnableAlarmCBState. A blank set point also gives empty.
        if (getEnableAlarmCBState() != guiMultiStateCheckBox.CHECKED || d_setpoint.getValue() == null)
            return Optional.empty();
        // Index 1 of DIRECTIONS is the falling (descending) trip.
        int flags = TripFlags.toFlags(d_latchCB.isSelected(), d_initOnCB.isSelected(), d_direction.getSelectedIndex() == 1);
        return Optional.of(new AlarmInfo(d_setpoint.getValue(), flags));
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // The set point is checked only when the alarm is fully enabled. A mixed or off box skips
        // it.
        if (d_enableCB.getState() == guiMultiStateCheckBox.CHECKED && !d_setpoint.validateData(showWarn, allowModify))
            return false;
        return super.validateData(showWarn, allowModify);
    }
}
