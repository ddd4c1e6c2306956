package eltabex.domain.devices.simctrl;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;

/** Makes FDS write a restart file when its input turns on. */
public class RestartFileDevc extends ASimCtrlDevice
{
    private static final long serialVersionUID = 1L;

    public RestartFileDevc(String name)
    {
        super(name);
    }

    /**
     * Written as the CTRL FUNCTION_TYPE.
     */
    @Override
    public String getFunctionType() { return "RESTART"; }

    @Override
    public IDevice getRestoreObject()
    {
        // Only the name is a constructor argument. The input pin comes from the imprint.
        return IImprintable.imprintOn(new RestartFileDevc(getName()), this);
    }
}
