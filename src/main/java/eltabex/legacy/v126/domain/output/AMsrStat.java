package eltabex.legacy.v126.domain.output;

import java.io.Serializable;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityStat;

/**
 * Legacy base of the measurement statistics (formats up to 126); subclasses resolve to their v172
 * forms, filled by {@link #initFromLegacy}.
 */
public abstract class AMsrStat implements Serializable
{
    /**
     * Keep at 1, or files written with this class will no longer deserialize into it.
     */
    static final long serialVersionUID = 1;

    private String d_name;
    private IQuantity d_msr;
    private QuantityStat d_stat;
    private boolean d_enabled = true;

    /** Copies the fields common to all statistics into stat, the v172 form of this one. */
    protected <T extends eltabex.legacy.v172.domain.output.AMsrStat> T initFromLegacy(T stat)
    {
        // The v172 fields are public, so they can be set from this package; references are copied,
        // so both objects share d_msr and d_stat.
        stat.d_name = d_name;
        stat.d_msr = d_msr;
        stat.d_stat = d_stat;
        stat.d_enabled = d_enabled;
        return stat;
    }
}
