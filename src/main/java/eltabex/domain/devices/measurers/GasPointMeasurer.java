/*
 * Base for devices that measure a gas-phase quantity at a FreePointLoc, which may be a point, a
 * line or a box. The location is the device's whole geometry: getGeom wraps it in a FreePointGeom
 * node, and setGeom turns scene edits back into a location. getDisplayGeom draws it with the style
 * from getPrimProps, which subclasses may override. Location changes go through setLocation, which
 * fires changedEvt.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Objects;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/** A device that measures a gas-phase quantity at a free point (or a line or box of points). */
public class GasPointMeasurer extends AMeasuringDevc implements IFreePointDevice
{
    static final long serialVersionUID = 1L;

    private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.YELLOW, 10);

    private FreePointLoc d_location;

    public GasPointMeasurer(String name, IQuantity quantity, FreePointLoc loc)
    {
        super(name, quantity);
        // A null location is replaced by a default FreePointLoc, so a new device always starts
        // with a location.
        d_location = loc == null ? new FreePointLoc() : loc;
    }

    /** @return the outputs (see {@link QuantityUtil}) a gas point device's quantity must allow */
    public static long getOutputType()
    {
        return QuantityUtil.OUT_DEVC;
    }

    public static QuantityType getQuantityType()
    {
        return QuantityType.GAS;
    }

    @Override
    public FreePointLoc getLocation()
    {
        return d_location;
    }

    @Override
    public void setLocation(FreePointLoc loc)
    {
        d_location = loc;
        changedEvt();
    }

    protected IPrimProps getPrimProps()
    {
        return s_primProps;
    }

    @Override
    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(new FreePointGeom(d_location));
    }

    @Override
    public void setGeom(IGeomNode geom)
    {
        IGeom g = geom.flatten().getLocalGeom();
        // A FreePointGeom supplies a whole location. A bare Point, LineSeg or BlockGeom is handed
        // to the current location's setGeom, and its result becomes the new location. Any other
        // geometry is ignored.
        if (g instanceof FreePointGeom p)
            setLocation(p.loc);
        else if (g instanceof Point || g instanceof LineSeg || g instanceof BlockGeom)
            setLocation(d_location.setGeom(g));
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        return new DisplayGeom(getGeom(), getPrimProps());
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof GasPointMeasurer m && super.equals(obj) && Objects.equals(d_location, m.d_location);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public IDevice getRestoreObject()
    {
        // The copy gets the name, the quantity and the same location reference, and imprintOn is
        // given this device as the reference for the remaining settings.
        return IImprintable.imprintOn(new GasPointMeasurer(getName(), getQuantity(), d_location), this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        // The base state is imprinted first and the location second, with every change event
        // raised between pauseUpdates and resumeUpdates.
        pauseUpdates();
        super.imprint(refObject);
        setLocation(((GasPointMeasurer) refObject).d_location);
        changedEvt();
        resumeUpdates();
    }
}
