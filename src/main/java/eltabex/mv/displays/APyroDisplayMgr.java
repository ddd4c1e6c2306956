package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import eltabex.PyroMod;
import eltabex.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Keeps one display (D) per model object (A) of one type. Subclasses make, update and place the
 * displays; this class holds the map from objects to displays, the scenes per render target and
 * the view filter, and tells the subclass when one of its filter types changes.
 */
public abstract class APyroDisplayMgr<A, D> implements IPyroDisplayMgr<A> {
    private final PyroMod d_mod;
    private final ModelView d_mv;
    private final Function<RenderTarget, Optional<ModelScene>> d_scenes;
    private final Class<A> d_type;
    private final DisplayFilter d_filter;
    private final Map<A, D> d_displays = new LinkedIdentityHashMap<>();

    protected APyroDisplayMgr(PyroMod mod, ModelView mv, Function<RenderTarget, Optional<ModelScene>> scenes,
            Class<A> type, DisplayFilter filter) {
        d_mod = mod;
        d_mv = mv;
        d_scenes = scenes;
        d_type = type;
        d_filter = filter;
        // With no filter, filterChanged is never called.
        if (filter != null) {
            filter.addListener((df, changed) -> {
                for (Class<?> t : getFilterTypes()) {
                    // Matches in both directions, so a change to a supertype or a subtype of a
                    // filter type counts. The return makes filterChanged run at most once per
                    // change, even when several filter types match.
                    if (t.isAssignableFrom(changed) || changed.isAssignableFrom(t)) {
                        filterChanged(df, changed);
                        return;
                    }
                }
            });
        }
    }

    /** A scene map that draws only into the NORMAL target, on the given scene. */
    public static Function<RenderTarget, Optional<ModelScene>> newSceneMap(ModelScene sc) {
        // A null scene gives an empty Optional even for NORMAL.
        return t -> t == RenderTarget.NORMAL ? Optional.ofNullable(sc) : Optional.empty();
    }

    @Override
    public Function<RenderTarget, Optional<ModelScene>> getScenes() {
        return d_scenes;
    }

    public PyroMod getMediator() {
        return d_mod;
    }

    public ModelView getMV() {
        return d_mv;
    }

    public DisplayFilter getFilter() {
        return d_filter;
    }

    public Class<A> getType() {
        return d_type;
    }

    /** The live map from objects to their displays. */
    protected Map<A, D> getDisplayMap() {
        return d_displays;
    }

    public D getDisplay(A obj) {
        return d_displays.get(obj);
    }

    /** The objects that have a display. */
    public Collection<A> getObjs() {
        // Returns a copy, so callers such as removeAll can change the map while walking the
        // result.
        return new ArrayList<>(d_displays.keySet());
    }

    public void repaint() {
        // Does nothing when there is no view or no render component.
        if (d_mv != null && d_mv.getRenderComp() != null)
            d_mv.getRenderComp().repaint();
    }

    /** The filter keys this manager reacts to. */
    protected abstract Collection<? extends Class<?>> getFilterTypes();

    /** Called when the filter changes one of getFilterTypes(). */
    protected abstract void filterChanged(DisplayFilter df, Class type);

    protected abstract boolean isVisible(A obj);

    protected boolean isSelected(A obj) {
        // Without a mediator, nothing counts as selected.
        return d_mod != null && d_mod.getSelectionModel().isSelected(obj);
    }

    protected abstract D createDisplay(A obj, boolean visible, boolean selected);

    /** Places new displays into the scenes. */
    protected abstract void addDisplays(Function<RenderTarget, Optional<ModelScene>> scMap,
            Collection<? extends A> objs, Collection<D> disps);

    /** Takes displays out of the scenes. */
    protected abstract void removeDisplays(Function<RenderTarget, Optional<ModelScene>> scMap, Collection<D> disps);

    public abstract void updateDisplay(A obj, D disp);

    /** Makes and places displays for the objects that have none yet. */
    public void addDisplays(Collection<? extends A> objs) {
        List<A> added = new ArrayList<>();
        List<D> disps = new ArrayList<>();
        for (A a : objs) {
            // Each object is put in the map before the next one is checked, so a duplicate in objs
            // gets only one display. Null objects are skipped.
            if (a == null || d_displays.containsKey(a))
                continue;
            D d = createDisplay(a, isVisible(a), isSelected(a));
            d_displays.put(a, d);
            added.add(a);
            disps.add(d);
        }
        // The subclass is called once per batch, and never for an empty one.
        if (!disps.isEmpty())
            addDisplays(d_scenes, added, disps);
    }

    /** Removes the displays of the objects. */
    public void removeDisplays(Collection<? extends A> objs) {
        List<D> disps = new ArrayList<>();
        for (A a : objs) {
            // Objects without a display are ignored.
            D d = d_displays.remove(a);
            if (d != null)
                disps.add(d);
        }
        if (!disps.isEmpty())
            removeDisplays(d_scenes, disps);
    }

    public void updateDisplays(Collection<? extends A> objs) {
        for (A a : objs) {
            D d = d_displays.get(a);
            if (d != null)
                updateDisplay(a, d);
        }
    }

    /** Adds displays for every object of the model. */
    public abstract void addAll();

    public void removeAll() {
        // Passes a copy because removeDisplays takes entries out of the map.
        removeDisplays(getObjs());
    }

    public abstract void processEvents(Events es, EventResult result);
}
