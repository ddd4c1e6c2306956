package eltabex.domain.signals;

import java.util.List;

import eltabex.domain.IPyroObject;

/** A model object producing signals on output pins. */
public interface ISignalSource extends IPyroObject
{
    /**
     * A source may offer several output pins, and sinks connect to them one by one.
     */
    List<? extends IOutPin> getOutputPins();
}
