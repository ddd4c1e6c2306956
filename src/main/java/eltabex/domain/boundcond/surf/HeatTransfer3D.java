package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.units.UnitDouble;

/** Three-dimensional heat conduction in the solid (FDS SURF HT3D), with the solid's cell size. */
public final class HeatTransfer3D implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final UnitDouble d_cellSize;

    public HeatTransfer3D(UnitDouble cellSize) { d_cellSize = cellSize; }

    /**
     * Two settings are equal when their cell sizes are equal, including when both are null.
     * hashCode uses the same single field.
     */
    @Override
    public boolean equals(Object obj) { return obj instanceof HeatTransfer3D h && Objects.equals(h.d_cellSize, d_cellSize); }

    @Override
    public int hashCode() { return Objects.hashCode(d_cellSize); }
}
