package eltabex.domain.boundcond.surf;

import java.util.Objects;

/** A boundary that can release particles into the flow. */
public abstract class AOutFlowSurfDesc implements ISurfDesc
{
    private static final long serialVersionUID = 1L;

    /** Particles released by the surface, or null. */
    public final ParticleInjection d_partInj;

    protected AOutFlowSurfDesc(ParticleInjection partInj) { d_partInj = partInj; }

    /**
     * Subclasses override this with a translated name; the class name is only the fallback.
     */
    @Override
    public String getTypeName() { return getClass().getSimpleName(); }

    @Override
    public boolean equals(Object obj)
    {
        // Requires the exact same class, so two kinds of description are never equal, even with
        // the same particles. A null injection equals only null.
        return obj != null && obj.getClass() == getClass() && Objects.equals(d_partInj, ((AOutFlowSurfDesc) obj).d_partInj);
    }

    /** ParticleInjection has no value hash, so only the class is hashed. */
    @Override
    public int hashCode() { return getClass().hashCode(); }
}
