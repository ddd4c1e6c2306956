/*
 * Models a beam smoke detector whose measured quantity is path obscuration and whose only geometry
 * is the beam segment. The segment is kept in its own units and converted to Geometry.LU when the
 * scene asks for geometry. Edits coming back from the scene are accepted only as a line segment.
 * Setting the beam fires changedEvt, whether it is set directly or through setGeom or imprint.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Objects;

import org.jscience.physics.units.SI;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.quantity.Quantity;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitLineSeg3D;

/** A beam detector: the path obscuration (smoke) along a beam between an emitter and a receiver. */
public class BeamDetector extends AMeasuringDevc implements IBeamDevice
{
    static final long serialVersionUID = 1L;

    private static final IPrimProps s_primProps = new IPrimProps.Edge(new Color(0.9f, 0.3f, 0.1f), 1.0, IPrimProps.DEF_STIPPLE, 0);

    private UnitLineSeg3D d_beam;

    public BeamDetector(String name)
    {
        // The default beam runs 3 m along x, from (0, 0, 2) to (3, 0, 2) in meters.
        this(name, new UnitLineSeg3D(0, 0, 2, 3, 0, 2, SI.METER));
    }

    public BeamDetector(String name, UnitLineSeg3D beam)
    {
        super(name, Quantity.PATH_OBSCURATION.create());
        d_beam = beam;
    }

    @Override
    public UnitLineSeg3D getBeam() { return d_beam; }

    public void setBeam(UnitLineSeg3D beam)
    {
        d_beam = beam;
        changedEvt();
    }

    @Override
    public IGeomNode getGeom()
    {
        // Builds a new node on each call from the beam endpoints expressed in Geometry.LU.
        return GeomNodeUtil.newNode(new LineSeg(d_beam.getP1(Geometry.LU), d_beam.getP2(Geometry.LU)));
    }

    @Override
    public void setGeom(IGeomNode geom)
    {
        IGeom g = geom.flatten().getLocalGeom();
        // Any flattened geometry other than a LineSeg is ignored, and the beam stays as it was.
        if (g instanceof LineSeg ls)
            setBeam(new UnitLineSeg3D(ls.p1, ls.p2, Geometry.LU));
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        return new DisplayGeom(getGeom(), s_primProps);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof BeamDetector b && super.equals(obj) && Objects.equals(d_beam, b.d_beam);
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public IDevice getRestoreObject()
    {
        return IImprintable.imprintOn(new BeamDetector(getName(), d_beam), this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        pauseUpdates();
        super.imprint(refObject);
        // The superclass state is copied first and the beam second, both between pauseUpdates and
        // resumeUpdates.
        setBeam(((BeamDetector) refObject).d_beam);
        resumeUpdates();
    }
}
