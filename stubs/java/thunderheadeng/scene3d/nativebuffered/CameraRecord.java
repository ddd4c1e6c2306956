// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A saved camera: eye, target, up, zoom and frustum.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public final class CameraRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Point3d loc;
    public final Point3d ref;
    public final Vector3d up;
    public final double zoom;
    public final Camera.FrustumRecord frustum;

    public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Camera.FrustumRecord frustum) {
        this.loc = new Point3d(loc);
        this.ref = new Point3d(ref);
        this.up = new Vector3d(up);
        this.zoom = zoom;
        this.frustum = frustum;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CameraRecord c && c.loc.equals(loc) && c.ref.equals(ref) && c.up.equals(up)
                && c.zoom == zoom && Objects.equals(c.frustum, frustum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(loc, ref, up, zoom, frustum);
    }
}
