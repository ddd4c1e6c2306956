package eltabex.domain.geom;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitPoint3D;

/**
 * Where a device sits on a solid surface: the point, the outward normal of the face it is on and
 * the rotation about that normal in degrees. Immutable.
 */
public final class AttachedPointLoc implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final UnitPoint3D d_location;
    public final Vector3d d_faceNormal;
    public final double d_rotation;

    /** At the origin, on a face pointing up. */
    public AttachedPointLoc()
    {
        this(Geometry.UP3D_ZERO, new Vector3d(0, 0, 1), 0);
    }

    public AttachedPointLoc(UnitPoint3D location, Vector3d faceNormal, double rotation)
    {
        d_location = location == null ? Geometry.UP3D_ZERO : location;
        // The normal is copied, so later changes to the caller's vector do not reach this
        // location. Null means a face pointing up.
        d_faceNormal = faceNormal == null ? new Vector3d(0, 0, 1) : new Vector3d(faceNormal);
        d_rotation = rotation;
    }

    public Point3d getPoint()
    {
        return d_location.getPoint3dValue(Geometry.LU);
    }

    /**
     * @return the FDS IOR of the face: +-1, +-2, +-3 for the axis the normal is closest to
     */
    public int getIOR()
    {
        // Ties go to x, then y. For example, (0.7, 0.7, 0) gives 1 and (0, -0.6, -0.6) gives -2.
        double ax = Math.abs(d_faceNormal.x), ay = Math.abs(d_faceNormal.y), az = Math.abs(d_faceNormal.z);
        if (ax >= ay && ax >= az)
            return d_faceNormal.x < 0 ? -1 : 1;
        if (ay >= az)
            return d_faceNormal.y < 0 ? -2 : 2;
        return d_faceNormal.z < 0 ? -3 : 3;
    }

    public AttachedPointLoc setLocation(UnitPoint3D location)
    {
        return new AttachedPointLoc(location, d_faceNormal, d_rotation);
    }

    public AttachedPointLoc setFaceNormal(Vector3d normal)
    {
        return new AttachedPointLoc(d_location, normal, d_rotation);
    }

    public AttachedPointLoc setRotation(double rotation)
    {
        return new AttachedPointLoc(d_location, d_faceNormal, rotation);
    }

    /** @return the location moved by the transform; the face normal turns with it */
    public AttachedPointLoc transform(Matrix4d xform)
    {
        TransformInfo ti = new TransformInfo(xform);
        Point3d p = ti.transform(getPoint());
        Vector3d n = ti.transform(new Vector3d(d_faceNormal));
        // A normal that collapses to zero is left as it is, since normalizing it would give NaN.
        if (n.lengthSquared() > 0)
            n.normalize();
        return new AttachedPointLoc(new UnitPoint3D(p, Geometry.LU), n, d_rotation);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof AttachedPointLoc l && d_location.equals(l.d_location)
            && d_faceNormal.equals(l.d_faceNormal) && d_rotation == l.d_rotation;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(d_location, d_faceNormal, d_rotation);
    }
}
