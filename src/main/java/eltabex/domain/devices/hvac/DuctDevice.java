package eltabex.domain.devices.hvac;

import javax.vecmath.Point3d;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;

/** An HVAC device measuring a duct quantity; the duct is the quantity's object. */
public class DuctDevice extends HvacDevice
{
    static final long serialVersionUID = 1L;

    public DuctDevice(String name, IQuantity msr)
    {
        super(name, msr);
    }

    /** @return the measured duct, or null when the quantity names none */
    public HvacDuct getDuct()
    {
        // The first HvacDuct among the quantity's objects. A quantity that is not an
        // ObjectQuantity gives null.
        if (getQuantity() instanceof ObjectQuantity<?> q)
            for (Object o : q.objects)
                if (o instanceof HvacDuct d)
                    return d;
        return null;
    }

    /** The device shows at the middle of its duct, between the duct's end nodes. */
    @Override
    protected IGeom getDevcGeom()
    {
        HvacDuct duct = getDuct();
        // Both end nodes are needed for a midpoint, so fewer than two nodes gives empty geometry.
        if (duct == null || duct.getNodes().size() < 2)
            return EmptyGeom.INSTANCE;
        Point3d a = getPointForNode(duct.getNodes().get(0));
        Point3d b = getPointForNode(duct.getNodes().get(duct.getNodes().size() - 1));
        // Either end without a position also gives empty geometry.
        if (a == null || b == null)
            return EmptyGeom.INSTANCE;
        Point3d mid = new Point3d();
        // For example, ends (0,0,0) and (2,4,6) give (1,2,3).
        mid.interpolate(a, b, 0.5);
        return new Point(mid);
    }

    /** @return the nodes at the ends of the measured duct */
    public HvacNode[] getEndNodes()
    {
        HvacDuct duct = getDuct();
        // No duct or no nodes gives an empty array, never null. A duct with one node gives that
        // node twice.
        if (duct == null || duct.getNodes().isEmpty())
            return new HvacNode[0];
        return new HvacNode[] {duct.getNodes().get(0), duct.getNodes().get(duct.getNodes().size() - 1)};
    }

    @Override
    public IDevice getRestoreObject()
    {
        // A fresh device with the same name and quantity, with this device's settings imprinted on
        // it.
        return IImprintable.imprintOn(new DuctDevice(getName(), getQuantity()), this);
    }
}
