package eltabex.domain.signals;

import org.jscience.physics.units.Unit;

import eltabex.unitsystem.UnitSystem;

/** An input pin taking a number; it follows the unit of the connected output. */
public interface IDoubleInPin extends IInPin
{
    /** Re-expresses the pin's settings in the units of the given system. */
    void changeInputUnits(UnitSystem us);

    /** Called when the connected source's unit changes. */
    void updateInputUnit(Unit newUnit);
}
