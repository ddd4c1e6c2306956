/*
 * Gas point measurer fixed to the adiabatic surface temperature quantity that adds an emissivity
 * and an optional heat transfer coefficient. The short constructor uses emissivity 0.85 and no
 * coefficient. Both values take part in equals, and imprint copies them after the superclass
 * state, with each setter firing a change event.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class AdiabaticSurfTempGasMeasurer extends GasPointMeasurer {

    static final long serialVersionUID = 1L;

    private double d_emissivity;
    /**
     * Null means no coefficient was given; equals compares it through theUtil.equal.
     */
    private UnitDouble d_heatTransferCoeff;

    public AdiabaticSurfTempGasMeasurer(String name, FreePointLoc loc) {
        this(name, 0.85, null, loc);
    }

    public AdiabaticSurfTempGasMeasurer(String name, double emissivity, UnitDouble heatTransferCoeff, FreePointLoc loc) {
        super(name, Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS.create(), loc);
        d_emissivity = emissivity;
        d_heatTransferCoeff = heatTransferCoeff;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AdiabaticSurfTempGasMeasurer)) {
            return false;
        }

        AdiabaticSurfTempGasMeasurer astgm = (AdiabaticSurfTempGasMeasurer) obj;
        return super.equals(obj)
                && theUtil.equal(d_emissivity, astgm.d_emissivity)
                && theUtil.equal(d_heatTransferCoeff, astgm.d_heatTransferCoeff);
    }

    public void setEmissivity(double emissivity) {
        d_emissivity = emissivity;
        changedEvt();
    }

    public double getEmissivity() {
        return d_emissivity;
    }

    public void setHeatTransferCoeff(final UnitDouble h) {
        d_heatTransferCoeff = h;
        changedEvt();
    }

    public UnitDouble getHeatTransferCoeff() {
        return d_heatTransferCoeff;
    }

    /**
     * Builds a blank measurer with the same name and a null location, then imprints this one onto
     * it so that it carries the copied state.
     */
    @Override
    public IDevice getRestoreObject() {
        return IImprintable.imprintOn(new AdiabaticSurfTempGasMeasurer(getName(), null), this);
    }

    /**
     * The reference must be an AdiabaticSurfTempGasMeasurer. The outer pause groups the change
     * events that the two setters fire.
     */
    @Override
    public void imprint(IDevice refObject) {
        pauseUpdates();

        super.imprint(refObject);

        AdiabaticSurfTempGasMeasurer adiDev = (AdiabaticSurfTempGasMeasurer) refObject;

        setEmissivity(adiDev.getEmissivity());
        setHeatTransferCoeff(adiDev.getHeatTransferCoeff());

        changedEvt();
        resumeUpdates();
    }
}
