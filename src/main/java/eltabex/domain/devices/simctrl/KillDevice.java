/*
 * A simulation control whose action is named KILL. getRestoreObject rebuilds it from its name and
 * lets imprintOn copy the rest from this device.
 */
package eltabex.domain.devices.simctrl;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;

/** Stops the simulation when its input turns on. */
public class KillDevice extends ASimCtrlDevice
{
    private static final long serialVersionUID = 1L;

    public KillDevice(String name)
    {
        super(name);
    }

    @Override
    public String getFunctionType() { return "KILL"; }

    @Override
    public IDevice getRestoreObject()
    {
        return IImprintable.imprintOn(new KillDevice(getName()), this);
    }
}
