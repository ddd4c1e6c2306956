// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/** Places a background image: image pixel (u, v, 0) maps to model space by the matrix. */
public class BGImageXform implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Matrix4d xform;

    public BGImageXform(Matrix4d xform) {
        this.xform = new Matrix4d(xform);
    }

    public Matrix4d getMatrix() {
        return new Matrix4d(xform);
    }

    public Point3d toModel(double u, double v) {
        Point3d p = new Point3d(u, v, 0);
        xform.transform(p);
        return p;
    }
}
