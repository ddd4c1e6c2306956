package eltabex.domain.devices.detectors;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of heat detector link models. */
public class HeatLinkModelMgr extends Composite<HeatLinkModel>
{
    private static final long serialVersionUID = 1L;

    /**
     * The default list name is the text Intl.intl gives for the title.
     */
    public HeatLinkModelMgr() { this(Intl.intl("Heat Detector Link Models")); }

    public HeatLinkModelMgr(String name) { super(name, HeatLinkModel.class); }
}
