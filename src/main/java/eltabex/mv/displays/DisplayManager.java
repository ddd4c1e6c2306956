package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Keeps one display per shown geometry source in the model view's scene. A display is visible
 * when its source is visible, the view filter accepts the source, its type is not filtered out by
 * the display filter, and no transform preview hides it.
 */
public class DisplayManager implements IDisplayMgr<Object> {
    /** Hides whole kinds of displays (e.g. the drag handles while a transform runs). */
    public final DisplayFilter d_dispFilter = new DisplayFilter();
    private final List<IPyroDisplayMgr<?>> d_dispMgrs = new ArrayList<>();
    /**
     * Identity set: a distinct source that is equal to a hidden one is not hidden with it.
     */
    private final Set<Object> d_hidden = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ModelScene d_scene;
    private final Object3D d_root = new Object3D();
    private final Map<Object, List<Object3D>> d_displays = new LinkedIdentityHashMap<>();
    private Predicate<Object> d_filter = o -> true;

    public DisplayManager(ModelScene scene) {
        d_scene = scene;
        d_scene.addRenderableObjects(d_root);
        // Any change to the display filter recomputes the visibility of every display.
        d_dispFilter.addListener((f, type) -> refreshVisibility());
    }

    public ModelScene getScene() {
        return d_scene;
    }

    /** The managers of special displays (meshes...) that draw into this manager's scene. */
    public List<IPyroDisplayMgr<?>> getDispManagers() {
        return Collections.unmodifiableList(d_dispMgrs);
    }

    public void addDispManager(IPyroDisplayMgr<?> mgr) {
        if (!d_dispMgrs.contains(mgr))
            d_dispMgrs.add(mgr);
    }

    public void removeDispManager(IPyroDisplayMgr<?> mgr) {
        d_dispMgrs.remove(mgr);
    }

    /** Brings every display's visibility up to date with the filters. */
    public void refreshVisibility() {
        for (Map.Entry<Object, List<Object3D>> e : d_displays.entrySet())
            updateVisibility(e.getKey(), e.getValue());
    }

    /**
     * Starts a preview of a transform of the sources: their moved displays are shown by
     * previewMgr; unless copying, the originals are hidden here until the preview ends.
     */
    public ITransformPreview getTransformPreview(DisplayManager previewMgr, Set<? extends Object> srcs,
            boolean copyMode) {
        // The sources are copied into a list, so later changes to srcs do not reach the preview.
        List<Object> objs = new ArrayList<>(srcs);
        previewMgr.add(objs);
        return new ITransformPreview() {
            private boolean d_copy;

            {
                // Runs when the preview is created, so unless copying, the originals are hidden
                // from the start.
                setCopyMode(copyMode);
            }

            @Override
            public void setTransform(Matrix4d xform) {
                // Only previewMgr's displays move; this manager's displays keep their transform.
                for (Object d : previewMgr.getDisplayObjs(objs))
                    ((Object3D) d).setTransform(xform);
            }

            @Override
            public void setCopyMode(boolean copy) {
                d_copy = copy;
                if (copy)
                    d_hidden.removeAll(objs);
                else
                    d_hidden.addAll(objs);
                refreshVisibility();
            }

            @Override
            public void end() {
                // Always unhides the sources, whatever the copy mode; removing a source that is
                // not hidden does nothing.
                previewMgr.remove(objs);
                d_hidden.removeAll(objs);
                refreshVisibility();
            }

            @Override
            public String toString() {
                return "TransformPreview[" + objs.size() + (d_copy ? ", copy]" : "]");
            }
        };
    }

    /** Decides which sources are shown; every display is updated at once. */
    public void setFilter(Predicate<Object> filter) {
        d_filter = filter;
        for (Map.Entry<Object, List<Object3D>> e : d_displays.entrySet())
            updateVisibility(e.getKey(), e.getValue());
    }

