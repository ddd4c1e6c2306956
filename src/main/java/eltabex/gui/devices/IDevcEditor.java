package eltabex.gui.devices;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;

/**
 * The part of the device dialog that knows one kind of device: it creates new devices, loads the
 * values of one or more devices into its panels and saves them back. {@link DevicePnl} adds the
 * panels every device shares (name, tags, control input, alarm, trip flags, geometry).
 *
 * @param <T> the kind of device edited
 */
public interface IDevcEditor<T extends IDevice>
{
    /** Whether the editor makes new devices or edits existing ones. */
    enum Mode { CREATE, EDIT }

    /** @return the name of the kind of device, for titles */
    String getDesc();

    /** @return the prefix of new devices' names */
    String getDefName();

    /** @return new devices made from the editor's values (usually one) */
    Collection<T> create();

    /** Shows the values of the devices; values they do not share show blank. */
    void load(Collection<T> devices);

    /** Writes the entered values into the devices; blank values leave the devices' own. */
    void save(Collection<T> devices);

    /** @return the panel with the values of this kind of device */
    guiPanel getDataPanel();

    /** @return the editor of the devices' location, or null for devices without one */
    IGeomEditor<? extends IGeom> createGeomEditor();

    /** @return the alarm panel of measuring devices, for the quantity of a new device */
    default AlarmInfoPanel createAlarmPanel()
    {
        // create must return at least one device, or next() throws.
        T devc = create().iterator().next();
        if (devc instanceof IMeasurer m && m.getQuantity(0) != null)
            return new AlarmInfoPanel(m.getQuantity(0));
        // This is the fallback for devices without a first quantity.
        return new AlarmInfoPanel(28, 0);
    }

    /** @return whether the alarm panel may be changed for the loaded devices */
    default boolean enableAlarmPanel()
    {
        return true;
    }

    default TripFlagsPanel createTripPanel()
    {
        return new TripFlagsPanel();
    }

    default RelativePnl createRelativePnl()
    {
        return new RelativePnl();
    }

    /**
     * @return the choice of the control or device that drives the device's input: it freezes the
     *         output of freezable devices and activates the others
     */
    default ControlSelPnl createCtrlInputPanel(PyroMod domain, NamePnl namePnl)
    {
        T devc = create().iterator().next();
        // No panel is offered for devices without a single logic input pin; callers get null.
        if (!(devc instanceof ISignalSink sink) || !(sink.getInputPin() instanceof OneLogicInPin))
            return null;
        boolean freeze = devc instanceof IFreezable;
        ControlSelPnl pnl = new ControlSelPnl(domain.getControls(),
            freeze ? Intl.intl("Freeze Output:") : Intl.intl("Activator:"),
            freeze ? Intl.intl("Freezes the output of the device when a control activates.")
                : Intl.intl("The device or control that activates this device."));
        // The probe device takes the entered name and is tied to the name field.
        if (namePnl != null && namePnl.save().isPresent())
        {
            devc.setName(namePnl.save().get());
            pnl.setNameSrc(namePnl.getNameField(), Arrays.asList(devc));
        }
        return pnl;
    }

    /**
     * Checks the entered values before they are saved into the devices.
     *
     * @param loadedObjs the devices being edited, or null when creating
     */
    default boolean validateData(Component parent, Collection<T> loadedObjs, boolean showWarn, boolean allowModify)
    {
        // By default, any values are accepted.
        return true;
    }

    /** @return the FDS record types shown in the dialog's preview */
    default Set<String> getFDSPreviewTypes()
    {
        return Set.of("DEVC", "PROP");
    }

    /** @return whether the dialog offers the additional FDS fields */
    default boolean getCustomEnabled()
    {
        return true;
    }

    /** @return whether the dialog shows the FDS preview */
    default boolean getPreviewEnabled()
    {
        return true;
    }
}
