// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

/** A flat polygon given by its vertices in counter-clockwise order. */
public interface IPolygon extends IPlanarFace {
    Point3d[] getVerts();

    @Override
    default Plane3d getPlane(boolean ccw) {
        Point3d[] v = getVerts();
        // Newell's method: robust for any simple polygon
        double nx = 0, ny = 0, nz = 0;
        for (int i = 0; i < v.length; i++) {
            Point3d a = v[i], b = v[(i + 1) % v.length];
            nx += (a.y - b.y) * (a.z + b.z);
            ny += (a.z - b.z) * (a.x + b.x);
            nz += (a.x - b.x) * (a.y + b.y);
        }
        if (!ccw) {
            nx = -nx; ny = -ny; nz = -nz;
        }
        return new Plane3d(nx, ny, nz, -(nx * v[0].x + ny * v[0].y + nz * v[0].z));
    }
}
