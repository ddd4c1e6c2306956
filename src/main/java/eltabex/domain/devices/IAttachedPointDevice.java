package eltabex.domain.devices;

import eltabex.domain.geom.AttachedPointLoc;

/** A device placed on a solid surface. */
public interface IAttachedPointDevice extends IDevice
{
    AttachedPointLoc getLocation();

    void setLocation(AttachedPointLoc loc);
}
