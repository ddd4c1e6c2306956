package eltabex.domain.devices.sprayers;

import eltabex.domain.devices.IDevice;
import eltabex.domain.signals.ISignalSource;

/** A device that sprays by a {@link SprayModel}. */
public interface ISprayer extends IDevice, ISignalSource
{
    /**
     * Nozzle builds its restore copy from this value, so it must be the model currently in use.
     */
    SprayModel getSprayModel();

    void setSprayModel(SprayModel model);
}
