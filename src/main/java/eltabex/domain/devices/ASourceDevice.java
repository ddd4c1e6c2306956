package eltabex.domain.devices;

import eltabex.domain.signals.IInPin;

/** Base of devices that output signals. */
public abstract class ASourceDevice extends ADevice implements ISourceDevice
{
    private static final long serialVersionUID = 1L;

    protected ASourceDevice(String name)
    {
        super(name);
    }

    /** @return the device's signal input: the freeze input of a freezable device, otherwise none */
    public IInPin getInputPin()
    {
        // Source devices that are not freezable return null, so callers must allow for no input.
        return this instanceof IFreezable f ? f.getFreezePin() : null;
    }
}
