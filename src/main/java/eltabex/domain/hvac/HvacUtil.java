package eltabex.domain.hvac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.domain.bridge.BridgeList;
import eltabex.domain.geom.ModelComposite;

/** Finds the connections of the HVAC network. */
public final class HvacUtil {
    private HvacUtil() {
    }

    /** @return the ducts among the model's objects that have the node as an end */
    public static Collection<HvacDuct> getConnectedDucts(ModelComposite objs, HvacNode node) {
        List<HvacDuct> ducts = new ArrayList<>();
        // Walks the whole model tree on each call. A duct with the node at both ends is listed
        // once.
        for (HvacDuct duct : objs.flatten(HvacDuct.class))
            if (duct.getNodes().contains(node))
                ducts.add(duct);
        return ducts;
    }

    /** @return the duct losses at the node that involve the duct */
    public static Collection<HvacDuctLoss> getDuctLosses(BridgeList bridges, HvacNode node, HvacDuct duct) {
        List<HvacDuctLoss> losses = new ArrayList<>();
        // The duct may sit in either slot. Node and duct are matched by identity.
        for (HvacDuctLoss loss : bridges.flatten(HvacDuctLoss.class))
            if (loss.node == node && (loss.duct1 == duct || loss.duct2 == duct))
                losses.add(loss);
        return losses;
    }
}
