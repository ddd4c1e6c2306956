package eltabex.domain.quantity;

import eltabex.Intl;

/** Where a quantity is measured. */
public enum QuantityType
{
    /**
     * The flag marks the HVAC network types. Only HVAC_DUCT and HVAC_NODE set it.
     */
    GAS(Intl.intl("Gas"), false),
    SOLID(Intl.intl("Solid"), false),
    PARTICLE(Intl.intl("Particle"), false),
    HVAC_DUCT(Intl.intl("HVAC Duct"), true),
    HVAC_NODE(Intl.intl("HVAC Node"), true),
    MISC(Intl.intl("Miscellaneous"), false);

    private final String d_desc;
    /** Whether the quantity is measured in an HVAC network. */
    public final boolean hvac;

    QuantityType(String desc, boolean hvac)
    {
        d_desc = desc;
        this.hvac = hvac;
    }

    @Override
    public String toString() { return d_desc; }
}
