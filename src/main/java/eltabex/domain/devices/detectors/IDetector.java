package eltabex.domain.devices.detectors;

import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.ILatchable;

/** A detector: a device that trips (turns its output on) by its own model; see {@link eltabex.domain.devices.TripFlags}. */
public interface IDetector extends ISourceDevice, ILatchable
{
    int getTripFlags();

    void setTripFlags(int flags);

    /** @return the FDS quantity the detector reports */
    IQuantity getDetectorQuantity();
}
