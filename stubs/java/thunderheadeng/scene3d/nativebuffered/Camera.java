// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A camera: eye location, target, up vector and zoom. Held and saved; the stand-in renders no view.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public abstract class Camera {
    /** The projection part of a saved camera. */
    public abstract static class FrustumRecord implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    protected final Point3d d_loc = new Point3d(0, -10, 0);
    protected final Point3d d_ref = new Point3d();
    protected final Vector3d d_up = new Vector3d(0, 0, 1);
    protected double d_zoom = 1.0;

    public Point3d getLocation() { return new Point3d(d_loc); }
    public Point3d getReference() { return new Point3d(d_ref); }
    public Vector3d getUp() { return new Vector3d(d_up); }
    public double getZoom() { return d_zoom; }

    public void setZoom(double zoom) { d_zoom = zoom; }

    public void lookAt(Point3d loc, Point3d ref, Vector3d up) {
        d_loc.set(loc);
        d_ref.set(ref);
        d_up.set(up);
    }

    /** The unit vector from the eye to the target. */
    public Vector3d getViewVector() {
        Vector3d v = new Vector3d();
        v.sub(d_ref, d_loc);
        if (v.lengthSquared() > 0) v.normalize();
        return v;
    }

    protected abstract FrustumRecord getFrustumRecord();

    protected abstract void setFrustumRecord(FrustumRecord rec);

    public CameraRecord getRecord() {
        return new CameraRecord(d_loc, d_ref, d_up, d_zoom, getFrustumRecord());
    }

    public void setRecord(CameraRecord rec) {
        lookAt(rec.loc, rec.ref, rec.up);
        d_zoom = rec.zoom;
        setFrustumRecord(rec.frustum);
    }
}
