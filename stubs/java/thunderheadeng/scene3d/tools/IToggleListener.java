// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Told when the user toggles a tool's option (e.g. with the Tab key).
package thunderheadeng.scene3d.tools;

public interface IToggleListener {
    void toolToggled(IAdvancedTool tool);
}
