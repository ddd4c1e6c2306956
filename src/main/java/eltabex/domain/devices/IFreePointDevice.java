package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

/** A device placed at a free point (or line or box of points) in the gas. */
public interface IFreePointDevice extends IDevice
{
    FreePointLoc getLocation();

    void setLocation(FreePointLoc loc);
}
