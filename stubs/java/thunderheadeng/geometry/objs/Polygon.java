// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A flat polygon face through its vertices (counter-clockwise about its normal). */
public class Polygon extends AGeom implements IPolygon {
    private static final long serialVersionUID = 1L;

    protected final Point3d[] verts;

    public Polygon(Point3d... points) {
        verts = new Point3d[points.length];
        for (int i = 0; i < points.length; i++)
            verts[i] = new Point3d(points[i]);
    }

    @Override
    public byte getPrimType() {
        return FACES;
    }

    @Override
    public Point3d[] getVerts() {
        return verts.clone();
    }

    @Override
    public IPolygon transform(TransformInfo ti, int options) {
        if (ti.isIdentity())
            return this;
        Point3d[] v = xform(ti, verts);
        // a mirror turns the vertex order; reverse it so the face keeps facing outward
        if (ti.xform.determinant() < 0)
            java.util.Collections.reverse(Arrays.asList(v));
        return new Polygon(v);
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        for (Point3d p : verts)
            aabb.add(p);
        return aabb;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Polygon p && p.getClass() == getClass() && Arrays.equals(verts, p.verts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(verts);
    }
}
