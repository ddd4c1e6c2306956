package eltabex.geom;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Geometric measures of model objects. */
public final class Util {
    private Util() {
    }

    /** @return the volume of the box spanned by the two corners (never negative), in LU^3. */
    public static UnitDouble calcVolume(UnitPoint3D min, UnitPoint3D max) {
        double dx = Math.abs(max.x(Geometry.LU) - min.x(Geometry.LU));
        double dy = Math.abs(max.y(Geometry.LU) - min.y(Geometry.LU));
        double dz = Math.abs(max.z(Geometry.LU) - min.z(Geometry.LU));
        return new UnitDouble(dx * dy * dz, Geometry.LU.pow(3));
    }
}
