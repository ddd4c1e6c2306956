/*
 * Keeps one scene node per handle group, keyed by identity, and shows or hides all of them
 * together. Their visibility depends only on the shared DisplayFilter: a listener added in the
 * constructor reapplies it to every node on each filter change, and add applies it to new nodes.
 */
package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import eltabex.PyroMod;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.manip.HandleGroup;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.Object3D;

/**
 * Shows the drag handles of the selected object in the handle scene: one display per handle
 * group, hidden while the display filter filters handles (as during a transform).
 */
public class HandleDispMgr implements IDisplayMgr<HandleGroup> {
    private final ModelScene d_scene;
    private final DisplayFilter d_filter;
    private final Map<HandleGroup, Object3D> d_displays = new IdentityHashMap<>();

    public HandleDispMgr(PyroMod domain, ModelScene scene, DisplayFilter filter) {
        d_scene = scene;
        d_filter = filter;
        filter.addListener((f, type) -> updateVisibility());
    }

    @Override
    public void add(HandleGroup group) {
        // Null groups and groups already present are ignored, so each group has at most one node
        // in the scene.
        if (group == null || d_displays.containsKey(group))
            return;
        Object3D d = new Object3D();
        d.setVisible(isShown());
        d_displays.put(group, d);
        d_scene.addRenderableObjects(d);
    }

    @Override
    public void remove(HandleGroup group) {
        // Removing an unknown group does nothing.
        Object3D d = d_displays.remove(group);
        if (d != null)
            d_scene.removeRenderableObjects(d);
    }

    public List<HandleGroup> getGroups() {
        return new ArrayList<>(d_displays.keySet());
    }

    /** @return whether handles are currently shown */
    public boolean isShown() {
        // The handles are hidden when HandleMgr.FILTER_TYPE or any supertype of it is filtered.
        return !d_filter.isFilteringAllOf(HandleMgr.FILTER_TYPE);
    }

    private void updateVisibility() {
        boolean vis = isShown();
        for (Object3D d : d_displays.values())
            d.setVisible(vis);
    }
}
