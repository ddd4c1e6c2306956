/*
 * Base of free-point detectors. Each owns one logic output pin, created against the detector
 * itself, and an int of TripFlags. latches reports the LATCH bit whichever pin is asked about.
 * clone gives the copy a pin of its own, and readObject recreates the pin if deserialization
 * leaves it null. imprint copies the trip flags and the pin state from a reference detector
 * between paused and resumed updates.
 */
package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

/**
 * Base of detectors at a free point: one logic output that turns on when the detector trips, and
 * the trip flags of that output.
 */
public abstract class APointDetector extends APointSrcDevc implements IDetector
{
    private static final long serialVersionUID = 1L;

    private LogicOutPin d_outPin;
    private int d_tripFlags = TripFlags.DEFAULT;

    protected APointDetector(String name, FreePointLoc loc)
    {
        super(name, loc);
        d_outPin = new LogicOutPin(this, Intl.intl("OUT"));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // When the stream leaves the pin null, a fresh pin is made, so getOutPin and getOutputPins
        // do not hand out null.
        if (d_outPin == null)
            d_outPin = new LogicOutPin(this, Intl.intl("OUT"));
    }

    /** @return the quantity this kind of detector measures */
    protected abstract IQuantity getQuantity();

    @Override
    public IQuantity getDetectorQuantity()
    {
        return getQuantity();
    }

    public LogicOutPin getOutPin()
    {
        return d_outPin;
    }

    @Override
    public List<? extends IOutPin> getOutputPins()
    {
        // The detector has exactly one output, returned as an immutable single-element list.
        return List.of(d_outPin);
    }

    @Override
    public boolean latches(ILogicOutPin pin)
    {
        // The pin argument is not consulted. With flags 5 (LATCH | DESCENDING) the output latches;
        // with flags 2 (INITIALLY_ON only) it does not.
        return TripFlags.latch(d_tripFlags);
    }

    @Override
    public int getTripFlags()
    {
        return d_tripFlags;
    }

    @Override
    public void setTripFlags(int flags)
    {
        d_tripFlags = flags;
        changedEvt();
    }

    @Override
    public Object clone()
    {
        APointDetector clone = (APointDetector) super.clone();
        // The copy gets a pin made from this one and handed the copy, rather than the pin this
        // detector owns.
        clone.d_outPin = d_outPin.clone(clone);
        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Trip flags take part in equality; the output pin does not.
        return obj instanceof APointDetector d && super.equals(obj) && d_tripFlags == d.d_tripFlags;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public void imprint(IDevice refObject)
    {
        pauseUpdates();
        super.imprint(refObject);
        APointDetector det = (APointDetector) refObject;
        setTripFlags(det.d_tripFlags);
        // This detector keeps its own pin object and only restores that pin's state from the
        // reference's pin.
        d_outPin.restoreFrom(det.d_outPin);
        changedEvt();
        resumeUpdates();
    }
}
