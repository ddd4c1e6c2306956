// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

/** Receives geometry found inside a pick region. */
@FunctionalInterface
public interface IBoxCollector {
    void add(Object source, IGeom geom);
}
