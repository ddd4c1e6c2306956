/*
 * A solid point device for an object-bound quantity, held as an ObjectQuantity, plus a depth below
 * the surface. Both are given at construction. The depth takes part in equals, has a setter that
 * fires changedEvt, and is copied by imprint after the base state.
 */
package eltabex.domain.devices.measurers;

import java.util.Objects;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.ObjectQuantity;

import thunderheadeng.units.UnitDouble;

/** A solid point device measuring a material's SOLID DENSITY at a depth below the surface (FDS MATL_ID, DEPTH). */
public class SolidDensityMeasurer extends SolidPointMeasurer
{
    static final long serialVersionUID = 1L;

    private UnitDouble d_depth;

    public SolidDensityMeasurer(String name, ObjectQuantity<?> quantity, UnitDouble depth, AttachedPointLoc loc)
    {
        super(name, quantity, loc);
        d_depth = depth;
    }

    public UnitDouble getDepth() { return d_depth; }

    public void setDepth(UnitDouble depth) { d_depth = depth; changedEvt(); }

    @Override
    public boolean equals(Object obj)
    {
        // Objects.equals lets a null depth match only another null depth.
        return obj instanceof SolidDensityMeasurer m && super.equals(obj) && Objects.equals(d_depth, m.d_depth);
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public IDevice getRestoreObject()
    {
        // The cast back to ObjectQuantity relies on the constructor having accepted only that type
        // for the quantity.
        return IImprintable.imprintOn(
            new SolidDensityMeasurer(getName(), (ObjectQuantity<?>) getQuantity(), d_depth, getLocation()), this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        pauseUpdates();
        super.imprint(refObject);
        setDepth(((SolidDensityMeasurer) refObject).d_depth);
        resumeUpdates();
    }
}
