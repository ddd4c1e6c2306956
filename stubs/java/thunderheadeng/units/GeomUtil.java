// Stand-in for the outside library thunderheadeng.units (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.units;

/** Geometry helpers for points with units. */
public final class GeomUtil {
    private GeomUtil() {
    }

    /**
     * Returns {min, max}: the corners of the box spanned by p1 and p2, with min below max on every
     * axis. Coordinates keep their units.
     */
    public static UnitPoint3D[] rectify(UnitPoint3D p1, UnitPoint3D p2) {
        final UnitDouble[] x = order(p1.xu(), p2.xu());
        final UnitDouble[] y = order(p1.yu(), p2.yu());
        final UnitDouble[] z = order(p1.zu(), p2.zu());
        return new UnitPoint3D[] { new UnitPoint3D(x[0], y[0], z[0]), new UnitPoint3D(x[1], y[1], z[1]) };
    }

    private static UnitDouble[] order(UnitDouble a, UnitDouble b) {
        return a.compareTo(b) <= 0 ? new UnitDouble[] { a, b } : new UnitDouble[] { b, a };
    }
}
