package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import thunderheadeng.scene3d.nativebuffered.Object3D;

/**
 * The scene node that draws a set of mesh displays (outlines, boundary faces and cell lines). The
 * plain renderer stand-in only holds them.
 */
public class GridRenderer extends Object3D {
    private static final long serialVersionUID = 1L;

    private final List<GridDisplay> d_displays = new ArrayList<>();

    public void addDisplay(GridDisplay gd) {
        // Adding the same display twice keeps a single entry.
        if (!d_displays.contains(gd))
            d_displays.add(gd);
    }

    public void removeDisplay(GridDisplay gd) {
        d_displays.remove(gd);
    }

    public List<GridDisplay> getDisplays() {
        // Read-only view that follows later adds and removes.
        return Collections.unmodifiableList(d_displays);
    }
}
