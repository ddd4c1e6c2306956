// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Display props of the buffered renderer; nothing beyond IDisplayProps is used by the stand-in.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;

public interface INativeDisplayProps extends IDisplayProps {
}
