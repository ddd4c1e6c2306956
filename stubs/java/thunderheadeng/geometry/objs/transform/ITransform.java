// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

/** An affine transform of geometry. */
public interface ITransform extends Serializable {
    TransformInfo getInfo();

    /** The matrix (a copy); transposed when asked, e.g. for column-major consumers. */
    default Matrix4d toMatrix(boolean transpose) {
        Matrix4d m = getInfo().getMatrix();
        if (transpose)
            m.transpose();
        return m;
    }

    default boolean isIdentity() {
        return getInfo().isIdentity();
    }

    /** This transform applied after other: (this * other)(p) = this(other(p)). */
    default ITransform concatenate(ITransform other) {
        Matrix4d m = getInfo().getMatrix();
        m.mul(other.getInfo().getMatrix());
        return new TransformInfo(m);
    }

    /** The inverse; throws javax.vecmath.SingularMatrixException when there is none. */
    default ITransform invert() {
        Matrix4d m = getInfo().getMatrix();
        m.invert();
        return new TransformInfo(m);
    }
}
