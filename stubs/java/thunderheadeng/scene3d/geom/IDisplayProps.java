// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// What a view asks of display sources when building their display; the stand-in only answers.
package thunderheadeng.scene3d.geom;

public interface IDisplayProps {
    default boolean isWireframe(Object obj) {
        return false;
    }

    /** Largest distance from a curved surface at which it may be drawn flat. */
    default double getFaceError() {
        return 0.01;
    }

    /** Largest distance from a curve at which it may be drawn as straight segments. */
    default double getCurveError() {
        return 0.01;
    }
}
