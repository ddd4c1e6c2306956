/*
 * Models a slice recorded through an axis-aligned box, keeping six unit-bearing bounds beside the
 * quantity, flow-vector and cell-centered settings held by Slice. Editing goes through
 * VolumeSliceProxy: getProxyRep hands out the current settings, the proxy is changed, and
 * restoreProps writes every field back and raises one change event. The bounds also travel as
 * geometry, turned into an AABoxGeom in Geometry.LU by getSliceGeom and read back, with each axis
 * ordered, by setGeom. Equality adds the bounds to Slice's own test.
 */
package eltabex.domain.output;

import java.util.Objects;

import javax.vecmath.Point3d;

import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.units.UnitDouble;

/** A 3D slice (FDS SLCF with a box): records a quantity throughout a box. */
public class VolumeSlice extends Slice
{
    private static final long serialVersionUID = 1L;

    /**
     * Bounds of the box per axis; the constructor and restoreProps keep whatever unit they are
     * given, while setGeom stores them in Geometry.LU.
     */
    private UnitDouble d_minx, d_maxx, d_miny, d_maxy, d_minz, d_maxz;

    public VolumeSlice(String name, UnitDouble minx, UnitDouble maxx, UnitDouble miny, UnitDouble maxy,
        UnitDouble minz, UnitDouble maxz, IQuantity quantity, boolean includeFlow, boolean cellCentered)
    {
        super(quantity, includeFlow, cellCentered, name);
        d_minx = minx;
        d_maxx = maxx;
        d_miny = miny;
        d_maxy = maxy;
        d_minz = minz;
        d_maxz = maxz;
    }

    public UnitDouble getMinx() { return d_minx; }
    public UnitDouble getMaxx() { return d_maxx; }
    public UnitDouble getMiny() { return d_miny; }
    public UnitDouble getMaxy() { return d_maxy; }
    public UnitDouble getMinz() { return d_minz; }
    public UnitDouble getMaxz() { return d_maxz; }

    /** @return an editable copy of the slice's settings */
    public VolumeSliceProxy getProxyRep()
    {
        // The proxy receives the same UnitDouble and quantity references as the slice, so nothing
        // on the slice changes until restoreProps copies the proxy back.
        return new VolumeSliceProxy(getName(), d_minx, d_maxx, d_miny, d_maxy, d_minz, d_maxz,
            getQuantity(), includeFlowVector(), isCellCentered());
    }

    /** Takes the settings of the proxy. */
    public void restoreProps(VolumeSliceProxy p)
    {
        // Every field, including the inherited name, quantity and flags, is set between
        // pauseUpdates and resumeUpdates, and changedEvt is raised only after all of them hold the
        // proxy's values.
        pauseUpdates();
        setName(p.getName());
        d_minx = p.getMinx();
        d_maxx = p.getMaxx();
        d_miny = p.getMiny();
        d_maxy = p.getMaxy();
        d_minz = p.getMinz();
        d_maxz = p.getMaxz();
        setQuantity(p.getQuant());
        setIncludeFlowVector(p.isIncludeFlow());
        setCellCentered(p.isCellCentered());
        changedEvt();
        resumeUpdates();
    }

    @Override
    public IGeom getSliceGeom()
    {
        // Each bound is converted with getValue(Geometry.LU), so bounds stored in another unit
        // still give a box in the geometry unit; none of the six may be null here.
        return new AABoxGeom(
            new Point3d(d_minx.getValue(Geometry.LU), d_miny.getValue(Geometry.LU), d_minz.getValue(Geometry.LU)),
            new Point3d(d_maxx.getValue(Geometry.LU), d_maxy.getValue(Geometry.LU), d_maxz.getValue(Geometry.LU)));
    }

