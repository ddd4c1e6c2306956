// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Told when a handle drag starts or ends.
package thunderheadeng.scene3d.manip;

public interface IHandleListener {
    void handleChanged(HandleEvent evt);
}
