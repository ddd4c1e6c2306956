package eltabex.domain.variant;

import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/** The choice of a constant value of a unit type; the initial value may be null (none yet). */
public class ConstProfile extends AProfile
{
    private final int d_unitType;
    private final UnitDouble d_defValue;

    public ConstProfile(String name, int unitType, UnitDouble defValue)
    {
        super(name);
        d_unitType = unitType;
        d_defValue = defValue;
    }

    public int getUnitType() { return d_unitType; }

    public UnitDouble getDefaultValue() { return d_defValue; }

    @Override
    public Variant.Type getType() { return Variant.Type.CONSTANT; }

    /** @return the constant initial value (zero in SI when none was given). */
    @Override
    public Variant getDefault()
    {
        // With no initial value, this gives zero in the SI unit of the unit type.
        return Variant.constant(d_defValue != null ? d_defValue : SIUS.newud(0.0, d_unitType));
    }
}
