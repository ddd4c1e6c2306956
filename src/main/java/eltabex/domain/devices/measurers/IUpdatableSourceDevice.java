/*
 * Source device whose measured quantity can be replaced, and which pushes the unit of its unit
 * type to the double input pins that depend on it.
 */
package eltabex.domain.devices.measurers;

import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.unitsystem.SIUS;

public interface IUpdatableSourceDevice extends ISourceDevice
{
    int getUnitType();
    void setQuantity(IQuantity quantity);

    /**
     * Uses the running application's unit system when one is present, and the SI system otherwise.
     */
    private Unit<?> interpretUnit(int newUnitType)
    {
        return EltaBex.getAppOpt().map(app -> app.getUnitSystem().getUnit(newUnitType))
            .orElse(SIUS.unit(newUnitType));
    }

    /**
     * Does nothing when the device is not in a domain. Dependents whose source is not an
     * IDoubleInPin are skipped.
     */
    default void updateDownstreamUnits()
    {
        if (getDomain() == null)
            return;
        Unit<?> newUnit = interpretUnit(getUnitType());

        DepSnapshot ds = getDomain().getDependencies(this);
        Set<Dependency> deps = ds.getDependents(this);
        for (Dependency dep : deps)
        {
            if (dep.source instanceof IDoubleInPin)
            {
                IDoubleInPin pin = (IDoubleInPin)dep.source;
                pin.updateInputUnit(newUnit);
            }
        }
    }
}
