package eltabex.domain.zones;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of pressure zones. */
public class ZoneMgr extends Composite<Zone>
{
    private static final long serialVersionUID = 1L;

    public ZoneMgr() { this(Intl.intl("Pressure Zones")); }

    public ZoneMgr(String name) { super(name, Zone.class); }
}
