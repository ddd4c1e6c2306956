// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// An orthographic camera showing a view of the given height (model units).
package thunderheadeng.scene3d.nativebuffered;

import java.util.Objects;

public class OrthoCamera extends Camera {
    public static final class FrustumRecord extends Camera.FrustumRecord {
        private static final long serialVersionUID = 1L;
        public final double viewHeight;

        public FrustumRecord(double viewHeight) {
            this.viewHeight = viewHeight;
        }

        @Override public boolean equals(Object o) { return o instanceof FrustumRecord f && f.viewHeight == viewHeight; }
        @Override public int hashCode() { return Objects.hash(viewHeight); }
    }

    private double d_viewHeight = 10;

    public double getViewHeight() { return d_viewHeight; }
    public void setViewHeight(double h) { d_viewHeight = h; }

    @Override
    protected FrustumRecord getFrustumRecord() {
        return new FrustumRecord(d_viewHeight);
    }

    @Override
    protected void setFrustumRecord(Camera.FrustumRecord rec) {
        if (rec instanceof FrustumRecord f) d_viewHeight = f.viewHeight;
    }
}
