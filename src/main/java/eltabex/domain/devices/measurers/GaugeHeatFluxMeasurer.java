/*
 * Solid-point measurer fixed to the gauge heat flux quantity, adding a gauge temperature, a gauge
 * emissivity and an optional heat transfer coefficient. The shorter constructors delegate to the
 * full one, supplying an emissivity of 1.0, a null coefficient, or both. Each setter fires a
 * change event, and snapshot restore copies all three values through getRestoreObject and imprint.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class GaugeHeatFluxMeasurer extends SolidPointMeasurer
{
    static final long serialVersionUID = 1L;

    private UnitDouble d_gaugeTemperature;
    private UnitDouble d_heatTransferCoeff;
    /**
     * Set to 1.0 when a constructor omits it; held as a plain double, not a UnitDouble.
     */
    private double d_gaugeEmissivity;

    public GaugeHeatFluxMeasurer(String name, UnitDouble gaugeTemperature,
        AttachedPointLoc loc)
    {
        // Emissivity defaults to 1.0 and the coefficient to null.
        this(name, gaugeTemperature,
            1.0, null, loc);
    }

    public GaugeHeatFluxMeasurer(String name, UnitDouble gaugeTemperature,
        double gaugeEmissivity, AttachedPointLoc loc)
    {
        this(name, gaugeTemperature, gaugeEmissivity,
            null, loc);
    }

    public GaugeHeatFluxMeasurer(String name, UnitDouble gaugeTemperature,
        UnitDouble heatTransferCoefficient, AttachedPointLoc loc)
    {
        this(name, gaugeTemperature, 1.0, heatTransferCoefficient, loc);
    }

    public GaugeHeatFluxMeasurer(String name, UnitDouble gaugeTemperature,
        double gaugeEmissivity, UnitDouble heatTransferCoefficient, AttachedPointLoc loc)
    {
        // Every constructor ends here, so the quantity is always a new GAUGE_HEAT_FLUX.
        super(name, Quantity.GAUGE_HEAT_FLUX.create(), loc);

        d_gaugeTemperature = gaugeTemperature;
        d_gaugeEmissivity = gaugeEmissivity;
        d_heatTransferCoeff = heatTransferCoefficient;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Adds the three gauge settings to the base comparison; an object of any other class gives
        // false.
        return obj instanceof GaugeHeatFluxMeasurer &&
            super.equals(obj) &&
            theUtil.equal(
                d_gaugeTemperature,
                ((GaugeHeatFluxMeasurer)obj).d_gaugeTemperature) &&
            theUtil.equal(
                d_gaugeEmissivity,
                ((GaugeHeatFluxMeasurer)obj).d_gaugeEmissivity) &&
            theUtil.equal(
                d_heatTransferCoeff,
                ((GaugeHeatFluxMeasurer)obj).d_heatTransferCoeff);
    }

    ////////////////
    // gauge temp //
    ////////////////

    public void setGaugeTemperature(UnitDouble temp)
    {
        d_gaugeTemperature = temp;
        changedEvt();
    }

    public UnitDouble getGaugeTemperature()
    {
        return d_gaugeTemperature;
    }

    ////////////////////
    // gauge emissiv. //
    ////////////////////

    public void setGaugeEmissivity(double emiss)
    {
        d_gaugeEmissivity = emiss;
        changedEvt();
    }

    public double getGaugeEmissivity()
    {
        return d_gaugeEmissivity;
    }

    //////////////////////
    // heat transf coef //
    //////////////////////

    public void setHeatTransferCoefficient(UnitDouble coeff)
    {
        d_heatTransferCoeff = coeff;
        changedEvt();
    }

    public UnitDouble getHeatTransferCoefficient()
    {
        return d_heatTransferCoeff;
    }

    ////////////////
    // imprintage //
    ////////////////

    @Override
    public IDevice getRestoreObject()
    {
        // Starts from a device with a null temperature and location, and so emissivity 1.0 and a
        // null coefficient, then imprints this device's state onto it.
        return IImprintable.imprintOn(
            new GaugeHeatFluxMeasurer(getName(), null, null),
            this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        // The three setters and the final changedEvt all run while updates are paused. The cast
        // throws if refObject is not a GaugeHeatFluxMeasurer.
        pauseUpdates();
        super.imprint(refObject);

        GaugeHeatFluxMeasurer ghfDev = (GaugeHeatFluxMeasurer)refObject;
        setGaugeTemperature(ghfDev.getGaugeTemperature());
        setHeatTransferCoefficient(ghfDev.getHeatTransferCoefficient());
        setGaugeEmissivity(ghfDev.getGaugeEmissivity());

        changedEvt();
        resumeUpdates();
    }
}
