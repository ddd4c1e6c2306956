/*
 * Lists the surface kinds the user can create, each shown by a localized label through toString.
 * of maps an existing description to its kind, and newDesc builds a new description of a kind with
 * preset values.
 */
package eltabex.gui.surf;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.FlowSurfDesc;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.unitsystem.SIUS;

/** The kinds of surface the user can make. */
public enum SurfKind
{
    INERT(Intl.intl("Inert")),
    ADIABATIC(Intl.intl("Adiabatic")),
    BURNER(Intl.intl("Burner")),
    LAYERED(Intl.intl("Layered")),
    SUPPLY(Intl.intl("Supply")),
    EXHAUST(Intl.intl("Exhaust"));

    private final String d_label;

    SurfKind(String label) { d_label = label; }

    @Override
    public String toString() { return d_label; }

    /** @return the kind of a description, or null for a kind the user cannot make */
    public static SurfKind of(ISurfDesc desc)
    {
        // The kind is found by instanceof checks on the description's class, so a null desc
        // matches none and gives null.
        if (desc instanceof SurfDescStatic.Inert)
            return INERT;
        if (desc instanceof SurfDescStatic.Adiabatic)
            return ADIABATIC;
        if (desc instanceof BurnerSurfDesc)
            return BURNER;
        if (desc instanceof LayeredSurfDesc)
            return LAYERED;
        // Flow descriptions split into supply and exhaust by their d_supply flag; any other class
        // gives null.
        if (desc instanceof FlowSurfDesc f)
            return f.d_supply ? SUPPLY : EXHAUST;
        return null;
    }

    /** @return a description of this kind with typical values */
    public ISurfDesc newDesc()
    {
        return switch (this) {
            case INERT -> new SurfDescStatic.Inert();
            case ADIABATIC -> new SurfDescStatic.Adiabatic();
            case BURNER -> new BurnerSurfDesc(SIUS.newud(1000, 22), null, TempRegulation.newDefault(), null, null);
            case LAYERED -> LayeredSurfDesc.newDefault();
            // Supply and exhaust use the same constructor and differ only in the supply flag,
            // which is what of reads to map the description back to the same kind.
            case SUPPLY, EXHAUST -> new FlowSurfDesc(this == SUPPLY, FlowSurfDesc.Kind.VELOCITY, SIUS.newud(1, 8),
                null, null, null, null);
        };
    }
}
