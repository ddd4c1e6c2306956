// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Receives the objects a box selection found.
package thunderheadeng.scene3d.picking;

public interface IBoxCollector {
    void add(Object obj);
}
