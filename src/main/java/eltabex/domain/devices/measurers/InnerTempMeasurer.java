/*
 * A solid point device fixed to the INSIDE WALL TEMPERATURE quantity, adding a depth setting given
 * at construction. The depth takes part in equals, is passed to the new instance by
 * getRestoreObject, and is copied by imprint after the base state. setDepth fires changedEvt.
 */
package eltabex.domain.devices.measurers;

import java.util.Objects;

import eltabex.domain.IImprintable;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;

/** A solid point device measuring the INSIDE WALL TEMPERATURE at a depth below the surface (FDS DEPTH). */
public class InnerTempMeasurer extends SolidPointMeasurer
{
    static final long serialVersionUID = 1L;

    private UnitDouble d_depth;

    public InnerTempMeasurer(String name, UnitDouble depth, AttachedPointLoc loc)
    {
        super(name, Quantity.INSIDE_WALL_TEMPERATURE.create(), loc);
        d_depth = depth;
    }

    public UnitDouble getDepth() { return d_depth; }

    public void setDepth(UnitDouble depth) { d_depth = depth; changedEvt(); }

    @Override
    public boolean equals(Object obj)
    {
        // Objects.equals lets a null depth match only another null depth.
        return obj instanceof InnerTempMeasurer m && super.equals(obj) && Objects.equals(d_depth, m.d_depth);
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public IDevice getRestoreObject()
    {
        return IImprintable.imprintOn(new InnerTempMeasurer(getName(), d_depth, getLocation()), this);
    }

    @Override
    public void imprint(IDevice refObject)
    {
        pauseUpdates();
        super.imprint(refObject);
        // Runs in the paused span, after SolidPointMeasurer.imprint has copied the location.
        setDepth(((InnerTempMeasurer) refObject).d_depth);
        resumeUpdates();
    }
}
