package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.RTree;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Finds model objects whose geometry touches other geometry (e.g. the holes near an
 * obstruction). Objects that {@link IPyroGeomSrc#registerProximity() register} are kept in a
 * bounding-box tree, which {@link #update()} brings up to date from the model's pending events.
 */
public class GeomProximity {
    /**
     * The tolerance makes boxes that only touch count as near.
     */
    private static final double TOL = 1e-6;

    private final PyroMod d_domain;
    private final RTree<IPyroGeomSrc> d_tree = new RTree<>();
    private final Set<IPyroGeomSrc> d_members = new LinkedIdentityHashSet<>();
    private final Set<IPyroGeomSrc> d_dirty = new LinkedIdentityHashSet<>();
    private boolean d_enabled = true;

    /** An empty proximity, for objects that are not in a model. */
    public GeomProximity() {
        this(null);
    }

    public GeomProximity(PyroMod domain) {
        d_domain = domain;
    }

    public synchronized void setEnabled(boolean enabled) {
        // Disabling drops everything. Enabling again starts empty until objects are added or a new
        // document arrives.
        d_enabled = enabled;
        if (!enabled) {
            d_tree.clear();
            d_members.clear();
            d_dirty.clear();
        }
    }

    /** Adds the object (if it registers for proximity); it is placed at the next search or update. */
    public synchronized void add(IPyroGeomSrc obj) {
        if (d_enabled && obj.registerProximity() && d_members.add(obj))
            d_dirty.add(obj);
    }

    public synchronized void remove(IPyroGeomSrc obj) {
        if (d_members.remove(obj)) {
            d_tree.remove(obj);
            d_dirty.remove(obj);
        }
    }

    /** Takes the added, removed and changed geometry from the model's pending events. */
    public synchronized void update() {
        if (!d_enabled || d_domain == null)
            return;
        Events events = d_domain.getEvents();
        // A new document replaces all geometry, so every other pending event is ignored.
        if (events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)) {
            // a new document: start again from all of its geometry
            d_tree.clear();
            d_members.clear();
            d_dirty.clear();
            for (IPyroGeomSrc o : d_domain.getAllGeom())
                add(o);
            flush();
            return;
        }
        for (EventChannel<?> ch : events.getChannels()) {
            // Removals are handled before additions, so an object removed and re-added in one
            // batch stays registered.
            for (IPyroGeomSrc o : geomOf(ch.getRemovedObjs()))
                remove(o);
            for (IPyroGeomSrc o : geomOf(ch.getAddedObjs()))
                if (o.getDomain() == d_domain)
                    add(o);
            for (IPyroGeomSrc o : geomOf(ch.getChangedObjs()))
                if (d_members.contains(o))
                    d_dirty.add(o);
        }
        flush();
    }

    private static Collection<IPyroGeomSrc> geomOf(Collection<?> objs) {
        // Flattening reaches the geometry inside added, removed or changed groups.
        return objs.isEmpty() ? Collections.emptyList() : Hierarchy.flatten(objs, IPyroGeomSrc.class);
    }

    /**
     * Called only from synchronized methods.
     */
    private void flush() {
        for (IPyroGeomSrc o : d_dirty) {
            // The old entry is removed before insertion so a moved object is not found at its old
            // place. An object with invalid bounds stays a member but is left out of the tree.
            d_tree.remove(o);
            AABox b = o.getBounds();
            if (b.isValid())
                d_tree.insert(b, o);
        }
        d_dirty.clear();
    }

    /** @return the registered objects whose bounds touch the object's bounds (without the object). */
    public synchronized Collection<IPyroGeomSrc> getNearObjs(IPyroGeomSrc obj) {
        // Pending additions and changes are placed first, so the search sees current bounds.
        flush();
        AABox bounds = obj.getBounds();
        if (!bounds.isValid())
            return Collections.emptyList();
        List<IPyroGeomSrc> result = new ArrayList<>();
        d_tree.find(new AABoxTest(bounds, TOL), (o, ctmt) -> {
            // The object itself is never in the result.
            if (o != obj)
                result.add(o);
        });
        return result;
    }
}
