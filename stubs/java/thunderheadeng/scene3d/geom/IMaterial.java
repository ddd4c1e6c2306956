// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A material that display props refer to; the stand-in renders nothing with it.
package thunderheadeng.scene3d.geom;

public interface IMaterial {
    IMatAttrs getAttributes();
}
