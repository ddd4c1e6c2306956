package eltabex.domain.devices.hvac;

import javax.vecmath.Point3d;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;

/** An HVAC device measuring a node quantity; the node is the quantity's (first) object. */
public class NodeDevice extends HvacDevice
{
    static final long serialVersionUID = 1L;

    public NodeDevice(String name, IQuantity msr)
    {
        super(name, msr);
    }

    /** @return the measured node, or null when the quantity names none */
    public HvacNode getNode()
    {
        // The first HvacNode among the quantity's objects. A quantity that is not an
        // ObjectQuantity gives null.
        if (getQuantity() instanceof ObjectQuantity<?> q)
            for (Object o : q.objects)
                if (o instanceof HvacNode n)
                    return n;
        return null;
    }

    @Override
    protected IGeom getDevcGeom()
    {
        // A null node is passed on as is. Whenever no point comes back, the geometry is empty.
        Point3d p = getPointForNode(getNode());
        return p == null ? EmptyGeom.INSTANCE : new Point(p);
    }

    @Override
    public IDevice getRestoreObject()
    {
        // A fresh device with the same name and quantity, with this device's settings imprinted on
        // it.
        return IImprintable.imprintOn(new NodeDevice(getName(), getQuantity()), this);
    }
}
