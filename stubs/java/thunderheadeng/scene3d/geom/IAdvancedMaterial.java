// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A named material with a texture size; nothing is drawn with it.
package thunderheadeng.scene3d.geom;

import thunderheadeng.units.UnitDouble;

public interface IAdvancedMaterial extends IMaterial {
    String getName();

    /** The size one repeat of the texture covers. */
    UnitDouble getWidth();

    UnitDouble getHeight();
}
