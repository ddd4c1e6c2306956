/*
 * Measures flow through an axis-aligned rectangle, stored as a rectangle plus a flow-direction
 * code. For display and editing, the two are packed into a private AARectangle subclass that
 * carries the code through geometric transforms, and setGeom unpacks it back into the fields.
 * Moving the rectangle to another plane re-selects the axis-specific mass or volume flow quantity
 * through updateQuantity. Snapshot restore goes through getRestoreObject and imprint, which copy
 * the rectangle and direction while updates are paused.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IAARectDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.Predicates;

public class FlowMeasurer extends AMeasuringDevc implements IAARectDevice
{
    static final long serialVersionUID = 1L;

    /**
     * Direction codes held in d_flowDir: positive axis, negative axis, or both. The rectangle's
     * plane supplies the axis.
     */
    public final static int FLOWDIR_POS = 0;
    public final static int FLOWDIR_NEG = 1;
    public final static int FLOWDIR_BOTH = 2;

    // do we need the plane at all?  change flowdir to Vector3d?  need flip?
    private AARectangle d_rect;
    /**
     * One of the FLOWDIR_ codes; setFlowDir stores any int without checking it.
     */
    private int d_flowDir;

    public FlowMeasurer(String name, IQuantity measurment, AARectangle rect, int flowDir)
    {
        super(name, measurment);
        d_rect = rect;
        d_flowDir = flowDir;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof FlowMeasurer))
            return false;
        FlowMeasurer flow = (FlowMeasurer)obj;
        return super.equals(obj) && d_flowDir == flow.d_flowDir &&
            d_rect.equals(flow.d_rect);
    }

    /**
     * Maps a transformed flow vector back to a code. It gives NEG if the vector lies within 1e-9
     * of the -X, -Y or -Z unit vector, and POS otherwise, so a vector rotated off the axes also
     * ends up POS. It never yields FLOWDIR_BOTH.
     */
    private static int toFlowDir(Vector3d vec)
    {
        if (vec.epsilonEquals(GeomConstants.VEC3D_XNEG, 1e-9) ||
            vec.epsilonEquals(GeomConstants.VEC3D_YNEG, 1e-9) ||
            vec.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-9))
        {
            return FLOWDIR_NEG;
        }
        else
            return FLOWDIR_POS;
    }

    /**
     * Picks the unit axis vector normal to the rectangle's plane, with the sign taken from the
     * code. FLOWDIR_BOTH, any other code or any other plane gives null. Example: plane 1 with
     * FLOWDIR_NEG gives -Y.
     */
    private static Vector3d toFlowVec(AARectangle rect, int dir)
    {
        // plane: 0 = x, 1 = y, 2 = z
        switch (rect.d_plane)
        {
        case 0:
            switch (dir)
            {
            case FLOWDIR_POS: return GeomConstants.VEC3D_XPOS;
            case FLOWDIR_NEG: return GeomConstants.VEC3D_XNEG;
            default: return null;
            }
        case 1:
            switch (dir)
            {
            case FLOWDIR_POS: return GeomConstants.VEC3D_YPOS;
            case FLOWDIR_NEG: return GeomConstants.VEC3D_YNEG;
            default: return null;
            }
        case 2:
            switch (dir)
            {
            case FLOWDIR_POS: return GeomConstants.VEC3D_ZPOS;
            case FLOWDIR_NEG: return GeomConstants.VEC3D_ZNEG;
            default: return null;
            }
        }
        return null;
    }

    /**
     * Adapts an AARectangle to also remember it's markup with a flow direction.
     */
    private static class FlowMsrGeom extends AARectangle
    {
        private static final long serialVersionUID = 2650183771693314825L;

        /**
         * Direction code copied alongside the rectangle so that it survives transforms.
         */
        public final int flowDir;

        /**
         * Copies the plane, plane value, 2D bounds and flipped flag of baseRect; baseRect itself
         * is not kept.
         */
        public FlowMsrGeom(AARectangle baseRect, int flowDir)
        {
            super(baseRect.d_plane, baseRect.d_planeVal,
                baseRect.d_minx, baseRect.d_miny,
                baseRect.d_maxx, baseRect.d_maxy,
                baseRect.flipped);
            this.flowDir = flowDir;
        }

        /**
         * Returns itself unchanged and puts no points into the pool.
         */
        public FlowMsrGeom optimize(HashPool<Point3d> pool)
        {
            return this;
        }

        @Override
        public IDOF getDOF()
        {
            return IDOF.ALIGNED;
        }

        @Override
        public IPolygon transform(TransformInfo ti, int options)
        {
            // An identity transform returns this same object, not a copy.
            if (ti.isIdentity())
                return this;
            // transform the bounding box to a new rect and the flow vector to a new flowDir
            Matrix4d xform = ti.getMatrix();
            // Only the two bounding-box corners are transformed. A new axis-aligned rectangle is
            // built from them with a 1e-9 tolerance and flipped set to false.
            AABox bb = new AABox();
            this.getBoundingBox(bb);
            Point3d p1 = Util3D.xform(xform, bb.getMin());
            Point3d p2 = Util3D.xform(xform, bb.getMax());
            AARectangle newRect = AARectangle.construct(p1, p2, 1e-9, false);

            int newFlowDir = this.flowDir;
            // FLOWDIR_BOTH has no vector, so it is kept as is. Otherwise the axis vector is
            // transformed and reclassified by toFlowDir. Example: an X-plane rectangle with
            // FLOWDIR_POS, turned 180 degrees about Z, gives (-1, 0, 0), which becomes
            // FLOWDIR_NEG.
            if (this.flowDir != FLOWDIR_BOTH)
            {
                Vector3d flowVec = toFlowVec(this, this.flowDir);
                flowVec.normalize();
                flowVec = Util3D.xform(xform, flowVec);
                newFlowDir = toFlowDir(flowVec);
            }
            return new FlowMsrGeom(newRect, newFlowDir);
        }
    }

    @Override
    public AARectangle getRect()
    {
        return d_rect;
    }

    /**
     * Re-selects the axis-specific quantity before firing the change event, because the
     * rectangle's plane decides which axis is measured.
     */
    public void setRect(AARectangle rect)
    {
        d_rect = rect;
        updateQuantity();
        changedEvt();
    }

    public int getFlowDir()
    {
        return d_flowDir;
    }

    /**
     * Unlike setRect, this leaves the quantity untouched.
     */
    public void setFlowDir(int dir)
    {
        d_flowDir = dir;
        changedEvt();
    }

    public static QuantityType[] getQuantityTypes()
    {
        return new QuantityType[] { QuantityType.GAS, QuantityType.SOLID };
    }

    public static long getOutputType()
    {
        return 2L;
    }

    /**
     * Accepts quantities that have a blank fdsName and also pass the type filter for this class's
     * output type and its gas and solid quantity types.
     */
    public static Predicate<Quantity> getQuantityFilter()
    {
        return Predicates.and(
            q -> q.fdsName.isBlank(),
            new QuantityUtil.TypeFilter(FlowMeasurer.getOutputType(),
                FlowMeasurer.getQuantityTypes()));
    }

    /**
     * Shared face style for drawing: yellow at 50% alpha.
     */
    private final static IPrimProps s_primProps = new IPrimProps.Face(
        new Color(1f, 1f, 0f, 0.5f), null, 0);

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
    {
        return new DisplayGeom(getGeom(), s_primProps);
    }

    /**
     * Wraps a fresh FlowMsrGeom in a node on each call, so edits to that geometry reach this
     * device only through setGeom.
     */
    @Override
    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(getFlowGeom());
    }

    public IGeom getFlowGeom()
    {
        return new FlowMsrGeom(d_rect, d_flowDir);
    }

    @Override
    public void setGeom(IGeomNode geom)
    {
        // Flattens the node and passes its local geometry to the IGeom overload.
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom)
    {
        // A FlowMsrGeom is copied into a plain AARectangle before it is stored, and both setters
        // run between pauseUpdates and resumeUpdates. A plain AARectangle changes only the
        // rectangle and keeps the current direction. Any other geometry is ignored.
        if (geom instanceof FlowMsrGeom)
        {
            FlowMsrGeom f = (FlowMsrGeom)geom;
            pauseUpdates();
            setRect(new AARectangle(
                f.d_plane, f.d_planeVal, f.d_minx, f.d_miny, f.d_maxx, f.d_maxy, f.flipped));
            setFlowDir(f.flowDir);
            resumeUpdates();
        }
        else if (geom instanceof AARectangle)
            setRect((AARectangle)geom);
    }

    /**
     * Keeps an axis-specific flow quantity on the axis normal to the rectangle. A current
     * mass-flow X/Y/Z quantity is swapped for the mass-flow quantity of the plane, and volume flow
     * works the same way; any other quantity is left alone. Example: VOLUME_FLOW_X with a
     * rectangle in plane 1 becomes a new VOLUME_FLOW_Y.
     */
    public void updateQuantity()
    {
        byte plane = getRect().d_plane;
        Quantity quant = null;
        Set<Quantity> massFlowQuants = Set.of(
            Quantity.NOSPEC_MASS_FLOW_X,
            Quantity.NOSPEC_MASS_FLOW_Y,
            Quantity.NOSPEC_MASS_FLOW_Z
        );
        Set<Quantity> volumeFlowQuants = Set.of(
            Quantity.VOLUME_FLOW_X,
            Quantity.VOLUME_FLOW_Y,
            Quantity.VOLUME_FLOW_Z
        );
        if (massFlowQuants.contains(getQuantity().get()))
        {
            switch (plane)
            {
                case 0: quant = Quantity.NOSPEC_MASS_FLOW_X; break;
                case 1: quant = Quantity.NOSPEC_MASS_FLOW_Y; break;
                case 2: quant = Quantity.NOSPEC_MASS_FLOW_Z; break;
            }
        }
        else if (volumeFlowQuants.contains(getQuantity().get()))
        {
            switch (plane)
            {
                case 0: quant = Quantity.VOLUME_FLOW_X; break;
                case 1: quant = Quantity.VOLUME_FLOW_Y; break;
                case 2: quant = Quantity.VOLUME_FLOW_Z; break;
            }
        }
        // Replaces the quantity only when the axis actually changes, so the existing IQuantity
        // object is kept when the axis already matches.
        if (quant != null && !quant.equals(getQuantity().get()))
        {
            IQuantity msr = quant.create();
            setQuantity(msr);
        }
    }

    @Override
    public IDevice getRestoreObject()
    {
        // Builds a blank device with no rectangle and direction code 0, then copies this device's
        // state onto it through imprint.
        return IImprintable.imprintOn(
            new FlowMeasurer(getName(), getQuantity(), null, 0),
            this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        // Updates stay paused across the whole copy. setRect here also runs updateQuantity against
        // whatever quantity super.imprint left.
        pauseUpdates();
        super.imprint(refObject);

        // refObject must be a FlowMeasurer, or the cast throws.
        FlowMeasurer fmDev = (FlowMeasurer)refObject;
        setRect(fmDev.getRect());
        setFlowDir(fmDev.getFlowDir());

        changedEvt();
        resumeUpdates();
    }
}
