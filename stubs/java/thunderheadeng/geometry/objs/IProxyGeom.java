// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

/** Geometry that stands for another (base) geometry. */
public interface IProxyGeom extends IGeom {
    IGeom getBase();
}
