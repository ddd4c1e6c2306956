package eltabex.domain.devices;

import thunderheadeng.units.UnitLineSeg3D;

/** A device that measures along a line segment (a beam). */
public interface IBeamDevice extends IDevice
{
    UnitLineSeg3D getBeam();
}
