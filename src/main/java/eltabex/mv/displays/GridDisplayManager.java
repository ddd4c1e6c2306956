/*
 * Keeps one GridDisplay per model grid in step with model events, plus a second set of displays
 * for the leaf grids that the current refinement results would produce. Model grid displays go to
 * a normal renderer. Refinement leaves, and grids that lack merged boundary faces, go to a preview
 * renderer, and the display filter decides which of the two renderers the scene holds. Merged
 * boundary faces come from one lazy GridBoundaryMgr cache for each renderer, which processEvents
 * resets when grids, enabled states or vents change, before it updates displays. Preview leaves
 * take their selection and visibility from their parent grid through d_previewToParentMap, which
 * recomputePreview rebuilds together with the preview displays.
 */
package eltabex.mv.displays;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.GridRefinement;
import eltabex.domain.IGridObj;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.GridVis;
import eltabex.mv.ModelView;

import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

public class GridDisplayManager
      extends APyroDisplayMgr<Grid,GridDisplay>
      implements ColorChangedListener {

   private ModelScene d_scene = null;
   private final GridRenderer d_gridRenderer = new GridRenderer(); // Normal grid renderer
   private final GridBoundaryMgr d_gridBoundaries = new GridBoundaryMgr();

   private final GridRenderer d_previewRenderer = new GridRenderer(); // "Preview" grid renderer
   private final GridBoundaryMgr d_previewBoundaries = new GridBoundaryMgr();
   /**
    * Latest refinement results; null until recomputePreview first runs, and
    * getPreviewChildDisplays returns nothing while it is null.
    */
   private RefinementZoneUtil.RefinementResults d_previewResults = null;
   /**
    * Maps each preview leaf grid to the model grid it was refined from; isSelected and
    * getVisibility treat grids absent from this map as ordinary model grids.
    */
   private Map<Grid,Grid> d_previewToParentMap = Collections.emptyMap();
   /**
    * Preview leaf grid to its display, keyed by identity so that distinct leaf objects never
    * collide.
    */
   private final Map<Grid,GridDisplay> d_previewDisplays = new IdentityHashMap<>();

   public GridDisplayManager(PyroMod mod, ModelScene sc, ModelView mv,
                             DisplayFilter df) {
      super(mod, mv, newSceneMap(sc), Grid.class, df);
      d_scene = sc;
      mv.getColors().addColorChangedListener(this);
      // Must run after d_scene is set, because it puts one of the two renderers into the scene.
      switchPreviewRenderer(df);
   }

   /**
    * Preview displays are not in the display map, so they get the floor separately.
    */
   public void setActiveFloor(Floor fl) {
      for (GridDisplay gd : getDisplayMap().values()) {
         gd.setActiveFloor(fl);
      }
      for (GridDisplay gd : d_previewDisplays.values()) {
         gd.setActiveFloor(fl);
      }
      repaint();
   }

   public Floor getActiveFloor() {
      return getMV().getActiveFloor();
   }

   @Override
   protected Collection<? extends Class<?>> getFilterTypes() {
      return Arrays.asList(GridVis.Boundary.class, GridVis.Outline.class,
                           GridVis.Divisions.class,
                           GridVis.RefinementPreview.class);
   }


   /**
    * The scene holds one of the two renderers. With the refinement preview filtered out it draws
    * the normal renderer; otherwise it draws the preview renderer, which carries the preview
    * leaves plus grids without merged boundary info. Each branch removes the other renderer before
    * adding its own.
    */
   private void switchPreviewRenderer(DisplayFilter df) {
      if (df.isFilteringAllOf(GridVis.RefinementPreview.class)) {
         d_scene.removeRenderableObjects(d_previewRenderer);
         d_scene.addRenderableObjects(d_gridRenderer);
      } else {
         d_scene.removeRenderableObjects(d_gridRenderer);
         d_scene.addRenderableObjects(d_previewRenderer);
      }
   }

   @Override
   protected void filterChanged(DisplayFilter df, Class type) {
      switchPreviewRenderer(df);
      updateAll();
   }

   @Override
   public void colorChanged(ColorChangedEvent e) {
      updateAll();
   }

   private Surface getSurface() {
      return getMediator().getSimParams().getMisc().getSurfDefault();
   }

   private NativeMaterial getBoundarySurf() {
      Surface s = getSurface();
      return getMV().getDrawProps().getNativeMat(s);
   }

   @Override
   protected boolean isVisible(Grid a) {
      return a.isVisible();
   }

   @Override
   protected boolean isSelected(Grid a) {
      // Preview leaves report the selection of their parent grid. A model grid counts as selected
      // when it is selected normally, or when every visibility flag is off and the model view
      // marks it interactive.
      Grid parent = d_previewToParentMap.get(a);
      if (null != parent) {
         return isSelected(parent);
      } else {
         return super.isSelected(a) || (
            allFalse(getVisibility(a))
            && (null != getMV() && getMV().isInteractive(a)));
      }
   }

   /**
    * An empty array gives false, so only a non-empty array with every entry off counts:
    * {false,false,false} gives true, {} gives false.
    */
   private static boolean allFalse(boolean[] b) {
      if (0 == b.length) return false;
      for (boolean val : b) {
         if (val) return false;
      }
      return true;
   }

   @Override
   protected GridDisplay createDisplay(Grid a, boolean visible, boolean selected) {
      // Fills the new display against the model grid boundary cache and the current default
      // surface.
      GridDisplay gd = new GridDisplay(a, getBoundarySurf(), getSurface());
      updateDisplay(a, gd);
      return gd;
   }

   private GridDisplay createPreviewDisplay(Grid grid, Collection<Grid> allGrids) {
      // Unlike createDisplay, fills the display against the preview boundary cache built from the
      // given leaf grids.
      GridDisplay gd = new GridDisplay(grid, getBoundarySurf(), getSurface());
      updateDisplay(grid, gd, d_previewBoundaries, allGrids);
      return gd;
   }

   @Override
   protected void addDisplays(
      Function<RenderTarget,Optional<ModelScene>> scMap,
      Collection<? extends Grid> inst, Collection<GridDisplay> disps) {
      for (GridDisplay gd : disps) {
         d_gridRenderer.addDisplay(gd); // Add to normal renderer

         // Add to preview renderer if is a preview grid
         if (isTemporaryGrid(gd)) {
            d_previewRenderer.addDisplay(gd);
         }
      }
   }

   @Override
   protected void removeDisplays(Function<RenderTarget,Optional<ModelScene>> scMap,
                                 Collection<GridDisplay> disps) {
      // Removes from both renderers because addDisplays may have put a display in both.
      for (GridDisplay gd : disps) {
         d_gridRenderer.removeDisplay(gd);
         d_previewRenderer.removeDisplay(gd);
      }
   }

   @Override
   public void updateAll() {
      // Model grids are refreshed first. Preview displays follow against the preview cache, which
      // only recomputes after a reset, so allPreviews matters only when that cache is empty.
      updateDisplays(getObjs());

      List<Grid> allPreviews = d_previewDisplays.values()
         .stream()
         .map(GridDisplay::getObject)
         .toList();
      for (GridDisplay gd : d_previewDisplays.values()) {
         updateDisplay(gd.getObject(), gd, d_previewBoundaries, allPreviews);
      }
   }

   private boolean isTemporaryGrid(GridDisplay gd) {
      // A grid counts as temporary when the model boundary cache holds no faces for it, meaning it
      // was not among the grids merged. This reads the cache directly, so the cache must already
      // be filled.
      return d_gridBoundaries.getBoundaryInfo(gd.getObject()) == null;
   }




   @Override
   public void addAll() {
      // Clearing the cached faces makes the first display update merge all enabled grids again;
      // the preview is then rebuilt from fresh refinement results.
      d_gridBoundaries.reset();

      addDisplays(getMediator().getGridManager().flatten(Grid.class));
      recomputePreview();
   }

   @Override
   public void processEvents(Events es, EventResult result) {
      // Gathers changes from all grid channels and decides from the grid, default surface, vent
      // and refinement channels which caches are stale. It then applies adds, removes, full
      // updates, selection updates and a preview rebuild, in that order.
      Set<Grid> adds = new IdentityHashSet<Grid>();
      Set<Grid> removes = new IdentityHashSet<Grid>();
      Set<Grid> pvm = new IdentityHashSet<Grid>(); // Position, vis, mat changes

      // Selection, visibility and enabled changes only need their flags reapplied, not a full
      // rebuild.
      Set<Grid> selChanges = new IdentityHashSet<Grid>();

      boolean updateGridBoundaries = false;
      boolean updateBoundarySurface = false;
      boolean updateRefinementPreview = false;

      for (var ch : es.getAffectedChannels(Grid.class)) {
         repaint();

         Set<? extends Grid> nAdds = ch.getAddedObjs();
         Set<? extends Grid> nRems = ch.getRemovedObjs();
         Set<? extends Grid> mChg = ch.getChangedObjs(EventChannel.EVT_GENERAL);
         Set<? extends Grid> sChg = ch.getChangedObjs(PyroMod.EVT_SEL);
         Set<? extends Grid> vChg = ch.getChangedObjs(PyroMod.EVT_VISIBILITY_CHANGED);
         Set<? extends Grid> eChg = ch.getChangedObjs(PyroMod.EVT_ENABLED_CHANGED);

         adds.addAll(nAdds);
         removes.addAll(nRems);
         pvm.addAll(mChg);
         selChanges.addAll(sChg);
         selChanges.addAll(vChg);
         selChanges.addAll(eChg);

         // Geometry, add, remove and enabled changes alter how grids merge, so the faces must be
         // recomputed and the preview redone.
         updateGridBoundaries |= !mChg.isEmpty() || !nAdds.isEmpty()
            || !nRems.isEmpty() || !eChg.isEmpty();
         updateRefinementPreview |= updateGridBoundaries;
      }

      // If misc params (including surfDefault) change, update *every* grid display
      if (!es.getAffectedChannels(SimParams.Misc.class).isEmpty()) {
         updateBoundarySurface = true;
         updateRefinementPreview = true;
      } else {
         // See if surfDefault changes appearance
         for (EventChannel ch : es.getAffectedChannels(Surface.class)) {
            Surface defSurf = getMediator().getSimParams().getMisc().getSurfDefault();
            Set<Surface> changed = ch.getChangedObjs(Surface.EVT_APPEARANCE,
                                                     Events.EVT_GENERAL);
            for (Surface s : changed) {
               if (s == defSurf) {
                  updateBoundarySurface = true;
                  updateRefinementPreview = true;
                  break;
               }
            }
         }
      }

      // Any vent that is added, removed or changed alters the boundary calc
      for (var ch : es.getAffectedChannels(Vent.class)) {
         // Changes that touch only selection or visibility do not move vent faces, so they are
         // ignored.
         if (ch.hasAddedObjs() || ch.hasRemovedObjs()
             || (ch.hasChangedObjs()
                 && !ch.areChangesExclusiveTo(PyroMod.EVT_SEL,
                                              PyroMod.EVT_VISIBILITY_CHANGED))) {
            updateGridBoundaries = true;
            updateRefinementPreview = true;
         }
      }

      // Preview refinements whenever any refinement objs change
      for (var ch : es.getAffectedChannels(GridRefinement.class)) {
         // Refinement changes leave model grid faces alone and only rebuild the preview; one
         // qualifying channel is enough.
         if (ch.hasAddedObjs() || ch.hasRemovedObjs()
             || (ch.hasChangedObjs()
                 && !ch.areChangesExclusiveTo(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED))) {
            updateRefinementPreview = true;
            break;
         }
      }

      if (updateGridBoundaries) {
         // Emptying the cache makes the next updateDisplay call merge all enabled grids and vents
         // again.
         d_gridBoundaries.reset();
      }
      if (updateGridBoundaries || updateBoundarySurface) {
         // Treat all grids as changed (since boundaries may have moved)
         pvm.addAll(getMediator().getGridManager().flatten(Grid.class));
         // Added grids are left out of this full-update set; createDisplay already runs
         // updateDisplay for them.
         pvm.removeAll(adds);
      }

      // Avoid double work
      selChanges.removeAll(pvm);

      boolean repaint = !adds.isEmpty() || !removes.isEmpty() || !pvm.isEmpty();
      addDisplays(adds);
      removeDisplays(removes);

      // Pos/Vis/Mat Changes
      for (Grid g : pvm) {
         // Grids without a display, such as ones just removed, are skipped.
         GridDisplay d = getDisplay(g);
         if (d != null) {
            updateDisplay(g, d);
         }
      }

      // Sel changes
      for (Grid g : selChanges) {
         // vis holds the outline, boundary and mesh flags in that order, as built by
         // getVisibility.
         boolean sel = isSelected(g);
         boolean[] vis = getVisibility(g);
         GridDisplay d = getDisplay(g);
         if (d != null) {
            repaint = true;
            d.setSelected(sel);
            d.setVisible(vis[0], vis[1], vis[2]);
         }
         // Update preview displays corresponding to hovered/selected grid
         getPreviewChildDisplays(g).forEach(gd -> {
            gd.setSelected(sel);
            gd.setVisible(vis[0], vis[1], vis[2]);
         });
      }

      if (updateRefinementPreview) {
         // Rebuild the refinement preview displays
         recomputePreview();
         repaint = true;
      }

      if (repaint) {
         getMV().getRenderComp().repaint();
      }
   }

   @Override
   public void updateDisplay(Grid a, GridDisplay b) {
      // Model grids merge only against enabled grids, so disabled grids contribute no faces.
      updateDisplay(a, b, d_gridBoundaries, getMediator().getGridManager().flatten(Grid.class, new EnabledFilter()));
   }

   /**
    * Fills a display from the given boundary cache, which is computed over allGrids only if it was
    * reset. pauseUpdates and resumeUpdates bracket the changes so the display applies them as one
    * batch.
    */
   private void updateDisplay(Grid grid, GridDisplay gd, GridBoundaryMgr boundaryMgr,
                              Collection<Grid> allGrids) {
      boundaryMgr.updateBoundaries(getMediator(), allGrids);
      gd.pauseUpdates();
      gd.setActiveFloor(getActiveFloor());

      boolean forceVis = false;

      GridMergeUtil.BoundaryInfo gcr = boundaryMgr.getBoundaryInfo(grid);
      // A grid the cache lacks is merged on its own with no vents, and it is forced visible in
      // orthographic views.
      if (gcr == null) {
         // For preview grids, need to do this here
         Collection<Grid> gridList = Arrays.asList(grid);
         gcr = GridMergeUtil.mergeGrids(gridList, Collections.EMPTY_LIST).faces.get(grid);
         assert gcr != null;
         forceVis = true;
      }
      gd.updateBoundarySurface(getBoundarySurf(), getSurface());
      gd.setData(gcr.faces, gcr.boundaryEdges);
      gd.updateColors();
      gd.updateSelected(isSelected(grid));
      boolean[] vis = getVisibility(grid, forceVis);
      gd.updateOutlineVisible(vis[0]);
      gd.updateBoundaryVisible(vis[1]);
      gd.updateMeshVisible(vis[2]);
      gd.resumeUpdates();
   }

   private boolean[] getVisibility(Grid grid) {
      return getVisibility(grid, false);
   }

   private boolean[] getVisibility(Grid grid, boolean forceVis) {
      // Returns the outline, boundary and mesh flags; preview leaves use their parent grid. In an
      // orthographic view all three need forceVis or a snapper value of 2, and the boundary is
      // always off; in perspective the mesh follows the Divisions filter. A visible, enabled grid
      // in perspective with no filters gives {true,true,true}. It expects a scene for the NORMAL
      // target, because the Optional is read without a check.
      Grid parent = d_previewToParentMap.get(grid);
      if (null != parent) {
         return getVisibility(parent, forceVis);
      } else {
         Optional<ModelScene> scOpt = getScenes().apply(RenderTarget.NORMAL);
         Camera mainCam = scOpt.get().getCamera();
         final boolean isOrtho = mainCam instanceof OrthoCamera;

         boolean b = grid.isVisible() && grid.isEnabled();
         boolean meshVis = true;
         if (isOrtho) {
            b &= (forceVis || getMV().getCurrentSnapper() == 2);
         } else {
            // If viewing grid boundary from a 3D perspective, may hide the mesh
            meshVis = !getFilter().isFilteringAllOf(GridVis.Divisions.class);
         }
         return new boolean[] {
            b && !getFilter().isFilteringAllOf(GridVis.Outline.class),
            b && !isOrtho && !getFilter().isFilteringAllOf(GridVis.Boundary.class),
            b && meshVis
         };
      }
   }

   private void recomputePreview() {
      // Old preview displays leave the preview renderer before new results are fetched, so stale
      // leaves do not linger. The preview cache is reset and filled from the whole leaf set before
      // any display is made, so every preview display uses one merge over all leaves.
      d_previewResults = null;
      d_previewToParentMap = Collections.emptyMap();
      for (GridDisplay gd : d_previewDisplays.values()) {
         d_previewRenderer.removeDisplay(gd);
      }
      d_previewDisplays.clear();

      d_previewResults = getMediator().getRefinementResults();
      d_previewToParentMap = mapParentGrids(d_previewResults);

      Collection<Grid> allGrids = d_previewResults.streamLeaves()
         .collect(Collectors.toSet());
      d_previewBoundaries.reset();
      d_previewBoundaries.updateBoundaries(getMediator(), allGrids);

      // Create a preview display for each leaf grid
      d_previewResults.streamLeaves().forEach(g -> {
         GridDisplay gd = createPreviewDisplay(g, allGrids);
         d_previewDisplays.put(g, gd);
         d_previewRenderer.addDisplay(gd);
      });
   }

   Stream<GridDisplay> getPreviewChildDisplays(IGridObj parent) {
      // Returns displays for the preview leaves under parent, skipping leaves that have no
      // display; nothing is returned before the first preview.
      if (d_previewResults == null) {
         return Stream.empty();
      } else {
         return d_previewResults
            .getTree(parent)
            .streamLeaves()
            .map(d_previewDisplays::get)
            .filter(Objects::nonNull);
      }
   }


   private static Map<Grid, Grid> mapParentGrids(RefinementZoneUtil.RefinementResults results) {
      // Only parents whose grid is a Grid count. A leaf under more than one such parent keeps
      // whichever parent the stream reaches last.
      Map<Grid, Grid> gridToParentMap = new IdentityHashMap<>();

      // Get decomposition parents that are grids. Map all their children
      // grids to those parents.
      results.streamParents().filter(p -> p.grid() instanceof Grid)
         .flatMap(p -> p.streamLeaves().map(child -> new Pair<>(child, p)))
         .forEach(cp -> {
            gridToParentMap.put((Grid)cp.v1, (Grid)cp.v2.grid());
         });
      return gridToParentMap;
   }

   /**
    * Lazy cache of merged boundary faces, where null means stale. updateBoundaries computes once
    * until reset and ignores later grid lists; getBoundaryInfo must follow an updateBoundaries
    * call made since the last reset.
    */
   private static class GridBoundaryMgr {
      private Map<Grid, GridMergeUtil.BoundaryInfo> d_gridFaces = null;

      public void updateBoundaries(PyroMod pyMod, Collection<Grid> allGrids) {
         if (d_gridFaces != null) return;

         Collection<Vent> vents = pyMod.getObstructions().flatten(Vent.class);

         d_gridFaces = GridMergeUtil.mergeGrids(allGrids, vents).faces;
         // Every merged grid is expected to produce exactly one entry.
         assert allGrids.size() == d_gridFaces.size();
      }

      // Gets the merged boundary faces for the given grid.
      public GridMergeUtil.BoundaryInfo getBoundaryInfo(Grid g) {
         return d_gridFaces.get(g);
      }

      public void reset() {
         d_gridFaces = null;
      }
   }
}
