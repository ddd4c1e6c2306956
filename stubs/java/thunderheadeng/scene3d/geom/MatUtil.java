// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Helpers on material attributes.
package thunderheadeng.scene3d.geom;

public final class MatUtil {
    private MatUtil() {
    }

    /** A copy whose textures compare by image file name, so equal materials hash alike. */
    public static IMatAttrs makeImagesHashable(IMatAttrs attrs) {
        return attrs == null ? null : MatAttrs.copyOf(attrs);
    }

    /** Whether the attributes have a use for the channel. */
    public static boolean isSupported(IMatAttrs attrs, MatChannel chnl) {
        return attrs instanceof MatAttrs || chnl == MatChannel.DIFFUSE;
    }
}
