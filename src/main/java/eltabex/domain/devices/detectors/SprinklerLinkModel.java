/*
 * Sprinkler link model: the shared link settings plus a conduction factor. getRestoreObject builds
 * a new model with the same name and imprints this one onto it. imprint copies the shared settings
 * through imprintLink, then the C-factor, and raises one change event while updates are paused.
 */
package eltabex.domain.devices.detectors;

import java.util.Objects;

import eltabex.domain.IImprintable;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/** A sprinkler link (FDS PROP for SPRINKLER LINK TEMPERATURE devices): activation temperature, response time index and conduction factor. */
public class SprinklerLinkModel extends ALinkModel implements IImprintable<SprinklerLinkModel>
{
    private static final long serialVersionUID = 1L;

    private UnitDouble d_cFactor = SIUS.newud(0.0, 60);

    public SprinklerLinkModel(String name)
    {
        super(name, SIUS.newud(100.0, 3));
    }

    /** @return the conduction factor (C-factor) */
    public UnitDouble getCFactor() { return d_cFactor; }

    public void setCFactor(UnitDouble c)
    {
        d_cFactor = c;
        changedEvt();
    }

    @Override
    public SprinklerLinkModel getRestoreObject() { return IImprintable.imprintOn(new SprinklerLinkModel(getName()), this); }

    @Override
    public void imprint(SprinklerLinkModel ref)
    {
        pauseUpdates();
        imprintLink(ref);
        d_cFactor = ref.d_cFactor;
        changedEvt();
        resumeUpdates();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Adds the C-factor to the shared comparison. hashCode stays the parent's, so equal models
        // still hash alike.
        return super.equals(obj) && Objects.equals(d_cFactor, ((SprinklerLinkModel) obj).d_cFactor);
    }

    @Override
    public int hashCode() { return super.hashCode(); }
}
