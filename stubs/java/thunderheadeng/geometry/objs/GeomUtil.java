// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import thunderheadeng.geometry.search.Containment;

/** Breaking geometry into parts and putting parts together. */
public final class GeomUtil {
    private GeomUtil() {
    }

    /** Every part of type T found by exploding the geometry as far as needed. */
    public static <T> List<T> explode(IGeom geom, Class<T> type) {
        List<T> r = new ArrayList<>();
        explode(geom, type, r);
        return r;
    }

    public static <T> List<T> explode(Collection<? extends IGeom> geoms, Class<T> type) {
        List<T> r = new ArrayList<>();
        for (IGeom g : geoms)
            explode(g, type, r);
        return r;
    }

    private static <T> void explode(IGeom geom, Class<T> type, List<T> out) {
        if (type.isInstance(geom)) {
            out.add(type.cast(geom));
        } else if (geom.canExplode()) {
            for (IGeom part : geom.explode(new ArrayList<>()))
                if (part != geom)
                    explode(part, type, out);
        }
    }

    /** The primitives of the geometry, in order. */
    public static List<IPrimitive> prims(IGeom geom) {
        if (geom instanceof AGeom a)
            return a.getPrims();
        List<IPrimitive> r = new ArrayList<>();
        geom.getAll((IPrimitive p, Containment c) -> r.add(p));
        return r;
    }

    /** Nested groups opened into their leaf geometries. */
    public static List<IGeom> flatten(IGeom geom) {
        List<IGeom> r = new ArrayList<>();
        if (geom instanceof GeomGroup g) {
            for (IGeom c : g.children)
                r.addAll(flatten(c));
        } else if (geom != null && geom != EmptyGeom.INSTANCE) {
            r.add(geom);
        }
        return r;
    }

    /** One geometry for the list: empty, the only member, or a group. */
    public static IGeom group(List<? extends IGeom> geoms) {
        if (geoms.isEmpty())
            return EmptyGeom.INSTANCE;
        if (geoms.size() == 1)
            return geoms.get(0);
        return new GeomGroup(geoms);
    }
}
