package eltabex.geom;

import java.io.ObjectStreamException;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.TexOrigin;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;

/**
 * Texture coordinates of model objects. Objects store {@link #DEFAULT_OBJ} where their texture
 * coordinates follow the object; {@link #newGenerator} makes the actual mapping from the
 * object's geometry and texture origin when it is displayed.
 */
public final class TexCoordGenerator {
    private TexCoordGenerator() {
    }

    /** Marks texture coordinates to be generated from the object's geometry (one shared instance). */
    public static final IElemSource<Point2d> DEFAULT_OBJ = new DefaultObj();

    private static final class DefaultObj implements IElemSource<Point2d> {
        private static final long serialVersionUID = 1L;

        @Override
        public Point2d getPrimElement(int pix) {
            return null;
        }

        @Override
        public IElemSource<Point2d> subset(int offset, int count) {
            return this;
        }

        private Object readResolve() throws ObjectStreamException {
            return DEFAULT_OBJ;
        }
    }

    /**
     * A planar mapping, in model lengths (1 unit of texture per {@link Geometry#LU}), measured from
     * the texture origin over the two largest extents of the geometry's bounds.
     */
    public static PlanarCoordMapper newGenerator(IGeomNode geom, TexOrigin origin) {
        AABox bb = geom.getBoundingBox(new AABox());
        Point3d min = bb.isValid() ? bb.getMin() : new Point3d();
        Point3d o = (origin == null ? TexOrigin.DEF_WORLD : origin).resolve(min);
        double[] size = bb.isValid() ? new double[] { bb.getWidth(), bb.getDepth(), bb.getHeight() } : new double[] { 1, 1, 0 };
        // the thinnest axis is the one the texture is projected along
        int normal = 2;
        for (int a = 0; a < 3; a++)
            if (size[a] < size[normal])
                normal = a;
        int u = (normal + 1) % 3, v = (normal + 2) % 3;
        if (u > v) {
            int t = u;
            u = v;
            v = t;
        }
        return new PlanarCoordMapper(o, axis(u), axis(v), 1.0, 1.0);
    }

    private static Vector3d axis(int a) {
        return new Vector3d(a == 0 ? 1 : 0, a == 1 ? 1 : 0, a == 2 ? 1 : 0);
    }
}
