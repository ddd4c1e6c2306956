package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinementResultsCache;
import eltabex.domain.geom.FDSObject;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;

/**
 * Converts FDS objects into mesh-aligned blocks using the model's meshes and rasterization
 * options. Results per object are cached until the object, the meshes or the options change; a
 * dropped result is reported as changed so displays showing it redraw.
 */
public class FDSRasterization {
    private final PyroMod d_domain;
    /**
     * Keyed by identity, so distinct objects that are equal are cached apart, and an object's own
     * equals or hashCode never affects lookup.
     */
    private final Map<FDSObject, FDSObjectRasterization> d_cache = new IdentityHashMap<>();

    public FDSRasterization(PyroMod domain) {
        d_domain = domain;
    }

    /** @return the blocks of the object, or null if the object is not converted into blocks. */
    public FDSObjectRasterization rasterize(FDSObject obj) {
        // The lock is held only for lookup and store, so a conversion does not block other
        // lookups.
        synchronized (d_cache) {
            FDSObjectRasterization r = d_cache.get(obj);
            if (r != null)
                return r;
        }
        IFDSObjProps props = obj.getFragGenerator();
        // Objects without props are not cached and give null on every call.
        if (props == null)
            return null;
        RasterizationOptions options = d_domain.getRastOptions();
        FDSObjectRasterization r = new FDSObjectRasterization(List.of(obj), blocks(List.of(obj), options));
        synchronized (d_cache) {
            d_cache.put(obj, r);
        }
        return r;
    }

    /**
     * Converts the objects. With {@link RasterizationOptions#mergeIdentical}, objects of the same
     * kind whose blocks carry the same face props are converted together, so their blocks join;
     * such a result lists all its sources.
     */
    public FDSObjectRasterization[] rasterize(Collection<? extends FDSObject> objs) {
        RasterizationOptions options = d_domain.getRastOptions();
        List<FDSObjectRasterization> result = new ArrayList<>();
        // Insertion order keeps merged results in the order of each group's first object. Merged
        // results follow the unmerged ones.
        Map<List<Object>, List<FDSObject>> groups = new LinkedHashMap<>();
        for (FDSObject obj : objs) {
            FDSObjectRasterization r = rasterize(obj);
            if (r == null)
                continue;
            if (!options.mergeIdentical) {
                result.add(r);
                continue;
            }
            Set<List<FaceProps>> styles = new LinkedHashSet<>();
            r.getBlocks().forEach(b -> styles.add(b.faces()));
            // The key is the class plus the set of distinct block styles. Set equality ignores
            // order, so objects of one class with the same styles share a group.
            groups.computeIfAbsent(List.of(obj.getClass(), styles), k -> new ArrayList<>()).add(obj);
        }
        for (List<FDSObject> group : groups.values())
            result.add(group.size() == 1 ? rasterize(group.get(0)) : new FDSObjectRasterization(group, blocks(group, options)));
        return result.toArray(new FDSObjectRasterization[0]);
    }

    private List<MeshRaster.Block> blocks(List<? extends FDSObject> objs, RasterizationOptions options) {
        List<IFragGenerator> gens = new ArrayList<>();
        // The union of all objects' bounds limits which meshes are visited.
        AABox bounds = new AABox();
        for (FDSObject obj : objs) {
            IFDSObjProps props = obj.getFragGenerator();
            if (props == null)
                continue;
            gens.add(props.getFragGenerator(options));
            bounds.add(obj.getBounds());
        }
        List<MeshRaster.Block> blocks = new ArrayList<>();
        if (gens.isEmpty() || !bounds.isValid())
            return blocks;
        for (Grid grid : d_domain.getGridManager().flatten(Grid.class)) {
            if (!grid.isEnabled() || !grid.getGeom().getBoundingBox(new AABox()).intersects(bounds))
                continue;
            MeshRaster raster = new MeshRaster(grid);
            // All generators write into one raster, so matching cells of different objects join. A
            // later generator overwrites cells that an earlier one filled.
            for (IFragGenerator gen : gens)
                gen.generate(grid, raster);
            // Blocks are merged per mesh and never span two meshes.
            blocks.addAll(raster.merge());
        }
        return blocks;
    }

    /**
     * Selection, visibility and name changes leave the blocks as they are.
     */
    private static final Predicate<Object> s_relevant = Filters.reject(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED,
        PyroMod.EVT_NAME_CHANGED);

    /** Drops the results that the events make stale. */
    public void update(Events events) {
        List<FDSObjectRasterization> dropped = new ArrayList<>();
        synchronized (d_cache) {
            if (d_cache.isEmpty())
                return;
            // A refinement change or a change of the rasterization props drops every result.
            boolean all = GridRefinementResultsCache.isRefinementUpdated(events)
                || events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_RAST_PROPS);
            d_cache.entrySet().removeIf(e -> {
                boolean stale = all || events.isRemoved(e.getKey()) || events.isChanged(e.getKey(), s_relevant);
                if (stale)
                    dropped.add(e.getValue());
                return stale;
            });
        }
        // Listeners are told outside the lock.
        if (!dropped.isEmpty())
            events.changed(dropped);
    }
}
