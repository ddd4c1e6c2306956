package eltabex.domain.devices;

import thunderheadeng.geometry.objs.AARectangle;

/** A device that measures over an axis-aligned rectangle. */
public interface IAARectDevice extends IDevice
{
    AARectangle getRect();
}
