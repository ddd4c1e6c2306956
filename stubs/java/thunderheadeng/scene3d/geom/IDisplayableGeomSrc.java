// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Something that supplies geometry to show; the stand-in view draws none of it.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.picking.IPickable;

public interface IDisplayableGeomSrc extends IPickable {
    DisplayGeom getDisplayGeom(IDisplayProps props);

    default DisplayGeom getPickGeom(IDisplayProps props, Runnable validateProgress) {
        return getDisplayGeom(props);
    }

    /** The bounds of the display geometry (made with no display props). */
    default AABox getBounds() {
        return getDisplayGeom(null).node.getBoundingBox(new AABox());
    }

    default boolean isVisible() {
        return true;
    }
}
