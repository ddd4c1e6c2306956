// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// The channels of a material; the stand-in shades nothing.
package thunderheadeng.scene3d.geom;

public enum MatChannel {
    DIFFUSE("diffuse"), SPECULAR("specular"), NORMAL("normal"), OPACITY("opacity");

    public final String key;

    MatChannel(String key) {
        this.key = key;
    }
}
