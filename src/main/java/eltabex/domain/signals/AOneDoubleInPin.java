package eltabex.domain.signals;

import org.jscience.physics.units.Unit;

import eltabex.unitsystem.UnitSystem;

/**
 * An input pin taking at most one numeric signal. Subclasses keep values in the input's unit and
 * re-express them when the unit changes.
 */
public abstract class AOneDoubleInPin extends AOneInPin implements IDoubleInPin
{
    private static final long serialVersionUID = 1L;

    protected AOneDoubleInPin(ISignalSink sink)
    {
        super(sink);
    }

    /**
     * Only numeric outputs can be connected to this pin.
     */
    @Override
    public boolean isCompatible(IOutPin pin) { return pin instanceof IDoubleOutPin; }

    /** Re-expresses the values in the system's unit for the connected output's unit type. */
    @Override
    public void changeInputUnits(UnitSystem us)
    {
        // Only numeric outputs carry a unit type. Each one's unit is looked up in the given system
        // and passed to the subclass hook.
        for (IOutPin pin : getConnections())
            if (pin instanceof IDoubleOutPin dpin)
                changeInputUnit(us.getUnit(dpin.getUnitType()));
    }

    /** The connected source's unit changed: values keep their meaning in the new unit. */
    @Override
    public void updateInputUnit(Unit newUnit) { }

    /** Puts the values in the given unit, keeping the numbers (a change of input). */
    protected void changeInputUnit(Unit unit) { }
}
