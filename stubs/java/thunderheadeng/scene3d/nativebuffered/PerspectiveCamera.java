// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A perspective camera with a vertical field of view.
package thunderheadeng.scene3d.nativebuffered;

import java.util.Objects;

public class PerspectiveCamera extends Camera {
    public static final class FrustumRecord extends Camera.FrustumRecord {
        private static final long serialVersionUID = 1L;
        public final double fovRad;

        public FrustumRecord(double fovRad) {
            this.fovRad = fovRad;
        }

        @Override public boolean equals(Object o) { return o instanceof FrustumRecord f && f.fovRad == fovRad; }
        @Override public int hashCode() { return Objects.hash(fovRad); }
    }

    private double d_fovRad = Math.toRadians(65);

    public double getFOV() { return d_fovRad; }
    public void setFOV(double fovRad) { d_fovRad = fovRad; }

    @Override
    protected FrustumRecord getFrustumRecord() {
        return new FrustumRecord(d_fovRad);
    }

    @Override
    protected void setFrustumRecord(Camera.FrustumRecord rec) {
        if (rec instanceof FrustumRecord f) d_fovRad = f.fovRad;
    }
}
