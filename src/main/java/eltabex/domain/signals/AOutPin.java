/*
 * Output pin state shared by concrete pins: a display name and the source the pin belongs to.
 * Restoring copies only the name. A copy made for another source is an ordinary clone re-attached
 * to that source. Equality and hashing use the class, the name and the source.
 */
package eltabex.domain.signals;

import java.util.Objects;

import eltabex.domain.APyroObject;
import eltabex.domain.dependencies.SkipDep;

/** Base of a named output pin attached to a source. */
public abstract class AOutPin extends APyroObject implements IOutPin
{
    private static final long serialVersionUID = 1L;

    @SkipDep
    private ISignalSource d_source;
    private String d_name;

    protected AOutPin(ISignalSource source, String name)
    {
        d_source = source;
        d_name = name;
    }

    @Override
    public ISignalSource getAttachedSource() { return d_source; }

    @Override
    public void setSource(ISignalSource source) { d_source = source; }

    @Override
    public String getName() { return d_name; }

    @Override
    public void setName(String name) { d_name = name; }

    /**
     * Only the name is taken; this pin keeps its own source.
     */
    @Override
    public void restoreFrom(IOutPin pin) { d_name = pin.getName(); }

    @Override
    public AOutPin clone(ISignalSource newSource)
    {
        AOutPin pin = (AOutPin) clone();
        // The clone still points at the original source until it is re-attached here.
        pin.d_source = newSource;
        return pin;
    }

    /** Pins are equal when of the same class, with the same name, on equal sources. */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        // The exact-class check keeps a logic pin and a numeric pin with the same name on the same
        // source from being equal.
        if (obj == null || obj.getClass() != getClass())
            return false;
        AOutPin pin = (AOutPin) obj;
        // Sources are compared with equals, so pins on distinct but equal sources count as equal.
        return Objects.equals(d_name, pin.d_name) && Objects.equals(d_source, pin.d_source);
    }

    @Override
    public int hashCode() { return 31 * Objects.hashCode(d_name) + Objects.hashCode(d_source); }

    @Override
    public String toString() { return d_name; }
}
