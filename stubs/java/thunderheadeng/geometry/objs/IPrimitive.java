// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

/** A single face, curve or point. */
public interface IPrimitive extends IGeom {
    /** The type bit of this primitive: FACES, CURVES or POINTS. */
    byte getPrimType();
}
