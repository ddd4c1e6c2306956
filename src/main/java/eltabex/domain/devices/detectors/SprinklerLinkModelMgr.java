/*
 * A named composite of SprinklerLinkModel members. The no-argument constructor names it with the
 * localized "Sprinkler Link Models" label.
 */
package eltabex.domain.devices.detectors;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of sprinkler link models. */
public class SprinklerLinkModelMgr extends Composite<SprinklerLinkModel>
{
    private static final long serialVersionUID = 1L;

    public SprinklerLinkModelMgr() { this(Intl.intl("Sprinkler Link Models")); }

    public SprinklerLinkModelMgr(String name) { super(name, SprinklerLinkModel.class); }
}
