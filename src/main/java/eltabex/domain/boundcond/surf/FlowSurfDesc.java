package eltabex.domain.boundcond.surf;

import java.util.Objects;

import eltabex.Intl;
import eltabex.domain.TimeFunction;

import thunderheadeng.units.UnitDouble;

/**
 * A supply or exhaust vent: air enters or leaves at a given normal velocity (FDS VEL), volume flow
 * (VOLUME_FLOW) or mass flux (MASS_FLUX_TOTAL). The value is a magnitude; the direction is
 * {@link #d_supply}.
 */
public class FlowSurfDesc extends AOutFlowSurfDesc
{
    private static final long serialVersionUID = 1L;

    public enum Kind
    {
        VELOCITY(Intl.intl("Velocity"), 8),
        VOLUME_FLUX(Intl.intl("Volume Flux"), 24),
        MASS_FLUX(Intl.intl("Mass Flux"), 20);

        private final String d_label;
        /** The unit-system type of the value. */
        public final int unitType;

        /**
         * The unit type tells the unit system how to read and show d_value for this kind.
         */
        Kind(String label, int unitType)
        {
            d_label = label;
            this.unitType = unitType;
        }

        @Override
        public String toString() { return d_label; }
    }

    public final boolean d_supply;
    public final Kind d_kind;
    public final UnitDouble d_value;
    /** How the flow grows in time (FDS TAU_V or RAMP_V), null for at once. */
    public final TimeFunction<?> d_ramp;
    /** Temperature of the supplied air (FDS TMP_FRONT), null for ambient. */
    public final UnitDouble d_temperature;
    public final SpecInjList d_specInj;

    public FlowSurfDesc(boolean supply, Kind kind, UnitDouble value, TimeFunction<?> ramp,
        UnitDouble temperature, SpecInjList specInj, ParticleInjection partInj)
    {
        super(partInj);
        d_supply = supply;
        d_kind = kind;
        d_value = value;
        d_ramp = ramp;
        d_temperature = temperature;
        d_specInj = specInj;
    }

    /** @return the signed value FDS expects: negative velocity or flux into the domain */
    public double getFDSValue()
    {
        // Takes the magnitude so a negative entry can't reverse the flow; d_supply alone sets the
        // sign. Supply 0.5 gives -0.5; exhaust -0.5 gives 0.5.
        double v = Math.abs(d_value.getValueNoUnit());
        return d_supply ? -v : v;
    }

    @Override
    public String getTypeName() { return d_supply ? Intl.intl("Supply") : Intl.intl("Exhaust"); }

    @Override
    public boolean equals(Object obj)
    {
        // super.equals already requires the exact same class and the same particle injection.
        return super.equals(obj) && obj instanceof FlowSurfDesc f && d_supply == f.d_supply
            && d_kind == f.d_kind && Objects.equals(d_value, f.d_value) && Objects.equals(d_ramp, f.d_ramp)
            && Objects.equals(d_temperature, f.d_temperature) && Objects.equals(d_specInj, f.d_specInj);
    }

    @Override
    public int hashCode() { return Objects.hash(d_supply, d_kind, d_value, d_ramp, d_temperature, d_specInj); }
}
