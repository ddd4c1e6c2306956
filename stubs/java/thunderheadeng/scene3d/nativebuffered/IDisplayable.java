// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Something a scene can hand to the renderer; the stand-in renders nothing.
package thunderheadeng.scene3d.nativebuffered;

public interface IDisplayable {
}
