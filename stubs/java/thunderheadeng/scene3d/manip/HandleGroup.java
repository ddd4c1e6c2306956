// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// The drag handles of one editable object.
package thunderheadeng.scene3d.manip;

import java.util.List;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;

public class HandleGroup {
    private final IMutableGeomSrc d_source;
    private final List<IHandle> d_handles;

    public HandleGroup(IMutableGeomSrc source, List<IHandle> handles) {
        d_source = source;
        d_handles = List.copyOf(handles);
    }

    public IMutableGeomSrc getSource() { return d_source; }
    public List<IHandle> getHandles() { return d_handles; }
}
