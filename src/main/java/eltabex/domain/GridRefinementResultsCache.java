/*
 * Holds lazily computed mesh-refinement results for one domain and discards them when an event
 * batch shows they may be stale. The next getResults call then recomputes them.
 */
package eltabex.domain;

import eltabex.PyroMod;

import thunderheadeng.util.CachedValue;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

/**
 * Caches mesh-refinement results.
 */
public class GridRefinementResultsCache {
  private final PyroMod d_domain;

  private CachedValue<RefinementZoneUtil.RefinementResults> d_results;

  public GridRefinementResultsCache(PyroMod domain) {
    d_domain = domain;
    d_results = new CachedValue<>();
  }

  /**
   * Get the cached refinement results for this domain.
   * 
   * @return the refinement results, computed if not cached
   */
  public RefinementZoneUtil.RefinementResults getResults() {
    // Recomputes with refineMeshesNoInterrupt and drops the warnings it reports through an empty
    // consumer.
    return d_results.get(() -> RefinementZoneUtil.refineMeshesNoInterrupt(d_domain, warn -> {}));
  }

  @SuppressWarnings("unlikely-arg-type")
  public static boolean isRefinementUpdated(Events events) {
    // Uses the same filter as GridRefinement.update: adds, removes, or changes other than
    // selection, visibility or naming count as relevant.
    for (EventChannel<? extends Grid> channel : events.getAffectedChannels(Grid.class)) {
      if (channel.hasAddedObjs() || channel.hasRemovedObjs()
          || (channel.hasChangedObjs() && !channel.areChangesExclusiveTo(PyroMod.EVT_SEL,
              PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_NAME_CHANGED)))
        return true;
    }

    for (EventChannel<? extends GridRefinement> channel : events
        .getAffectedChannels(GridRefinement.class)) {
      if (channel.hasAddedObjs() || channel.hasRemovedObjs()
          || (channel.hasChangedObjs() && !channel.areChangesExclusiveTo(PyroMod.EVT_SEL,
              PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_NAME_CHANGED)))
        return true;
    }

    // A model-changed event on the domain also invalidates the results.
    for (EventChannel<? extends PyroMod> channel : events.getAffectedChannels(PyroMod.class))
      if (channel.hasChangedObjs(PyroMod.EVT_MODEL_CHANGED))
        return true;

    return false;
  }

  /**
   * Results stay cached until a call here sees a relevant event; the next getResults call then
   * recomputes them.
   */
  public void update(Events events) {
    if (isRefinementUpdated(events))
      d_results.clear();
  }
}
