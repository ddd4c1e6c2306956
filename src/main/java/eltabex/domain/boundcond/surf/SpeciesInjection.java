package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Objects;

import eltabex.domain.ExSpec;
import eltabex.domain.TimeFunction;

/**
 * One species a surface releases: a mass flux (kg/m²/s) or a mass fraction, as the owning
 * {@link SpecInjList} says, ramped in time by func.
 */
public final class SpeciesInjection implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final ExSpec species;
    public final double val;
    public final TimeFunction<?> func;

    public SpeciesInjection(ExSpec species, double val, TimeFunction<?> func)
    {
        this.species = species;
        this.val = val;
        this.func = func;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Species are compared by identity, not by equals. hashCode hashes the identity hash of
        // species so that it agrees with this.
        return obj instanceof SpeciesInjection s && s.species == species && s.val == val
            && Objects.equals(s.func, func);
    }

    @Override
    public int hashCode() { return Objects.hash(System.identityHashCode(species), val, func); }
}
