/*
 * A gas point device fixed to the GAUGE HEAT FLUX GAS quantity, with two optional settings that
 * are both null at construction. Each setter fires changedEvt, and both fields count in equals.
 * getRestoreObject builds only from name and location, so it relies on imprint copying both
 * settings after the base state.
 */
package eltabex.domain.devices.measurers;

import java.util.Objects;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;

/**
 * A gas point device measuring GAUGE HEAT FLUX GAS. A null gauge temperature means the ambient
 * temperature (TMPA); a null heat transfer coefficient means FDS computes it.
 */
public class GaugeHeatFluxGasMeasurer extends GasPointMeasurer
{
    static final long serialVersionUID = 1L;

    private UnitDouble d_gaugeTemperature;
    private UnitDouble d_heatTransferCoeff;

    public GaugeHeatFluxGasMeasurer(String name, FreePointLoc loc)
    {
        super(name, Quantity.GAUGE_HEAT_FLUX_GAS.create(), loc);
    }

    public UnitDouble getGaugeTemperature() { return d_gaugeTemperature; }

    public void setGaugeTemperature(UnitDouble t) { d_gaugeTemperature = t; changedEvt(); }

    public UnitDouble getHeatTransferCoefficient() { return d_heatTransferCoeff; }

    public void setHeatTransferCoefficient(UnitDouble h) { d_heatTransferCoeff = h; changedEvt(); }

    @Override
    public boolean equals(Object obj)
    {
        // Objects.equals lets two devices whose settings are both null compare equal; a null
        // matches only another null.
        return obj instanceof GaugeHeatFluxGasMeasurer g && super.equals(obj)
            && Objects.equals(d_gaugeTemperature, g.d_gaugeTemperature)
            && Objects.equals(d_heatTransferCoeff, g.d_heatTransferCoeff);
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public IDevice getRestoreObject()
    {
        return IImprintable.imprintOn(new GaugeHeatFluxGasMeasurer(getName(), getLocation()), this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        pauseUpdates();
        super.imprint(refObject);
        GaugeHeatFluxGasMeasurer g = (GaugeHeatFluxGasMeasurer) refObject;
        // Null values from the reference are copied as they are, so a device imprinted from one
        // using the defaults also ends up with nulls.
        setGaugeTemperature(g.d_gaugeTemperature);
        setHeatTransferCoefficient(g.d_heatTransferCoeff);
        resumeUpdates();
    }
}
