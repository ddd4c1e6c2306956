// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A live preview of a transform in progress; the stand-in view shows nothing of it.
package thunderheadeng.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

public interface ITransformPreview {
    void setTransform(Matrix4d xform);
    void setCopyMode(boolean copyMode);
    void end();
}
