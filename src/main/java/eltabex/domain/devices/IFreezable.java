package eltabex.domain.devices;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;

/** A device whose output can be frozen by a control signal; the freeze pin is its input. */
public interface IFreezable extends ISignalSink
{
    /** @return the input that freezes the output while it is on */
    OneLogicInPin getFreezePin();

    @Override
    default IInPin getInputPin()
    {
        // The freeze pin doubles as the sink input, so connections to the sink feed it.
        return getFreezePin();
    }
}
