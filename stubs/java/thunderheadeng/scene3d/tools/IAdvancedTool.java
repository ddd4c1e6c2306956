// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A view tool with toggle listeners that can be finished or reset.
package thunderheadeng.scene3d.tools;

public interface IAdvancedTool {
    void addToggleListener(IToggleListener l);

    void removeToggleListener(IToggleListener l);

    void finish();

    void reset();
}
