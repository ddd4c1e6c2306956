// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** An unbounded plane. Its bounds are infinite except across an axis plane's own axis. */
public class PlanarSurface extends AGeom implements IPlanarFace {
    private static final long serialVersionUID = 1L;

    public final Plane3d plane;

    public PlanarSurface(Plane3d plane) {
        this.plane = plane;
    }

    @Override
    public byte getPrimType() {
        return FACES;
    }

    @Override
    public Plane3d getPlane(boolean ccw) {
        return ccw ? plane : plane.negate();
    }

    @Override
    public PlanarSurface transform(TransformInfo ti, int options) {
        return ti.isIdentity() ? this : new PlanarSurface(plane.transformBy(ti.xform));
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        double inf = Double.POSITIVE_INFINITY;
        AABox b = new AABox(-inf, -inf, -inf, inf, inf, inf);
        int axis = Util.getClosestAxis(plane.getNormal());
        double n = axis == 0 ? plane.x : axis == 1 ? plane.y : plane.z;
        if (Math.abs(Math.abs(n) - 1) < 1e-12) {
            Point3d p = plane.project(new Point3d());
            double v = axis == 0 ? p.x : axis == 1 ? p.y : p.z;
            b = switch (axis) {
                case 0 -> new AABox(v, -inf, -inf, v, inf, inf);
                case 1 -> new AABox(-inf, v, -inf, inf, v, inf);
                default -> new AABox(-inf, -inf, v, inf, inf, v);
            };
        }
        return aabb.add(b);
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }
}
