package eltabex.domain.ramp;

import java.util.Objects;

import eltabex.domain.signals.IDoubleOutPin;

/** A ramp input driven by a numeric output pin (e.g. a device measurement). */
public class SignalInput implements IRampInput
{
    private static final long serialVersionUID = 1L;

    public final IDoubleOutPin input;

    public SignalInput(IDoubleOutPin input)
    {
        this.input = input;
    }

    @Override
    public String getName() { return input.getName(); }

    @Override
    public int getUnitType() { return input.getUnitType(); }

    /** Ramps driven by a signal use the device or control giving it as the independent variable. */
    @Override
    public String getTVar() { return "T"; }

    @Override
    public boolean equals(Object obj)
    {
        // Equality and hashCode depend only on the pin. Two inputs with null pins are equal.
        return obj instanceof SignalInput s && Objects.equals(s.input, input);
    }

    /**
     * A null pin hashes to 17, which stays consistent with equals.
     */
    @Override
    public int hashCode() { return Objects.hashCode(input) + 17; }

    @Override
    public String toString() { return getName(); }
}
