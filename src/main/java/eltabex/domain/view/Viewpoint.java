package eltabex.domain.view;

import java.util.Objects;

import eltabex.domain.APyroObject;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/** A saved camera of a view, with the view mode (3D or 2D) it was taken in. Immutable. */
public class Viewpoint extends APyroObject {
    static final long serialVersionUID = 1L;

    private final CameraRecord d_camera;
    private final ViewMode d_mode;

    public Viewpoint(CameraRecord camera, ViewMode mode) {
        d_camera = camera;
        d_mode = mode;
    }

    /** @return the camera position, target, up direction, zoom and projection. */
    public CameraRecord get() {
        return d_camera;
    }

    public ViewMode getViewMode() {
        return d_mode;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(((Viewpoint) obj).d_camera, d_camera) && ((Viewpoint) obj).d_mode == d_mode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_camera, d_mode);
    }
}
