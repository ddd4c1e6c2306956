package eltabex.domain.output;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;

/** The Plot3D quantities (FDS DUMP PLOT3D_QUANTITY). */
public class Plot3d extends AMeasurementSet
{
    private static final long serialVersionUID = 1L;

    /** Plot3D output with the quantities FDS writes by default. */
    public Plot3d()
    {
        // All five defaults have OUT_PL3D in their output mask and need no objects, so create()
        // returns each constant itself.
        this(Quantity.TEMPERATURE.create(), Quantity.U_VELOCITY.create(), Quantity.V_VELOCITY.create(),
            Quantity.W_VELOCITY.create(), Quantity.HRRPUV.create());
    }

    public Plot3d(IQuantity... quantities)
    {
        super(quantities);
    }

    @Override
    public long getOutputType() { return QuantityUtil.OUT_PL3D; }
}
