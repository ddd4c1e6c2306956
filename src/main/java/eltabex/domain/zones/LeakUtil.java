package eltabex.domain.zones;

import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.bridge.BridgeList;

/** Finds the leaks between zones kept among the model's bridges. */
public final class LeakUtil
{
    private LeakUtil() { }

    /** @return the leaks of the model that connect the zone to another */
    public static List<Leak> getLeaks(PyroMod model, Zone zone)
    {
        return getLeaks(model.getBridges(), zone);
    }

    /** @return the leaks among the bridges that connect the zone to another */
    public static List<Leak> getLeaks(BridgeList bridges, Zone zone)
    {
        return bridges.flatten(Leak.class, leak -> leak.containsZone(zone));
    }
}
