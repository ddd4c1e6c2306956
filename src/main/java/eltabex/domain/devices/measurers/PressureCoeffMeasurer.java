/*
 * A solid point device fixed to the PRESSURE COEFFICIENT quantity, with a characteristic velocity
 * setting. The two-argument constructor supplies a default velocity and delegates to the full one.
 * The velocity takes part in equals, is passed to the new instance in getRestoreObject, and is
 * copied by imprint after the base state.
 */
package eltabex.domain.devices.measurers;

import java.util.Objects;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/** A solid point device measuring the PRESSURE COEFFICIENT for a characteristic velocity (FDS PROP CHARACTERISTIC_VELOCITY). */
public class PressureCoeffMeasurer extends SolidPointMeasurer
{
    static final long serialVersionUID = 1L;

    private UnitDouble d_characteristicVel;

    public PressureCoeffMeasurer(String name, AttachedPointLoc loc)
    {
        // The default velocity is the value 1.0, created through SIUS.newud.
        this(name, SIUS.newud(1.0, 8), loc);
    }

    public PressureCoeffMeasurer(String name, UnitDouble characteristicVel, AttachedPointLoc loc)
    {
        super(name, Quantity.PRESSURE_COEFFICIENT.create(), loc);
        d_characteristicVel = characteristicVel;
    }

    public UnitDouble getCharacteristicVel() { return d_characteristicVel; }

    /**
     * There is no range check: any value, including null, is stored and a change is reported.
     */
    public void setCharacteristicVel(UnitDouble v) { d_characteristicVel = v; changedEvt(); }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof PressureCoeffMeasurer p && super.equals(obj)
            && Objects.equals(d_characteristicVel, p.d_characteristicVel);
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public IDevice getRestoreObject()
    {
        return IImprintable.imprintOn(new PressureCoeffMeasurer(getName(), d_characteristicVel, getLocation()), this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        pauseUpdates();
        super.imprint(refObject);
        // Runs after super.imprint, so the base location is restored first, and all of it stays
        // inside the paused span.
        setCharacteristicVel(((PressureCoeffMeasurer) refObject).d_characteristicVel);
        resumeUpdates();
    }
}