    @Override
    public void add(Object obj) {
        // Null and already shown sources are ignored; use updateDisplays to rebuild a shown
        // source.
        if (obj == null || d_displays.containsKey(obj))
            return;
        List<Object3D> displays = new ArrayList<>(1);
        // A source of none of these kinds is still recorded, with no displays: getSources lists
        // it, but isShown is false.
        if (obj instanceof IDisplayableGeomSrc src) {
            displays.add(new GeomDisplay(null, src, null, d_root));
        } else if (obj instanceof IDisplayableTextSrc text) {
            displays.add(new TextDisplay(text, null, d_root));
        } else if (obj instanceof Object3D o3d) {
            // An Object3D source is its own display and is moved under this manager's root.
            o3d.setParent(d_root);
            displays.add(o3d);
        }
        d_displays.put(obj, displays);
        // Visibility is set before the displays enter the scene.
        updateVisibility(obj, displays);
        d_scene.addRenderableObjects(displays.toArray(new Object3D[0]));
    }

    public void add(Collection<?> objs) {
        for (Object o : objs)
            add(o);
    }

    @Override
    public void remove(Object obj) {
        List<Object3D> displays = d_displays.remove(obj);
        if (displays != null)
            d_scene.removeRenderableObjects(displays.toArray(new Object3D[0]));
    }

    public void remove(Collection<?> objs) {
        // Iterates a copy, so the live key view from getSources can be passed while its keys are
        // removed.
        for (Object o : new ArrayList<>(objs))
            remove(o);
    }

    /** Rebuilds the displays of a source whose geometry or state changed. */
    public void updateDisplays(Object obj) {
        // Sources not shown here are not added.
        if (d_displays.containsKey(obj)) {
            remove(obj);
            add(obj);
        }
    }

    /**
     * Shows exactly the given sources. Displays read their source's geometry when asked, so kept
     * sources keep their displays; only their visibility is brought up to date.
     */
    public void setAll(Collection<?> objs) {
        // Membership is by identity, so a distinct but equal object counts as a new source.
        Set<Object> keep = Collections.newSetFromMap(new IdentityHashMap<>());
        keep.addAll(objs);
        List<Object> gone = new ArrayList<>();
        // Sources that are gone are collected first and removed afterwards, not removed while the
        // keys are iterated.
        for (Object o : d_displays.keySet())
            if (!keep.contains(o)) gone.add(o);
        remove(gone);
        for (Object o : objs) {
            List<Object3D> displays = d_displays.get(o);
            if (displays == null) add(o);
            else updateVisibility(o, displays);
        }
    }

    public boolean isShown(Object obj) {
        List<Object3D> displays = d_displays.get(obj);
        return displays != null && displays.stream().anyMatch(Object3D::isVisible);
    }

    /** The displays of the given sources, in their order. */
    public List<Object> getDisplayObjs(Collection<?> objs) {
        List<Object> result = new ArrayList<>();
        for (Object o : objs) {
            List<Object3D> displays = d_displays.get(o);
            if (displays != null) result.addAll(displays);
        }
        return result;
    }

    public Collection<Object> getSources() {
        return Collections.unmodifiableCollection(d_displays.keySet());
    }

    /** Every display that is currently shown. */
    public List<Object3D> getVisibleDisplays() {
        List<Object3D> result = new ArrayList<>();
        for (List<Object3D> displays : d_displays.values())
            for (Object3D d : displays)
                if (d.isVisible()) result.add(d);
        return result;
    }

    private void updateVisibility(Object src, List<Object3D> displays) {
        // All conditions must hold; only geometry sources also need their own isVisible to be
        // true.
        boolean vis = d_filter.test(src) && !d_dispFilter.isFiltered(src) && !d_hidden.contains(src)
                && (!(src instanceof IDisplayableGeomSrc g) || g.isVisible());
        for (Object3D d : displays)
            d.setVisible(vis);
    }
}
