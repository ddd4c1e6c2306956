// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// How a pick snaps: not at all, to anything, or to what a filter accepts (in one or two passes).
package thunderheadeng.scene3d.navtools;

public enum SnapMode {
    NONE, ALL, FILTERED_ONE_PASS, FILTERED_TWO_PASS
}
