package eltabex.domain.boundcond.surf;

import java.util.Objects;

import eltabex.Intl;
import eltabex.domain.TimeFunction;

import thunderheadeng.units.UnitDouble;

/** A gas burner: releases fuel at a given heat release rate per unit area. */
public class BurnerSurfDesc extends AOutFlowSurfDesc
{
    private static final long serialVersionUID = 1L;

    /** Heat release rate per unit area. */
    public final UnitDouble d_hrrpua;
    /** How the rate grows in time (FDS TAU_Q or RAMP_Q), null for at once. */
    public final TimeFunction<?> d_ramp;
    public final TempRegulation d_temperature;
    public final SpecInjList d_specInj;

    public BurnerSurfDesc(UnitDouble hrrpua, TimeFunction<?> ramp, TempRegulation temperature,
        SpecInjList specInj, ParticleInjection partInj)
    {
        super(partInj);
        d_hrrpua = hrrpua;
        d_ramp = ramp;
        d_temperature = temperature;
        d_specInj = specInj;
    }

    @Override
    public String getTypeName() { return Intl.intl("Burner"); }

    @Override
    public boolean equals(Object obj)
    {
        // super.equals already requires the exact same class and the same particle injection.
        return super.equals(obj) && obj instanceof BurnerSurfDesc b && Objects.equals(d_hrrpua, b.d_hrrpua)
            && Objects.equals(d_ramp, b.d_ramp) && Objects.equals(d_temperature, b.d_temperature)
            && Objects.equals(d_specInj, b.d_specInj);
    }

    @Override
    public int hashCode() { return Objects.hash(d_hrrpua, d_ramp, d_specInj); }
}
