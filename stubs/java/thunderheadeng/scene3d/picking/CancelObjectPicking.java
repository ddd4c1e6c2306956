// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Thrown to stop a pick that is no longer wanted.
package thunderheadeng.scene3d.picking;

public class CancelObjectPicking extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CancelObjectPicking() {
        super("Picking cancelled");
    }
}
