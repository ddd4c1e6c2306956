package eltabex.domain;

import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxf;
import thunderheadeng.geometry.RTreef;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theTimer;

/**
 * A mutable spatial search for geometry source objects.  Objects can be added, removed or updated between
 * queries; changes are applied lazily before the next query.  Queries can optionally skip invisible items.
 */
public class GeomLocator {
	private static final Logger LOGGER = Logger.getLogger(GeomLocator.class.getSimpleName());
	
	/**
	 * Set of unprocessed items that have been added to the broad phase search since last update.
	 */
	private Set<IDisplayableGeomSrc> d_dirtyGeom = newDirtySet();
	
	/**
	 * Spatial index for finite items in float precision.
	 */
	private final RTreef<IDisplayableGeomSrc> d_finite = new RTreef<>(2, 16);
	/**
	 * Set of infinite items.  They can't be added to the RTree, so to cover for this we just
	 * always return them in queries.
	 */
	private final Set<IDisplayableGeomSrc> d_infinite = new LinkedIdentityHashSet<>();

	
	// ================================================ CONSTRUCTION AND UPDATE =================================================
	
	private static Set<IDisplayableGeomSrc> newDirtySet() {
		return new LinkedIdentityHashSet<>();
	}

	/**
	 * Adds another geometry source to be searched.
	 */
	public void add(final IDisplayableGeomSrc geom) {
		d_dirtyGeom.add(geom);
	}
	
	/**
	 * Removes an existing geometry source from the search.
	 */
	public void remove(final IDisplayableGeomSrc geom) {
		// Removes from all three sets since the object may be pending or already indexed.
		d_finite.remove(geom);
		d_infinite.remove(geom);
		d_dirtyGeom.remove(geom);
	}
	
	/** Notifies the search that the geometry has changed (ie. re-inserts it in the dirty set). */
	public void update(final IDisplayableGeomSrc geom) {
		d_dirtyGeom.add(geom);
	}
	
	// =================================================== UPDATING DIRTY GEOM ==================================================
	
	/**
	 * Updates geometry which has been marked as changed.
	 */
	public synchronized void updateDirty() {
		// Not synchronized with add, remove and update, which mutate the dirty set without
		// locking.
		if(d_dirtyGeom.isEmpty()) return; // nothing to update
	
		// Remove and reinsert each entry that was marked as dirty.
		final theTimer timer = new theTimer();
		for(final IDisplayableGeomSrc geom : d_dirtyGeom) {
			// Removing before re-adding keeps a changed object from sitting in both the tree and
			// infinite set, or in the tree twice.
			removeGeometry(geom);
			addGeometry(geom);
		}
		
		// Clears dirty
		d_dirtyGeom = newDirtySet();
		LOGGER.log(Level.FINE, () -> String.format("updated geom search %g s", timer.curr()));
	}

	/**
	 * Adds spatial indices for ONLY the geometry provided.
	 */
	private void addGeometry(final IDisplayableGeomSrc geom) {
		
		// Gets the object's bounds
		final AABox bounds = geom.getBounds();
		
		// Infinite bounds cannot go into the tree; such objects are returned by every query.
		if(bounds.isInfinite()) {
			
			// Infinite objects are added to the simple infinite set - we'll always test them
			d_infinite.add(geom);
			
		} else if(!bounds.isValid()) {
			
			// Invalid bound geometry is ignored in the spatial search
			
		} else {
			
			// Finite objects are added to the spatial index
			final AABoxf boundsFloat = bounds.toAABoxf();
			// Finite double bounds can still overflow when narrowed to float, e.g. a coordinate of
			// 1e40 exceeds float's maximum near 3.4e38.
			if(boundsFloat.isInfinite()) {
				
				// The double-precision bounds exceed the float range, so the geometry can't be indexed
				// and is skipped.
				
				LOGGER.log(Level.WARNING, () -> String.format(
						"GeomLocator.addGeometry(geom=%s) - Error: double-precision bounding box can't fit into float.%n", 
						geom));
			} else {
				
				// Adds to index
				d_finite.insert(boundsFloat, geom);
			}
		}
	}
	
	/**
	 * Removes the object's spatial references.
	 * @return always true
	 */
	private boolean removeGeometry(final IDisplayableGeomSrc geom) {
		
		// It doesn't know where the geometry is, so try to remove it from everywhere
		d_finite.remove(geom);
		d_infinite.remove(geom);
		
		return true;
	}

	// ==================================================== UNCULLED QUERIES ====================================================

	/**
	 * Collects query results of type <code>T</code> that pass a filter.
	 */
	public static class Collector<T extends IDisplayableGeomSrc> extends CollResult<IDisplayableGeomSrc, T> {
		/**
		 * Creates a new collector that finds instances of type <code>T</code>
		 */
		public Collector(final Class<T> type) {
			this(type, Filters.acceptAll(type));
		}
		
		/**
		 * Creates a new collector with the given filter.
		 */
		public Collector(final Class<T> type, final Predicate<T> filter) {
			super(type, filter);
		}
	}

	public void find(final ITest<AABox> tester, final IResult<? super IDisplayableGeomSrc> result,
			final boolean includeInvisible, final boolean includeFinite) {
		
		// Converts AABox to AABoxf first
		final ITest<AABoxf> testConverter = AABox.toAABoxfTest(tester);
		
		// Delegates to the AABoxf find().
		findf(testConverter, result, includeInvisible, includeFinite);
	}
	
	/**
	 *  Finds all the results that match the visibility requirement.
	 *  
	 *  <strong>Note</strong> Invisible geometry is only reported when <code>includeInvisible</code> is set,
	 *  and finite geometry only when <code>includeFinite</code> is set.
	 */
	public void findf(final ITest<AABoxf> tester, final IResult<? super IDisplayableGeomSrc> result, 
			final boolean includeInvisible, final boolean includeFinite) {
		
		// Pending changes are applied first so results reflect the latest adds, removals and
		// moves.
		updateDirty();	// Flush any changed objects.
		
		// Queries spatial index
		if (includeFinite) {
			find(tester, result, d_finite, includeInvisible);
		}
		
		// Brute-force tests other set
		find(result, d_infinite, includeInvisible);
	}

	/**
	 * Searches the RTree using specific test.
	 */
	private void find(final ITest<AABoxf> test, final IResult<? super IDisplayableGeomSrc> result, 
			final RTreef<IDisplayableGeomSrc> finiteGeom, final boolean includeInvisible) {
		IResult<? super IDisplayableGeomSrc> res = result;
		if(!includeInvisible) {
			
			// If we're not supposed to return invisible geometry, insert the filter to throw them out as they
			// come.
			res = new IResult<IDisplayableGeomSrc>() {
				
				@Override
				public void mark(final IDisplayableGeomSrc obj, final Containment ctmt) {
					if(!obj.isVisible())
						return; // invisible items - just ignore
					
					// Visible - pass through.
					result.mark(obj, ctmt);
				}
			};
		}
		
		// Finds
		finiteGeom.find(test, res);
	}
	
	/**
	 * Iterates through the set of infinite objects, skipping invisible ones unless requested.
	 */
	private void find(final IResult<? super IDisplayableGeomSrc> result, 
			final Set<IDisplayableGeomSrc> infiniteGeom, final boolean includeInvisible) {
		for(final IDisplayableGeomSrc geom : infiniteGeom) {
			
			if(!includeInvisible && !geom.isVisible())
				continue;	// not visible, skip
			
			// Visible, so pass through.
			result.mark(geom, Containment.INTERSECTS);	// special containment - infinite objects are marked as intersected
		}
	}
}
