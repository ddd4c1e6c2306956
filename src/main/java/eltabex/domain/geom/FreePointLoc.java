package eltabex.domain.geom;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * Where a device sits in the gas: a point (FDS XYZ), or a line or box of points (FDS XB), with the
 * device's orientation (FDS ORIENTATION) and rotation about it in degrees (FDS ROTATION).
 * Immutable; lengths are in {@link eltabex.geom.Geometry#LU}.
 */
public final class FreePointLoc implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The FDS default orientation: pointing down. */
    public static final Vector3d DEF_ORIENTATION = new Vector3d(0, 0, -1);

    public final IGeom d_geom;
    public final Vector3d d_orientation;
    public final double d_rotation;

    /** A point at the origin with the default orientation. */
    public FreePointLoc()
    {
        this(new Point(new Point3d()), DEF_ORIENTATION, 0);
    }

    public FreePointLoc(Point3d p)
    {
        // The point is copied, so the caller's Point3d can change later without moving this
        // location.
        this(new Point(new Point3d(p)), DEF_ORIENTATION, 0);
    }

    public FreePointLoc(IGeom geom, Vector3d orientation, double rotation)
    {
        // A null geometry becomes a point at the origin. A given geometry is stored as passed,
        // while the orientation is copied.
        d_geom = geom == null ? new Point(new Point3d()) : geom;
        d_orientation = orientation == null ? new Vector3d(DEF_ORIENTATION) : new Vector3d(orientation);
        d_rotation = rotation;
    }

    /** @return whether the location is a single point (else a line or box of points) */
    public boolean isPoint()
    {
        return d_geom instanceof Point;
    }

    /** @return the point, or the centre of a line or box */
    public Point3d getPoint()
    {
        // A copy is returned, so callers may modify it freely.
        if (d_geom instanceof Point p)
            return new Point3d(p.loc);
        Point3d[] ends = getEnds();
        Point3d c = new Point3d();
        // This is the midpoint of the two corners. For example, (0, 0, 0) and (2, 4, 6) give (1,
        // 2, 3).
        c.interpolate(ends[0], ends[1], 0.5);
        return c;
    }

    /** @return the two corners of a line or box (twice the point for a point) */
    public Point3d[] getEnds()
    {
        if (d_geom instanceof LineSeg l)
            return new Point3d[] {new Point3d(l.p1), new Point3d(l.p2)};
        if (d_geom instanceof BlockGeom b)
            return new Point3d[] {new Point3d(b.min), new Point3d(b.max)};
        if (d_geom instanceof Point p)
            return new Point3d[] {new Point3d(p.loc), new Point3d(p.loc)};
        // Any other geometry reports the corners of its bounding box.
        var box = d_geom.getBoundingBox(new thunderheadeng.geometry.AABox());
        return new Point3d[] {new Point3d(box.getMin()), new Point3d(box.getMax())};
    }

    public FreePointLoc setGeom(IGeom geom)
    {
        return new FreePointLoc(geom, d_orientation, d_rotation);
    }

    public FreePointLoc setPoint(Point3d p)
    {
        return setGeom(new Point(new Point3d(p)));
    }

    public FreePointLoc setOrientation(Vector3d orientation)
    {
        return new FreePointLoc(d_geom, orientation, d_rotation);
    }

    public FreePointLoc setRotation(double rotation)
    {
        return new FreePointLoc(d_geom, d_orientation, rotation);
    }

    /** @return the location moved by the transform; the orientation turns with it */
    public FreePointLoc transform(Matrix4d xform)
    {
        TransformInfo ti = new TransformInfo(xform);
        Vector3d orient = ti.transform(new Vector3d(d_orientation));
        // A zero orientation is left unnormalized, since normalizing it would give NaN.
        if (orient.lengthSquared() > 0)
            orient.normalize();
        // The geometry transforms itself with options 0. The rotation about the orientation stays
        // the same number.
        return new FreePointLoc(d_geom.transform(ti, 0), orient, d_rotation);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof FreePointLoc l && d_geom.equals(l.d_geom)
            && d_orientation.equals(l.d_orientation) && d_rotation == l.d_rotation;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(d_geom, d_orientation, d_rotation);
    }

    @Override
    public String toString()
    {
        return "FreePointLoc[" + d_geom + ", " + d_orientation + ", " + d_rotation + "]";
    }
}
