package eltabex.geom;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.HashPool;

/** Conventions of the program's geometry: the length unit, the axes, shared helpers. */
public final class Geometry {
    private Geometry() {
    }

    /** The unit of every length stored in geometry. */
    public static final Unit<?> LU = SI.METER;

    public static final UnitPoint3D UP3D_ZERO = new UnitPoint3D(0, 0, 0, LU);

    private static final HashPool<Point3d> s_pool = new HashPool<>();

    /** Shares equal points between geometries (synchronized: used from loader threads too). */
    public static final IPointOptimizer P3D_POOL = p -> {
        synchronized (s_pool) {
            return s_pool.get(p);
        }
    };

    /** The model axes, in index order 0, 1, 2. */
    public enum Axis {
        X, Y, Z;

        /** @return the coordinate of p along this axis, in {@link Geometry#LU}. */
        public UnitDouble getVal(Point3d p) {
            return new UnitDouble(get(p), LU);
        }

        public UnitDouble getVal(UnitPoint3D p) {
            return switch (this) {
                case X -> p.xu();
                case Y -> p.yu();
                case Z -> p.zu();
            };
        }

        public double get(Point3d p) {
            return switch (this) {
                case X -> p.x;
                case Y -> p.y;
                case Z -> p.z;
            };
        }
    }

    /** @return the point moved by the matrix, in the point's unit. */
    public static UnitPoint3D xform(Matrix4d xform, UnitPoint3D p) {
        Point3d v = p.getPoint3dValue(LU);
        xform.transform(v);
        UnitPoint3D r = new UnitPoint3D(v, LU);
        return p.getUnit() == null || p.getUnit() == LU ? r
            : new UnitPoint3D(r.xu().convert(p.getUnit()), r.yu().convert(p.getUnit()), r.zu().convert(p.getUnit()));
    }

    /**
     * Readies edited geometry for storing in an object: transforms are baked where the geometry
     * asks for it and, with prune, empty child nodes are dropped.
     */
    public static IGeomNode finalize(IGeomNode node, boolean prune) {
        IGeomNode n = node.bakeIfRecommended();
        return prune ? n.prune() : n;
    }
}
