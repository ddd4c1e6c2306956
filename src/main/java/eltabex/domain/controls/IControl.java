package eltabex.domain.controls;

import eltabex.domain.INamed;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

/** A control element: takes input signals and produces output signals (an FDS CTRL record). */
public interface IControl extends ISignalSource, ISignalSink, INamed
{
    /** @return whether the control only passes its input through unchanged */
    default boolean isWire() { return false; }

    /** @return whether enough inputs are connected for the control to work */
    boolean isComplete();
}
