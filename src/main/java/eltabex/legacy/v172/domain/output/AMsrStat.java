package eltabex.legacy.v172.domain.output;

import java.io.Serializable;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityStat;

/**
 * Legacy base of the measurement statistics (formats up to 172): a named statistic of a measured
 * quantity. Formats after 172 have no such output; instances read from older files are not kept
 * by the current model.
 */
public abstract class AMsrStat implements Serializable
{
    static final long serialVersionUID = 1;

    /**
     * Public so that the older legacy forms in other packages can fill these fields when
     * converting.
     */
    public String d_name;
    public IQuantity d_msr;
    public QuantityStat d_stat;
    public boolean d_enabled = true;

    /**
     * Only subclasses create instances.
     */
    protected AMsrStat()
    {
    }
}
