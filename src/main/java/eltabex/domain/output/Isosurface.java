/*
 * Holds an isosurface's quantity, its contour values and a velocity sign. The contour list is
 * copied on the way in and exposed only as a read-only view. Every setter fires a change event
 * without comparing values, and clone gives the copy its own contour list.
 */
package eltabex.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import eltabex.domain.APyroObject;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.VelocitySign;

import thunderheadeng.units.UnitDouble;

/**
 * An isosurface output (FDS ISOF): the surfaces where a quantity takes the contour values. Its
 * quantity references are handled by {@link IsosurfaceMgr}.
 */
public class Isosurface extends APyroObject
{
    private static final long serialVersionUID = 1L;

    private IQuantity d_quantity;
    private List<UnitDouble> d_contours;
    private VelocitySign d_velocitySign = VelocitySign.ALWAYS_POSITIVE;

    public Isosurface(IQuantity quantity, Collection<UnitDouble> contours)
    {
        d_quantity = quantity;
        // Copied, so later edits to the caller's collection do not change the contours. A null
        // collection throws.
        d_contours = new ArrayList<>(contours);
    }

    public IQuantity getQuantity() { return d_quantity; }

    public void setQuantity(IQuantity quantity)
    {
        d_quantity = quantity;
        changedEvt();
    }

    /**
     * setContours swaps in a new list, so a view taken earlier keeps showing the old contours.
     */
    public List<UnitDouble> getContours() { return Collections.unmodifiableList(d_contours); }

    public void setContours(Collection<UnitDouble> contours)
    {
        d_contours = new ArrayList<>(contours);
        changedEvt();
    }

    public VelocitySign getVelocitySign() { return d_velocitySign; }

    public void setVelocitySign(VelocitySign sign)
    {
        // Null is mapped to the default ALWAYS_POSITIVE, so the field never holds null.
        d_velocitySign = sign == null ? VelocitySign.ALWAYS_POSITIVE : sign;
        changedEvt();
    }

    @Override
    public Object clone()
    {
        Isosurface copy = (Isosurface) super.clone();
        // Without this, the copy and the source would share one list.
        copy.d_contours = new ArrayList<>(d_contours);
        return copy;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Isosurface iso && Objects.equals(iso.d_quantity, d_quantity)
            && iso.d_contours.equals(d_contours) && iso.d_velocitySign == d_velocitySign;
    }

    /**
     * The velocity sign is left out of the hash. Objects that differ only in sign hash alike,
     * which equals allows.
     */
    @Override
    public int hashCode() { return Objects.hash(d_quantity, d_contours); }

    /**
     * An isosurface with no quantity shows as an empty string.
     */
    @Override
    public String toString() { return d_quantity == null ? "" : d_quantity.getDescription(); }
}
