package eltabex.domain.devices.simctrl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

import eltabex.domain.devices.ANonGeomDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;

/**
 * A simulation control: when its input (a device or control) turns on, FDS performs an action on
 * the run. Written as an FDS CTRL with the action as FUNCTION_TYPE.
 */
public abstract class ASimCtrlDevice extends ANonGeomDevice implements ISignalSink
{
    /**
     * Version of the serialized form.
     */
    private static final long serialVersionUID = 1L;

    private OneLogicInPin d_inPin;

    protected ASimCtrlDevice(String name)
    {
        super(name);
        // The input pin is created with this device as its owner.
        d_inPin = new OneLogicInPin(this);
    }

    /**
     * A stream that carries no input pin gets a new, unconnected one, so d_inPin is never null
     * after reading.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (d_inPin == null)
            d_inPin = new OneLogicInPin(this);
    }

    /** @return the FDS CTRL FUNCTION_TYPE of the action */
    public abstract String getFunctionType();

    @Override
    public IInPin getInputPin()
    {
        return d_inPin;
    }

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes)
    {
        // Every simulation control adds one FDS record type, CTRL.
        recTypes.add("CTRL");
    }

    @Override
    public Object clone()
    {
        // Without a new pin, the clone would share its input pin with the original. The new pin is
        // owned by the clone.
        ASimCtrlDevice clone = (ASimCtrlDevice) super.clone();
        clone.d_inPin = d_inPin.clone(clone);
        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The exact class must match, so a kill device never equals a restart device with the same
        // settings.
        return obj instanceof ASimCtrlDevice d && obj.getClass() == getClass() && super.equals(obj)
            && d_inPin.equals(d.d_inPin);
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public void imprint(IDevice refObject)
    {
        pauseUpdates();
        super.imprint(refObject);
        // The pin state is copied into the existing pin, so the pin stays owned by this device.
        d_inPin.restoreFrom(((ASimCtrlDevice) refObject).d_inPin);
        changedEvt();
        resumeUpdates();
    }
}
