package eltabex.domain.hvac;

import java.util.Collection;
import java.util.Objects;

import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.ABridgeObj;

/**
 * The flow loss between two ducts meeting at a node (FDS HVAC node LOSS matrix entry): fwdLoss
 * for flow from duct1 to duct2, revLoss for the reverse.
 */
public class HvacDuctLoss extends ABridgeObj
{
    private static final long serialVersionUID = 1L;

    public final HvacNode node;
    public final HvacDuct duct1;
    public final HvacDuct duct2;
    public final double fwdLoss;
    public final double revLoss;

    public HvacDuctLoss(HvacNode node, HvacDuct duct1, HvacDuct duct2, double fwdLoss, double revLoss)
    {
        this.node = node;
        this.duct1 = duct1;
        this.duct2 = duct2;
        this.fwdLoss = fwdLoss;
        this.revLoss = revLoss;
    }

    /**
     * The loss bridges three objects: its node and both ducts.
     */
    public void getBridgedObjects(Collection<IPyroObject> objs)
    {
        objs.add(node);
        objs.add(duct1);
        objs.add(duct2);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Node and ducts are matched by identity, and order matters. A loss from duct1 to duct2 is
        // not equal to the swapped pair.
        return obj instanceof HvacDuctLoss l && l.node == node && l.duct1 == duct1 && l.duct2 == duct2
            && l.fwdLoss == fwdLoss && l.revLoss == revLoss;
    }

    @Override
    public int hashCode() { return Objects.hash(System.identityHashCode(node), fwdLoss, revLoss); }
}
