// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A node of a scene: parent, local transform and visibility. The stand-in holds these and draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;

public class Object3D implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object3D d_parent;
    private Matrix4d d_xform;
    private boolean d_visible = true;

    public Object3D() {
        this(null);
    }

    public Object3D(Object3D parent) {
        d_parent = parent;
    }

    public Object3D getParent() { return d_parent; }
    public void setParent(Object3D parent) { d_parent = parent; }

    /** The local transform, or null for none. */
    public Matrix4d getTransform() { return d_xform; }
    public void setTransform(Matrix4d xform) { d_xform = xform == null ? null : new Matrix4d(xform); }

    public boolean isVisible() { return d_visible; }
    public void setVisible(boolean visible) { d_visible = visible; }

    /** The bounds of what this node shows; empty here. */
    public AABox getBoundingBox() {
        return new AABox();
    }
}
