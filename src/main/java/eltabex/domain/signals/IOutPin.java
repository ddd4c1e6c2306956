package eltabex.domain.signals;

import eltabex.domain.IPyroObject;

/** An output of a signal source, to which input pins of signal sinks connect. */
public interface IOutPin extends IPyroObject
{
    /**
     * Also used by equality: pins on different sources are never equal.
     */
    ISignalSource getAttachedSource();

    void setSource(ISignalSource source);

    /** Copies the pin's own settings (not its source) from another pin. */
    void restoreFrom(IOutPin pin);

    String getName();

    void setName(String name);

    /** @return a copy of this pin attached to another source. */
    Object clone(ISignalSource newSource);
}
