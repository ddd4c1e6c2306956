package eltabex.domain.output;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;

/** HVAC duct quantities written to the HVAC output file. */
public class HvacDuctOutput extends AMeasurementSet
{
    private static final long serialVersionUID = 1L;

    /** Duct output with the default quantities: velocity, volume flow, temperature and density. */
    public HvacDuctOutput()
    {
        // Four default quantities for a new duct output.
        this(Quantity.DUCT_VELOCITY.create(), Quantity.DUCT_VOLUME_FLOW.create(), Quantity.DUCT_TEMPERATURE.create(),
            Quantity.DUCT_DENSITY.create());
    }

    public HvacDuctOutput(IQuantity... quantities)
    {
        super(quantities);
    }

    @Override
    public long getOutputType() { return QuantityUtil.OUT_HVAC_DUCT; }
}
