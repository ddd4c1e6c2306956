// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A triangle face a, b, c (counter-clockwise about its normal). */
public class Triangle extends Polygon {
    private static final long serialVersionUID = 1L;

    public Triangle(Point3d a, Point3d b, Point3d c) {
        super(a, b, c);
    }

    @Override
    public Triangle transform(TransformInfo ti, int options) {
        if (ti.isIdentity())
            return this;
        Point3d[] v = xform(ti, verts);
        return ti.xform.determinant() < 0 ? new Triangle(v[2], v[1], v[0]) : new Triangle(v[0], v[1], v[2]);
    }
}
