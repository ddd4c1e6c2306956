// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/** A flat face; ccw chooses the normal of counter-clockwise vertex order (else the reverse). */
public interface IPlanarFace extends IFace {
    Plane3d getPlane(boolean ccw);

    default Vector3d getNormal(boolean ccw) {
        return getPlane(ccw).getNormal();
    }
}