    @Override
    public void setGeom(IGeom geom)
    {
        // Any other geometry kind is ignored, leaving the bounds as they were and raising no
        // event.
        if (!(geom instanceof AABoxGeom box))
            return;
        // Min and max are taken per axis, so a box given with swapped corners still yields ordered
        // bounds: box.min.x 5 and box.max.x 2 store minx 2 and maxx 5.
        d_minx = new UnitDouble(Math.min(box.min.x, box.max.x), Geometry.LU);
        d_maxx = new UnitDouble(Math.max(box.min.x, box.max.x), Geometry.LU);
        d_miny = new UnitDouble(Math.min(box.min.y, box.max.y), Geometry.LU);
        d_maxy = new UnitDouble(Math.max(box.min.y, box.max.y), Geometry.LU);
        d_minz = new UnitDouble(Math.min(box.min.z, box.max.z), Geometry.LU);
        d_maxz = new UnitDouble(Math.max(box.min.z, box.max.z), Geometry.LU);
        changedEvt();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Slice's own comparison runs first; the bounds are then compared with Objects.equals, so
        // two null bounds match, and Slice3dList.isUnique reports a duplicate only when all of
        // these agree.
        return super.equals(obj) && obj instanceof VolumeSlice v && Objects.equals(d_minx, v.d_minx)
            && Objects.equals(d_maxx, v.d_maxx) && Objects.equals(d_miny, v.d_miny)
            && Objects.equals(d_maxy, v.d_maxy) && Objects.equals(d_minz, v.d_minz)
            && Objects.equals(d_maxz, v.d_maxz);
    }

    /**
     * Combines Slice's hash with the same six bounds that equals adds on top of Slice's test.
     */
    @Override
    public int hashCode() { return 31 * super.hashCode() + Objects.hash(d_minx, d_maxx, d_miny, d_maxy, d_minz, d_maxz); }

    /**
     * Only the name is shown, so two slices with the same name look alike in a list even when
     * equals tells them apart.
     */
    @Override
    public String toString() { return getName(); }

    /** The editable settings of a 3D slice, as shown in a table row. */
    public static class VolumeSliceProxy
    {
        private String d_name;
        private UnitDouble d_minx, d_maxx, d_miny, d_maxy, d_minz, d_maxz;
        private IQuantity d_quant;
        private boolean d_includeFlow, d_cellCentered;

        public VolumeSliceProxy(String name, UnitDouble minx, UnitDouble maxx, UnitDouble miny,
            UnitDouble maxy, UnitDouble minz, UnitDouble maxz, IQuantity quant, boolean includeFlow,
            boolean cellCentered)
        {
            d_name = name;
            d_minx = minx;
            d_maxx = maxx;
            d_miny = miny;
            d_maxy = maxy;
            d_minz = minz;
            d_maxz = maxz;
            d_quant = quant;
            d_includeFlow = includeFlow;
            d_cellCentered = cellCentered;
        }

        public String getName() { return d_name; }
        public void setName(String name) { d_name = name; }
        public UnitDouble getMinx() { return d_minx; }
        public void setMinx(UnitDouble v) { d_minx = v; }
        public UnitDouble getMaxx() { return d_maxx; }
        public void setMaxx(UnitDouble v) { d_maxx = v; }
        public UnitDouble getMiny() { return d_miny; }
        public void setMiny(UnitDouble v) { d_miny = v; }
        public UnitDouble getMaxy() { return d_maxy; }
        public void setMaxy(UnitDouble v) { d_maxy = v; }
        public UnitDouble getMinz() { return d_minz; }
        public void setMinz(UnitDouble v) { d_minz = v; }
        public UnitDouble getMaxz() { return d_maxz; }
        public void setMaxz(UnitDouble v) { d_maxz = v; }
        public IQuantity getQuant() { return d_quant; }
        public void setQuant(IQuantity q) { d_quant = q; }
        public boolean isIncludeFlow() { return d_includeFlow; }
        public void setIncludeFlow(boolean b) { d_includeFlow = b; }
        public boolean isCellCentered() { return d_cellCentered; }
        public void setCellCentered(boolean b) { d_cellCentered = b; }

        /**
         * Two proxies are equal only when all ten settings match, name and both flags included; a
         * null field matches only null.
         */
        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof VolumeSliceProxy p && Objects.equals(d_name, p.d_name)
                && Objects.equals(d_minx, p.d_minx) && Objects.equals(d_maxx, p.d_maxx)
                && Objects.equals(d_miny, p.d_miny) && Objects.equals(d_maxy, p.d_maxy)
                && Objects.equals(d_minz, p.d_minz) && Objects.equals(d_maxz, p.d_maxz)
                && Objects.equals(d_quant, p.d_quant) && d_includeFlow == p.d_includeFlow
                && d_cellCentered == p.d_cellCentered;
        }

        @Override
        public int hashCode()
        {
            // Hashes the same ten fields that equals compares, so equal proxies hash alike.
            return Objects.hash(d_name, d_minx, d_maxx, d_miny, d_maxy, d_minz, d_maxz, d_quant,
                d_includeFlow, d_cellCentered);
        }
    }
}
