package eltabex.domain.devices;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;

/** Base of devices with no place in the model (dry pipes, simulation controls): no geometry. */
public abstract class ANonGeomDevice extends ADevice
{
    private static final long serialVersionUID = 1L;

    protected ANonGeomDevice(String name)
    {
        super(name);
    }

    @Override
    public IGeomNode getGeom()
    {
        // Always the empty node, so the device has no shape to draw or pick.
        return GeomNodeUtil.EMPTY_NODE;
    }

    @Override
    public void setGeom(IGeomNode geom)
    {
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        // Always empty, whatever display properties are given.
        return DisplayGeom.EMPTY;
    }
}
