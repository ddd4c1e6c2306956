package eltabex.domain.devices;

import eltabex.domain.signals.ISignalSource;

/** A device that outputs signals other objects can be connected to. */
public interface ISourceDevice extends IDevice, ISignalSource
{
}
