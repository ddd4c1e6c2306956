package eltabex.domain.view;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.domain.APyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.units.UnitDouble;

/** A plane across one model axis that hides the model on one side of it. Immutable. */
public class ClipPlane extends APyroObject {
    static final long serialVersionUID = 1L;

    /** The plane axis = position; the model is kept on the side the plane looks to. */
    public record Plane(Geometry.Axis axis, UnitDouble position, boolean keepAbove) implements Serializable {
        /** @return e.g. "X > 3.0 m", with the position in the given unit. */
        public String toString(Unit<?> unit) {
            // keepAbove prints as ">" and otherwise as "<". The position is shown converted to the
            // given unit.
            return axis + (keepAbove ? " > " : " < ") + position.convert(unit);
        }

        @Override
        public String toString() {
            return toString(Geometry.LU);
        }
    }

    private final Plane d_plane;

    public ClipPlane(Plane plane) {
        d_plane = plane;
    }

    public Plane getPlane() {
        return d_plane;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the planes, which as records are equal component by component.
        return super.equals(obj) && ((ClipPlane) obj).d_plane.equals(d_plane);
    }

    @Override
    public int hashCode() {
        // Hashes only the plane, in line with the plane test in equals.
        return d_plane.hashCode();
    }
}
