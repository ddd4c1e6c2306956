// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// What a tool needs from the view that runs it. The stand-in view has no 3D camera control, so
// the defaults only repaint or do nothing.
package thunderheadeng.scene3d.navtools;

import java.awt.Component;

import thunderheadeng.scene3d.nativebuffered.Camera;

public interface IToolController {
    /** The component the tool draws on and listens to. */
    Component getRenderComponent();

    Camera getCamera();

    default void repaintSurface() {
        getRenderComponent().repaint();
    }

    default void setStatusMessage(String msg) {
    }
}
