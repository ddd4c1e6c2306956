/*
 * A gas point device fixed to the THERMOCOUPLE quantity, carrying four bead properties with
 * non-null defaults. Each property has a setter that fires changedEvt, and all four take part in
 * equals. getRestoreObject builds from name and location only, so it relies on imprint to copy the
 * bead values after the base state.
 */
package eltabex.domain.devices.measurers;

import java.util.Objects;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/** A gas point device measuring THERMOCOUPLE, with the bead's properties (FDS PROP BEAD_*). */
public class Thermocouple extends GasPointMeasurer
{
    static final long serialVersionUID = 1L;

    /**
     * The defaults are diameter 0.001, emissivity 0.85, density 8908 and specific heat 0.44. Each
     * is built through SIUS.newud except the plain emissivity.
     */
    private UnitDouble d_beadDiameter = SIUS.newud(0.001, 9);
    /**
     * A boxed Double, so unlike a primitive it can hold null, and equals compares it with
     * Objects.equals.
     */
    private Double d_emissivity = 0.85;
    private UnitDouble d_beadDensity = SIUS.newud(8908, 4);
    private UnitDouble d_beadSpecHeat = SIUS.newud(0.44, 11);

    public Thermocouple(String name, FreePointLoc loc)
    {
        super(name, Quantity.THERMOCOUPLE.create(), loc);
    }

    public UnitDouble getBeadDiameter() { return d_beadDiameter; }

    public void setBeadDiameter(UnitDouble d) { d_beadDiameter = d; changedEvt(); }

    public Double getEmissivity() { return d_emissivity; }

    public void setEmissivity(Double e) { d_emissivity = e; changedEvt(); }

    public UnitDouble getBeadDensity() { return d_beadDensity; }

    public void setBeadDensity(UnitDouble d) { d_beadDensity = d; changedEvt(); }

    public UnitDouble getBeadSpecHeat() { return d_beadSpecHeat; }

    public void setBeadSpecHeat(UnitDouble c) { d_beadSpecHeat = c; changedEvt(); }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Thermocouple t && super.equals(obj)
            && Objects.equals(d_beadDiameter, t.d_beadDiameter) && Objects.equals(d_emissivity, t.d_emissivity)
            && Objects.equals(d_beadDensity, t.d_beadDensity) && Objects.equals(d_beadSpecHeat, t.d_beadSpecHeat);
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public IDevice getRestoreObject()
    {
        return IImprintable.imprintOn(new Thermocouple(getName(), getLocation()), this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        pauseUpdates();
        super.imprint(refObject);
        // One cast serves all four setters, which run inside the paused span.
        Thermocouple t = (Thermocouple) refObject;
        setBeadDiameter(t.d_beadDiameter);
        setEmissivity(t.d_emissivity);
        setBeadDensity(t.d_beadDensity);
        setBeadSpecHeat(t.d_beadSpecHeat);
        resumeUpdates();
    }
}
