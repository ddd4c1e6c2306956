/*
 * A named composite of IDevice members. The no-argument constructor names it with the localized
 * "Devices" label.
 */
package eltabex.domain.devices;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of devices. */
public class DeviceManager extends Composite<IDevice>
{
    private static final long serialVersionUID = 1L;

    public DeviceManager() { this(Intl.intl("Devices")); }

    public DeviceManager(String name) { super(name, IDevice.class); }
}
