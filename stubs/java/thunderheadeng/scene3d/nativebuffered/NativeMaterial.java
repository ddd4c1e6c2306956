// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A material as handed to the renderer: the attributes it was made from. Nothing is uploaded.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;

public class NativeMaterial implements IMaterial {
    private final IMatAttrs d_attrs;

    public NativeMaterial(IMatAttrs attrs) {
        d_attrs = attrs;
    }

    public NativeMaterial(IMaterial mat) {
        this(mat == null ? null : mat.getAttributes());
    }

    @Override
    public IMatAttrs getAttributes() {
        return d_attrs;
    }
}
