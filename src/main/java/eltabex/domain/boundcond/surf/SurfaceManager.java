package eltabex.domain.boundcond.surf;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;

/**
 * The document's surfaces. It always holds the predefined surfaces and one {@link DefaultSurface},
 * which stands for whichever surface the simulation parameters name as the default.
 */
public class SurfaceManager extends Composite<Surface>
{
    private static final long serialVersionUID = 1L;

    public SurfaceManager() { this(Intl.intl("Surfaces")); }

    public SurfaceManager(String name)
    {
        super(name, Surface.class);
        // A new manager therefore already holds every predefined surface and one DefaultSurface.
        addPredefined();
    }

    /** Adds any predefined surface (and the default surface) that is missing. */
    public void addPredefined()
    {
        // Only missing surfaces are added, so calling this again keeps existing surfaces and the
        // user's changes to them.
        for (PredefSurf p : PredefSurf.values())
            if (find(p) == null)
                add(p.createSurface());
        if (getDefaultSurfaceObj() == null)
            add(new DefaultSurface(PredefSurf.INERT.newDesc()));
    }

    private Surface find(PredefSurf p)
    {
        for (Surface s : flatten())
            if (!(s instanceof DefaultSurface) && p.name.equals(s.getName()))
                return s;
        return null;
    }

    /** @return the predefined surface, added first if it is missing */
    public Surface get(PredefSurf p)
    {
        // Because a missing surface is created and added here, this returns a surface for every
        // constant.
        Surface s = find(p);
        if (s == null)
        {
            s = p.createSurface();
            add(s);
        }
        return s;
    }

    /** @return the surface standing for the simulation's default surface, or null */
    public DefaultSurface getDefaultSurfaceObj()
    {
        for (Surface s : flatten())
            if (s instanceof DefaultSurface d)
                return d;
        return null;
    }

    /**
     * Makes sure the default surface is usable: the surface named in the simulation parameters
     * must be in this manager and valid as a default, or INERT is used instead.
     * @return false if no default surface could be set up
     */
    public boolean refreshDefaultSurface(PyroMod pyMod)
    {
        if (getDefaultSurfaceObj() == null)
            add(new DefaultSurface(PredefSurf.INERT.newDesc()));
        var misc = pyMod.getSimParams().getMisc();
        Surface def = misc.getSurfDefault();
        // A default that has a domain but is not valid as a default is replaced. One with no
        // domain is kept as long as this manager holds it.
        if (def == null || !containsDeep(def) || (def.getDomain() != null && !def.isValidDefault()))
        {
            Surface inert = get(PredefSurf.INERT);
            if (inert == null)
                return false;
            misc.setSurfDefault(inert);
        }
        return true;
    }
}
