package eltabex.domain.devices.detectors;

import eltabex.domain.IImprintable;
import eltabex.unitsystem.SIUS;

/** A heat detector link (FDS PROP for HEAT DETECTOR devices): activation temperature and response time index. */
public class HeatLinkModel extends ALinkModel implements IImprintable<HeatLinkModel>
{
    private static final long serialVersionUID = 1L;

    public HeatLinkModel(String name)
    {
        // Default response time index for heat links. Sprinkler links default to 100 in the same
        // unit.
        super(name, SIUS.newud(132.0, 3));
    }

    @Override
    public HeatLinkModel getRestoreObject() { return IImprintable.imprintOn(new HeatLinkModel(getName()), this); }

    @Override
    public void imprint(HeatLinkModel ref)
    {
        pauseUpdates();
        imprintLink(ref);
        changedEvt();
        resumeUpdates();
    }
}
