package eltabex.domain.output;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * Boundary quantities (FDS BNDF records), with the extra settings some of them need: the
 * characteristic velocity of the pressure coefficient and the gauge temperature and emissivity of
 * the gauge heat flux.
 */
public class Boundaries extends AMeasurementSet
{
    private static final long serialVersionUID = 1L;

    private UnitDouble d_pressCoeffCharVel = SIUS.newud(1.0, 8);
    /** Null for the ambient temperature. */
    private UnitDouble d_gaugeTemperature;
    /**
     * The FDS gauge default of 1.0 applies until one is set.
     */
    private double d_gaugeEmissivity = getDefaultPropGaugeEmissivity();

    public Boundaries(IQuantity... quantities)
    {
        super(quantities);
    }

    @Override
    public long getOutputType() { return QuantityUtil.OUT_BNDF; }

    /** @return the FDS default emissivity of a heat flux gauge */
    public static double getDefaultPropGaugeEmissivity() { return 1.0; }

    public UnitDouble getPressCoeffCharVel() { return d_pressCoeffCharVel; }

    public void setPressCoeffCharVel(UnitDouble v)
    {
        d_pressCoeffCharVel = v;
        changedEvt();
    }

    public UnitDouble getGaugeTemperature() { return d_gaugeTemperature; }

    public void setGaugeTemperature(UnitDouble t)
    {
        d_gaugeTemperature = t;
        changedEvt();
    }

    public double getGaugeEmissivity() { return d_gaugeEmissivity; }

    /**
     * Null restores the FDS default of 1.0.
     */
    public void setGaugeEmissivty(Double e)
    {
        d_gaugeEmissivity = e == null ? getDefaultPropGaugeEmissivity() : e;
        changedEvt();
    }

    /**
     * @return new boundaries with the quantities of both; settings come from the existing
     * boundaries where it has the quantity, otherwise from the incoming ones
     */
    public static Boundaries mergeBoundaries(Boundaries incoming, Boundaries existing)
    {
        // Existing quantities come first, then new ones, and duplicates appear once.
        Set<IQuantity> quantities = new LinkedHashSet<>(existing.getQuantities());
        quantities.addAll(incoming.getQuantities());
        Boundaries merged = new Boundaries(quantities.toArray(new IQuantity[0]));
        // The velocity sign always comes from the existing boundaries.
        merged.setVelocitySign(existing.getVelocitySign());
        // The incoming characteristic velocity is used only when incoming has PRESSURE_COEFFICIENT
        // and existing does not. This relies on created quantities comparing equal.
        Boundaries charVelSrc = existing.getQuantities().contains(Quantity.PRESSURE_COEFFICIENT.create())
            || !incoming.getQuantities().contains(Quantity.PRESSURE_COEFFICIENT.create()) ? existing : incoming;
        merged.d_pressCoeffCharVel = charVelSrc.d_pressCoeffCharVel;
        // The gauge temperature and emissivity travel together, taken from incoming only when
        // incoming alone has GAUGE_HEAT_FLUX.
        Boundaries gaugeSrc = existing.getQuantities().contains(Quantity.GAUGE_HEAT_FLUX.create())
            || !incoming.getQuantities().contains(Quantity.GAUGE_HEAT_FLUX.create()) ? existing : incoming;
        merged.d_gaugeTemperature = gaugeSrc.d_gaugeTemperature;
        merged.d_gaugeEmissivity = gaugeSrc.d_gaugeEmissivity;
        return merged;
    }

    @Override
    public boolean equals(Object o)
    {
        return super.equals(o) && o instanceof Boundaries b
            && Objects.equals(b.d_pressCoeffCharVel, d_pressCoeffCharVel)
            && Objects.equals(b.d_gaugeTemperature, d_gaugeTemperature)
            && b.d_gaugeEmissivity == d_gaugeEmissivity;
    }

    @Override
    public int hashCode() { return getQuantities().hashCode(); }
}
