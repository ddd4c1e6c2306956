package eltabex.domain.output;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;

/** HVAC node quantities written to the HVAC output file. */
public class HvacNodeOutput extends AMeasurementSet
{
    private static final long serialVersionUID = 1L;

    /** Node output with the default quantities: pressure, temperature and density. */
    public HvacNodeOutput()
    {
        // Three default quantities for a new node output.
        this(Quantity.NODE_PRESSURE.create(), Quantity.NODE_TEMPERATURE.create(), Quantity.NODE_DENSITY.create());
    }

    public HvacNodeOutput(IQuantity... quantities)
    {
        super(quantities);
    }

    @Override
    public long getOutputType() { return QuantityUtil.OUT_HVAC_NODE; }
}
