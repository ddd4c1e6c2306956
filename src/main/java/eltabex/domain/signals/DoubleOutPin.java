/*
 * Numeric output pin that adds an int unit type to the base pin's name and source. The unit type
 * also takes part in restoring, equality and hashing.
 */
package eltabex.domain.signals;

import eltabex.Intl;

/** A numeric output pin of a fixed unit type; named "OUT" unless given a name. */
public class DoubleOutPin extends AOutPin implements IDoubleOutPin
{
    private static final long serialVersionUID = 1L;

    private int d_unitType;

    public DoubleOutPin(ISignalSource source, int unitType)
    {
        this(source, Intl.intl("OUT"), unitType);
    }

    public DoubleOutPin(ISignalSource source, String name, int unitType)
    {
        super(source, name);
        d_unitType = unitType;
    }

    @Override
    public int getUnitType() { return d_unitType; }

    @Override
    public void restoreFrom(IOutPin pin)
    {
        super.restoreFrom(pin);
        // The unit type is only copied from another numeric pin; a logic pin supplies just its
        // name.
        if (pin instanceof IDoubleOutPin dpin)
            d_unitType = dpin.getUnitType();
    }

    @Override
    public boolean equals(Object obj)
    {
        // The cast only runs after super.equals has confirmed that obj has exactly this class.
        return super.equals(obj) && ((DoubleOutPin) obj).d_unitType == d_unitType;
    }

    /**
     * Adds the unit type to the base hash, matching the fields that equals compares.
     */
    @Override
    public int hashCode() { return super.hashCode() + d_unitType; }
}
