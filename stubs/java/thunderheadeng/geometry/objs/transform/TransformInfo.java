// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;

/** A transform as a plain matrix. The public matrix must not be modified. */
public class TransformInfo implements ITransform {
    private static final long serialVersionUID = 1L;
    private static final double TOL = 1e-12;

    public static final TransformInfo IDENTITY = new TransformInfo(identity());

    public final Matrix4d xform;

    public TransformInfo(Matrix4d xform) {
        this.xform = new Matrix4d(xform);
    }

    private static Matrix4d identity() {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        return m;
    }

    @Override
    public TransformInfo getInfo() {
        return this;
    }

    /** A copy of the matrix. */
    public Matrix4d getMatrix() {
        return new Matrix4d(xform);
    }

    @Override
    public boolean isIdentity() {
        return xform.epsilonEquals(IDENTITY.xform, TOL);
    }

    /** Whether geometry with the given degrees of freedom can take this transform. */
    public boolean isAccepted(IDOF dof) {
        return dof == null || dof.accepts(xform);
    }

    /** Grows aabb to hold the geometry moved by this transform. */
    public AABox getBounds(IGeom geom, AABox aabb) {
        if (isIdentity())
            return geom.getBoundingBox(aabb);
        return geom.transform(this, 0).getBoundingBox(aabb);
    }

    public Point3d transform(Point3d p) {
        Point3d r = new Point3d(p);
        xform.transform(r);
        return r;
    }

    public Vector3d transform(Vector3d v) {
        Vector3d r = new Vector3d(v);
        xform.transform(r);
        return r;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TransformInfo o && xform.equals(o.xform);
    }

    @Override
    public int hashCode() {
        return xform.hashCode();
    }
}
