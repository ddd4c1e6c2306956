/*
 * Base for devices that measure a solid-phase quantity at an AttachedPointLoc on a surface. The
 * location is the device's whole geometry: getGeom wraps it in an AttachedPointGeom node, setGeom
 * maps scene edits back onto it, and getDisplayGeom draws it as an orange vertex. Subclasses add
 * their own settings and extend equals, getRestoreObject and imprint, calling super.imprint first.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Objects;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitPoint3D;

/** A device that measures a solid-phase quantity at a point on a solid surface. */
public class SolidPointMeasurer extends AMeasuringDevc implements IAttachedPointDevice
{
    static final long serialVersionUID = 1L;

    private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.ORANGE, 10);

    private AttachedPointLoc d_location;

    public SolidPointMeasurer(String name, IQuantity quantity, AttachedPointLoc loc)
    {
        super(name, quantity);
        // A null location becomes a default AttachedPointLoc.
        d_location = loc == null ? new AttachedPointLoc() : loc;
    }

    /**
     * This is static, like getQuantityType, so the allowed output kind and quantity phase can be
     * read from the class without an instance.
     */
    public static long getOutputType()
    {
        return QuantityUtil.OUT_DEVC;
    }

    public static QuantityType getQuantityType()
    {
        return QuantityType.SOLID;
    }

    @Override
    public AttachedPointLoc getLocation()
    {
        return d_location;
    }

    @Override
    public void setLocation(AttachedPointLoc loc)
    {
        d_location = loc;
        changedEvt();
    }

    @Override
    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(new AttachedPointGeom(d_location));
    }

    @Override
    public void setGeom(IGeomNode geom)
    {
        IGeom g = geom.flatten().getLocalGeom();
        // An AttachedPointGeom replaces the location outright. A bare Point only moves it: the
        // point, converted from Geometry.LU, goes to the current location's setLocation, and the
        // result is stored. Other geometry is ignored.
        if (g instanceof AttachedPointGeom a)
            setLocation(a.loc);
        else if (g instanceof Point p)
            setLocation(d_location.setLocation(new UnitPoint3D(p.loc, Geometry.LU)));
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        return new DisplayGeom(getGeom(), s_primProps);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof SolidPointMeasurer m && super.equals(obj) && Objects.equals(d_location, m.d_location);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public IDevice getRestoreObject()
    {
        // The new instance takes the name, the quantity and this location reference before the
        // remaining settings are imprinted.
        return IImprintable.imprintOn(new SolidPointMeasurer(getName(), getQuantity(), d_location), this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        pauseUpdates();
        // The base state is copied first and the location second, so subclass imprints that call
        // this method run their own setters after the location is in place.
        super.imprint(refObject);
        setLocation(((SolidPointMeasurer) refObject).d_location);
        changedEvt();
        resumeUpdates();
    }
}
