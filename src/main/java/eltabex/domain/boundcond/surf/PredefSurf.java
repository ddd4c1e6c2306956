package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.util.function.Supplier;

/** The surfaces every model has; their names and kinds cannot be changed. */
public enum PredefSurf
{
    /**
     * Several entries share a colour. Only the name tells them apart, and fromName matches it
     * exactly, spaces and case included.
     */
    ADIABATIC("ADIABATIC", new Color(255, 204, 102), SurfDescStatic.Adiabatic::new),
    INERT("INERT", new Color(255, 204, 102), SurfDescStatic.Inert::new),
    OPEN("OPEN", new Color(255, 0, 255), SurfDescStatic.Open::new),
    MIRROR("MIRROR", new Color(255, 0, 255), SurfDescStatic.Mirror::new),
    PERIODIC("PERIODIC", new Color(255, 0, 255), SurfDescStatic.Periodic::new),
    PERIODIC_FLOW_ONLY("PERIODIC FLOW ONLY", new Color(255, 0, 255), SurfDescStatic.PeriodicFlowOnly::new),
    HVAC("HVAC", new Color(51, 153, 255), SurfDescStatic.Hvac::new);

    /** The surface name (FDS SURF ID). */
    public final String name;
    public final Color color;
    /**
     * A supplier is kept so that each newDesc call builds a fresh description instead of sharing
     * one.
     */
    private final Supplier<SurfDescStatic> d_desc;

    PredefSurf(String name, Color color, Supplier<SurfDescStatic> desc)
    {
        // This field holds the FDS id, while Enum.name() returns the constant's name. The two
        // differ for PERIODIC_FLOW_ONLY.
        this.name = name;
        this.color = color;
        d_desc = desc;
    }

    public SurfDescStatic newDesc() { return d_desc.get(); }

    /** @return a new surface object for this predefined surface */
    public Surface createSurface() { return new Surface(name, color, null, newDesc()); }

    /** @return the predefined surface with the FDS id, or null */
    public static PredefSurf fromName(String name)
    {
        for (PredefSurf p : values())
            if (p.name.equals(name))
                return p;
        return null;
    }
}
