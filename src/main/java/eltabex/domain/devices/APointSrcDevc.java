/*
 * Base for signal-source devices placed at a free point. It holds one FreePointLoc and builds
 * fresh geometry from it on each getGeom call. Geometry handed back through setGeom is turned into
 * a location. Location changes go through setLocation, which raises changedEvt.
 */
package eltabex.domain.devices;

import java.util.Objects;

import eltabex.domain.geom.FreePointLoc;

import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/** Base of signal source devices placed at a free point. */
public abstract class APointSrcDevc extends ASourceDevice implements IFreePointDevice
{
    private static final long serialVersionUID = 1L;

    private FreePointLoc d_location;

    protected APointSrcDevc(String name, FreePointLoc loc)
    {
        super(name);
        // A null location becomes a default FreePointLoc, so a new device always starts with a
        // location.
        d_location = loc == null ? new FreePointLoc() : loc;
    }

    /** @return how the device's point is drawn */
    protected abstract IPrimProps getPrimProps();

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

    @Override
    public IGeomNode getGeom()
    {
        // A new node wrapping the current location is built on each call.
        return GeomNodeUtil.newNode(new FreePointGeom(d_location));
    }

    @Override
    public void setGeom(IGeomNode geom)
    {
        // Flattens the node and passes its local geometry to the IGeom overload.
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom)
    {
        // A FreePointGeom's location is taken as it stands. A point, segment or block is converted
        // by the current location's setGeom. Any other geometry is ignored and raises no event.
        if (geom instanceof FreePointGeom p)
            setLocation(p.loc);
        else if (geom instanceof Point || geom instanceof LineSeg || geom instanceof BlockGeom)
            setLocation(d_location.setGeom(geom));
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
    {
        return new DisplayGeom(getGeom(), getPrimProps());
    }

    @Override
    public boolean equals(Object obj)
    {
        // Locations take part in equality but not in hashCode, which stays the parent's, so equal
        // devices still hash alike.
        return obj instanceof APointSrcDevc d && super.equals(obj) && Objects.equals(d_location, d.d_location);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public void imprint(IDevice refObject)
    {
        // The parent's imprint, setLocation and the final changedEvt all run between pauseUpdates
        // and resumeUpdates. The cast throws ClassCastException if the reference is not an
        // APointSrcDevc.
        pauseUpdates();
        super.imprint(refObject);
        setLocation(((APointSrcDevc) refObject).d_location);
        changedEvt();
        resumeUpdates();
    }
}
