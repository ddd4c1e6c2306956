// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A scene: its camera, its objects and a transform applied to all of them. Held only; the
// stand-in draws nothing 3D.
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;

public class ModelScene {
    private Camera d_camera;
    private final List<Object3D> d_objs = new ArrayList<>();
    private Matrix4d d_xform;

    public ModelScene(Camera camera) {
        d_camera = camera;
    }

    public ModelScene() {
        this(new PerspectiveCamera());
    }

    public Camera getCamera() { return d_camera; }
    public void setCamera(Camera camera) { d_camera = camera; }

    public void addRenderableObjects(Object3D... objs) {
        for (Object3D o : objs)
            if (!d_objs.contains(o)) d_objs.add(o);
    }

    public void removeRenderableObjects(Object3D... objs) {
        for (Object3D o : objs)
            d_objs.remove(o);
    }

    public List<Object3D> getRenderableObjects() {
        return Collections.unmodifiableList(d_objs);
    }

    /** A transform applied to the whole scene, or null for none. */
    public void setTransform(Matrix4d xform) { d_xform = xform == null ? null : new Matrix4d(xform); }
    public Matrix4d getTransform() { return d_xform; }
}
