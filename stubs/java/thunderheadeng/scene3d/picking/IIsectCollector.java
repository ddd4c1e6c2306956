// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Receives ray pick hits.
package thunderheadeng.scene3d.picking;

public interface IIsectCollector {
    void add(IsectInfo isect);
}
