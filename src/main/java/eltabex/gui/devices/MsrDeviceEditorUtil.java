package eltabex.gui.devices;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.quantity.IQuantity;

/** Checks shared by the editors of measuring devices. */
final class MsrDeviceEditorUtil
{
    private MsrDeviceEditorUtil() { }

    /**
     * Checks a new quantity for edited measuring devices: when it changes the units of a device
     * whose output is connected elsewhere, the user confirms (the connected inputs take the new
     * units).
     *
     * @param newQuant the quantity entered, or null to keep each device's own
     */
    static boolean validateData(Component parent, Collection<? extends IMeasurer> loadedObjs, IQuantity newQuant,
        boolean showWarn, boolean allowModify)
    {
        // A null quantity keeps each device's own. Null devices means creating, and nothing is
        // connected yet.
        if (newQuant == null || loadedObjs == null)
            return true;
        int newUnit = newQuant.get().unitType;
        // Only a device whose first quantity has a different unit type and that has dependents
        // needs confirming.
        boolean connectedChange = loadedObjs.stream().anyMatch(m -> m.getNumMeasurements() > 0
            && m.getQuantity(0) != null && m.getQuantity(0).get().unitType != newUnit && hasDependents(m));
        // Without showWarn the change is accepted without asking.
        if (!connectedChange || !showWarn)
            return true;
        return JOptionPane.showConfirmDialog(parent,
            Intl.intl("The new quantity has different units. Inputs connected to this device will use the new units. Do you want to proceed?"),
            Intl.intl("Quantity Units Changed"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    private static boolean hasDependents(IMeasurer m)
    {
        // A device outside a domain has no dependents.
        return m.getDomain() != null && !m.getDomain().getDependencies(m).getDependents(m).isEmpty();
    }
}
