/*
 * A nozzle is a sprayer that owns a one-logic input pin bound to itself. The pin is rebuilt after
 * deserialization if absent, and cloned onto each copy so it belongs to the new nozzle. The pin's
 * state takes part in equals and in restoring from a reference nozzle.
 */
package eltabex.domain.devices.sprayers;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;

/** A nozzle: sprays by its spray model when its activation input (a control or device) turns on. */
public class Nozzle extends ASprayer implements ISignalSink
{
    static final long serialVersionUID = 1L;

    private OneLogicInPin d_activatePin;

    public Nozzle(String name, SprayModel model)
    {
        this(name, model, new FreePointLoc());
    }

    public Nozzle(String name, SprayModel model, FreePointLoc loc)
    {
        super(name, model, loc);
        d_activatePin = new OneLogicInPin(this);
    }

    /**
     * If the serialized data leaves the pin null, a fresh pin bound to this nozzle is made, so
     * getInputPin never returns null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (d_activatePin == null)
            d_activatePin = new OneLogicInPin(this);
    }

    /** @return the input that turns the nozzle on */
    @Override
    public IInPin getInputPin()
    {
        return d_activatePin;
    }

    @Override
    public Nozzle clone()
    {
        Nozzle clone = (Nozzle) super.clone();
        // The pin is cloned against the new nozzle, so the copy's input is bound to the copy and
        // not to this one.
        clone.d_activatePin = d_activatePin.clone(clone);
        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Nozzle n && super.equals(obj) && d_activatePin.equals(n.d_activatePin);
    }

    /**
     * Leaves out the pin that equals compares, so equal nozzles still hash alike.
     */
    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public IDevice getRestoreObject()
    {
        // Builds a bare nozzle with the same name, model and location, then imprints this one on
        // it to copy the remaining state, the pin included.
        return IImprintable.imprintOn(new Nozzle(getName(), getSprayModel(), getLocation()), this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        // Base state and pin are restored between pauseUpdates and resumeUpdates, with one
        // changedEvt fired before resuming.
        pauseUpdates();
        super.imprint(refObject);
        // refObject must be a Nozzle; any other device throws ClassCastException here.
        d_activatePin.restoreFrom(((Nozzle) refObject).d_activatePin);
        changedEvt();
        resumeUpdates();
    }
}
