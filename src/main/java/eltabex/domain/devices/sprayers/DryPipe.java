package eltabex.domain.devices.sprayers;

import java.util.Objects;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.ANonGeomDevice;
import eltabex.domain.devices.IDevice;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * A dry pipe that sprinklers can be put on: water reaches them only after the pipe has been
 * depressurized, a delay after the first of its sprinklers activates.
 */
public class DryPipe extends ANonGeomDevice
{
    /**
     * Version of the serialized form.
     */
    static final long serialVersionUID = 1L;

    /**
     * The delay defaults to 30 in the SIUS unit given by the second argument.
     */
    private UnitDouble d_delay = SIUS.newud(30, 2);

    public DryPipe(String name)
    {
        super(name);
    }

    /** @return the time from the first sprinkler's activation to water at the sprinklers */
    public UnitDouble getDelay() { return d_delay; }

    /**
     * Accepts any value, null included, and fires a change event.
     */
    public void setDelay(UnitDouble delay)
    {
        d_delay = delay;
        changedEvt();
    }

    @Override
    public boolean equals(Object obj)
    {
        // The delay takes part in equality but not in hashCode. Equal objects still hash alike
        // through super.
        return obj instanceof DryPipe p && super.equals(obj) && Objects.equals(d_delay, p.d_delay);
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public IDevice getRestoreObject()
    {
        // A new pipe starts with the default delay. The imprint then replaces it with this pipe's
        // delay.
        return IImprintable.imprintOn(new DryPipe(getName()), this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        pauseUpdates();
        super.imprint(refObject);
        // The cast fails for anything but a DryPipe. The setter's event falls inside the pause.
        setDelay(((DryPipe) refObject).d_delay);
        resumeUpdates();
    }
}
