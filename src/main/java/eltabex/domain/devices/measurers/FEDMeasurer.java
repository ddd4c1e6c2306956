/*
 * A gas point device whose quantity is fixed to FED and which adds one validated setting, the
 * activity level, defaulting to 2. The level takes part in equals and is carried over by
 * getRestoreObject and imprint.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

/**
 * A gas point device measuring the fractional effective dose (FED) for an occupant's activity
 * level: 1 at rest, 2 light work, 3 heavy work (the FDS PROP FED_ACTIVITY).
 */
public class FEDMeasurer extends GasPointMeasurer
{
    static final long serialVersionUID = 1L;

    private int d_activityLevel = 2;

    public FEDMeasurer(String name, FreePointLoc loc)
    {
        super(name, Quantity.FED.create(), loc);
    }

    public int getActivityLevel() { return d_activityLevel; }

    public void setActivityLevel(int level)
    {
        // Rejects anything outside 1 to 3 before touching the field, so a failed call leaves the
        // level as it was and fires no change event.
        if (level < 1 || level > 3)
            throw new IllegalArgumentException("FED activity level must be 1, 2 or 3: " + level);
        d_activityLevel = level;
        changedEvt();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof FEDMeasurer f && super.equals(obj) && d_activityLevel == f.d_activityLevel;
    }

    /**
     * Hashing only the base state keeps equal objects' hashes equal, since equality also requires
     * super.equals.
     */
    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public IDevice getRestoreObject()
    {
        return IImprintable.imprintOn(new FEDMeasurer(getName(), getLocation()), this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        pauseUpdates();
        super.imprint(refObject);
        // Going through the setter re-checks the reference's level.
        setActivityLevel(((FEDMeasurer) refObject).d_activityLevel);
        resumeUpdates();
    }
}
