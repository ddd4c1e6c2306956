package eltabex.gui.devices;

import eltabex.domain.devices.IDevice;

/** Base of device editors; the defaults of {@link IDevcEditor} suit most kinds. */
public abstract class ADevcEditor<T extends IDevice> implements IDevcEditor<T>
{
}
