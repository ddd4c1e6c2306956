// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// The display of one geometry source (and its labels) in a scene; held, not drawn.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

public class GeomDisplay extends Object3D implements IDisplayable {
    private static final long serialVersionUID = 1L;

    private final transient INativeDisplayProps d_props;
    private final transient IDisplayableGeomSrc d_geomSrc;
    private final transient IDisplayableTextSrc d_textSrc;

    public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc geomSrc, IDisplayableTextSrc textSrc,
            Object3D parent) {
        super(parent);
        d_props = props;
        d_geomSrc = geomSrc;
        d_textSrc = textSrc;
    }

    public INativeDisplayProps getDisplayProps() { return d_props; }
    public IDisplayableGeomSrc getGeomSrc() { return d_geomSrc; }
    public IDisplayableTextSrc getTextSrc() { return d_textSrc; }

    @Override
    public AABox getBoundingBox() {
        AABox b = d_geomSrc == null ? null : d_geomSrc.getBounds();
        return b == null ? new AABox() : b;
    }
}
