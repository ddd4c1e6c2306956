/*
 * True/false output pin that adds nothing to the base pin except clone overrides. These narrow the
 * return type so callers get a LogicOutPin without casting.
 */
package eltabex.domain.signals;

import eltabex.Intl;

/** A true/false output pin; named "OUT" unless given a name. */
public class LogicOutPin extends AOutPin implements ILogicOutPin
{
    private static final long serialVersionUID = 1L;

    public LogicOutPin(ISignalSource source)
    {
        // The default name is the localized "OUT" text.
        this(source, Intl.intl("OUT"));
    }

    public LogicOutPin(ISignalSource source, String name)
    {
        super(source, name);
    }

    @Override
    public LogicOutPin clone() { return (LogicOutPin) super.clone(); }

    @Override
    public LogicOutPin clone(ISignalSource newSource) { return (LogicOutPin) super.clone(newSource); }
}
