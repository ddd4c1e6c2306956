/*
 * Turns a PyroMod model into an FDS case. Objects are gathered from the model, then prepareObjs
 * builds a private working set from them: obstructions may be split around holes, meshes may be
 * refined, and a dependency snapshot is taken. The prepared set goes to the abstract hooks that
 * subclasses implement to write a file or emit records. Static helpers write the companion ini,
 * ge1, pyrogeom, views and floors files and copy surface textures next to the case. prepareObjs
 * sets the pyrogeom link flag on the renderer's own props, and splitObstructions then reads that
 * flag.
 */
package eltabex.io.fds;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

import lombok.SneakyThrows;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.APyroObject;
import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinement;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LogicOps.AndOp;
import eltabex.domain.controls.LogicOps.NotOp;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.view.ViewList;
import eltabex.gui.actions.ExportPyroFloorsAction;
import eltabex.gui.actions.ExportPyroViewsAction;
import eltabex.gui.actions.Undo;
import eltabex.io.GE1File;
import eltabex.io.PyroGeomFile;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.RTree;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.IStreamSrc;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * A class which walks a collection of PyroMod objects and writes out an FDS case that
 * implements the objects and their properties in an equivalent way.
 */
public abstract class FDSRenderer {
  /**
   * Describes where a render request came from; within this class the value is only stored and
   * returned by getRenderOrigin.
   */
  public static enum RENDER_ORIGIN {
    DEFAULT,
    RUN_FDS,
    RUN_FDS_CLOUD,
    RUN_FDS_CLUSTER,
    RUN_FDS_MPI
  }

  private final PyroMod d_model;
  /**
   * Holds the clone made in the constructor; prepareObjs updates its pyrogeom link flag on every
   * call that splits obstructions.
   */
  private final FDSRenderProps d_props;
  private final RENDER_ORIGIN d_callOrigin;

  /**
   * Derives every output name from one CHID, so chid "room" gives room.fds, room.ge1,
   * room.pyrogeom, room.ini, room.views and room.pyrofloors, all meant for dir.
   */
  public static class Filenames {
    public final File dir;
    public final String chid;

    public final String fds; // .fds
    public final String ge1; // .ge1
    public final String geom; // .pyrogeom

    public final String ini;
    public final String views; // .views
    public final String floors; // .pyrofloors

    public Filenames(File runFolder, String chid) {
      this.fds = chid + ".fds";
      this.dir = runFolder;
      this.chid = chid;
      this.ge1 = chid + ".ge1";
      this.geom = chid + ".pyrogeom";
      this.ini = chid + ".ini";
      this.views = chid + ".views";
      this.floors = chid + ".pyrofloors";
    }
  }

  /**
   * Gathers exportable objects in a fixed order into a linked identity set, so an object reached
   * through several lists appears once, at its first position. Evacuation lists are included only
   * when FDS evac is enabled, and force-written library objects go last. The result holds only
   * what FDSEnabledFilter accepts.
   */
  public Collection<IPyroObject> collectPyroObjects() {
    Collection<IPyroObject> objs = new LinkedIdentityHashSet<>();

    objs.add(d_model.getSimParams());

    objs.addAll(d_model.getObstructions().flatten());
    objs.addAll(d_model.getGridManager().flatten());
    objs.addAll(d_model.getBridges().flatten());
    objs.addAll(Util.sort(d_model.getZoneMgr()));
    objs.addAll(Util.sort(d_model.getExSpecList().getInitialFractions()));
    // The background species may be null and is skipped, because a null element would fail the
    // assertion below; the other getters are added without checks.
    if (d_model.getExSpecList().getBackgroundSpecies() != null) {
      objs.add(d_model.getExSpecList().getBackgroundSpecies());
    }
    objs.addAll(d_model.getReactions().getActiveReactions());
    objs.addAll(d_model.getHvacList().flatten(HvacLeak.class));
    objs.addAll(d_model.getDevices().flatten());
    objs.add(d_model.getBoundaryOutput());
    objs.add(d_model.getPlot3d());
    objs.add(d_model.getHvacNodeOutput());
    objs.add(d_model.getHvacDuctOutput());

    objs.addAll(d_model.getIsofList().flatten());
    objs.addAll(d_model.getProfList().flatten());
    objs.addAll(d_model.getSlcfList().flatten());
    objs.addAll(d_model.getSlcf3dList().flatten());
    objs.addAll(d_model.getViews().flatten());

    if (d_model.getFdsEvacEnabled()) {
      objs.addAll(d_model.getPersList().flatten());
      objs.addAll(d_model.getExitList().flatten());
      objs.addAll(d_model.getEvacList().flatten());
      objs.addAll(d_model.getEntrList().flatten());
      objs.addAll(d_model.getEvhoList().flatten());
      objs.addAll(d_model.getDoorList().flatten());
      objs.addAll(d_model.getCorrList().flatten());
      objs.addAll(d_model.getEvssList().flatten());
    }

    // Library objects flagged force-write join even when nothing refers to them; any already
    // present are dropped by the identity set.
    objs.addAll(collectForceToWriteObjs());

    assert !objs.contains(null);

    return theUtil.filter(objs, new FDSEnabledFilter());
  }

  /**
   * Returns a plain list that may repeat objects, so the caller's set removes duplicates. Only
   * AWriteablePyroObject instances whose isForceWrite is true pass the predicate.
   */
  private Collection<IPyroObject> collectForceToWriteObjs() {
    Collection<IPyroObject> objs = new ArrayList<>();

    Predicate<IPyroObject> p = o -> o instanceof AWriteablePyroObject && ((AWriteablePyroObject) o).isForceWrite();

    objs.addAll(d_model.getExSpecList().flatten(p));
    objs.addAll(d_model.getReactions().flatten(p));

    objs.addAll(d_model.getSurfaceMgr().flatten(p));
    objs.addAll(d_model.getMaterialMgr().flatten(p));

    objs.addAll(d_model.getPartList().flatten(p));
    objs.addAll(d_model.getHeatLinkModels().flatten(p));
    objs.addAll(d_model.getSmokeLinkModels().flatten(p));
    objs.addAll(d_model.getSprinklerLinkModels().flatten(p));
    objs.addAll(d_model.getSprayModels().flatten(p));

    objs.addAll(d_model.getHvacList().flatten(p));

    objs.addAll(d_model.getControls().flatten(p));

    return objs;
  }

  /**
   * Receives objects that prepareObjs has already processed, together with their dependency
   * snapshot and the image-to-filename map built by copyImages.
   */
  public abstract void renderObjects(IFDSRecordRenderer renderer, Collection<? extends IPyroObject> objs, DepSnapshot deps,
      Map<IImage, String> imgFilenames);

  /**
   * Called by renderFile once preparation is done; the subclass writes the case file from the
   * prepared objects.
   */
  protected abstract void renderFileForVersion(File file, Collection<? extends IPyroObject> objs, DepSnapshot deps) throws IOException;

  protected FDSRenderer(PyroMod model, FDSRenderProps props, RENDER_ORIGIN origin) {
    d_model = model;
    d_props = props.clone();
    d_callOrigin = origin;
  }

  public FDSRenderProps getProps() {
    return d_props;
  }

  protected PyroMod getModel() {
    return d_model;
  }

  protected RENDER_ORIGIN getRenderOrigin() {
    return d_callOrigin;
  }

  public void renderFile(File file) throws IOException {
    renderFile(file, collectPyroObjects());
  }

  /**
   * The pyrogeom preference and the model's unprocessed records decide whether prepareObjs splits
   * obstructions and whether the pyrogeom is linked.
   */
  public void renderFile(File file, Collection<? extends IPyroObject> pyroObjects) throws IOException {
    Prep fobjs = prepareObjs(pyroObjects, PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM),
        d_model.getUnprocessedRecords());

    renderFileForVersion(file, fobjs.objs, fobjs.deps);
  }

  public void renderAllObjects(IFDSRecordRenderer props, Map<IImage, String> imgFilenames) {
    final Collection<IPyroObject> allObjs = collectPyroObjects();

    renderObjects(props, allObjs, imgFilenames);
  }

  /**
   * Prepares with writePyroGeom false and no unprocessed records, so obstructions are split only
   * when immersed geometry is enabled, and then the link flag becomes true.
   */
  public void renderObjects(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs, Map<IImage, String> imgFilenames) {
    final Prep prep = prepareObjs(objs, false, "");
    renderObjects(props, prep.objs, prep.deps, imgFilenames);
  }

  /**
   * Bundles prepareObjs output. splitObjs maps each substituted object to its source: a cloned
   * mesh dependent to its original, and a refined leaf grid to its parent grid.
   */
  public static class Prep {
    public final Collection<? extends IPyroObject> objs;
    public final DepSnapshot deps;
    public final Map<IPyroObject, IPyroObject> splitObjs;

    public Prep(Collection<? extends IPyroObject> objs, Map<IPyroObject, IPyroObject> splitObjs, DepSnapshot deps) {
      this.objs = objs;
      this.splitObjs = splitObjs;
      this.deps = deps;
    }
  }

  /**
   * Checks whether the user-defined additional records contain any OBST, HOLE
   * or VENT records.
   * 
   * @param unproc the user-defined *unprocessed* records
   * @return whether or not the unprocessed records contain an OBST, HOLE or
   *         VENT record.
   */
  private static boolean getAdditionalRecordsHasGeom(String unproc) {
    // An empty string has no records, so it short-circuits before the regex runs.
    if (unproc.isEmpty())
      return false;

    try {
      final Set<String> types = Sets.fromArrayHS("OBST", "HOLE", "VENT");
      // Captures the name after '&' and any spaces, then requires a '/' with no '&' in between.
      // For example, "&obst XB=0,1,0,1,0,1 /" captures "obst", which uppercases to OBST and
      // returns true.
      final Pattern recPattern = Pattern.compile("&\\s*([a-zA-Z0-9]+)[^/&]*/");
      final Matcher matcher = recPattern.matcher(unproc);
      while (matcher.find()) {
        final String type = matcher.group(1);
        if (types.contains(type.toUpperCase())) {
          return true;
        }
      }
      return false;
    } catch (Throwable t) {
      assert false;
      t.printStackTrace();
      return false;
    }
  }

  /**
   * Works on a new identity set built from objs, so removals and substitutions never touch the
   * caller's collection. Splitting runs only for pyrogeom output or immersed geometry, while mesh
   * refinement always runs.
   */
  public Prep prepareObjs(Collection<? extends IPyroObject> objs, boolean writePyroGeom, String unprocRecords) {
    final Set<IPyroObject> finalObjs = new LinkedIdentityHashSet<>(objs);
    final Map<IPyroObject, IPyroObject> splitObjs = new LinkedIdentityHashMap<>();

    if (writePyroGeom || d_model.getRastOptions().isFdsGeomEnabled()) {
      // only link the pyrogeom if the additional records contain no OBST, HOLE or VENT records
      d_props.setLinkPyroGeom(!getAdditionalRecordsHasGeom(unprocRecords));
      // Must run after the link flag is set, because the hole filter it builds depends on that
      // flag.
      splitObstructions(d_props, d_model.getRastOptions(), finalObjs);
    }

    refineMeshes(d_props, finalObjs, splitObjs);

    // only upkeep dependencies for the objects we are writing
    final DepSnapshot dp = new DepSnapshot();

    // don't track dependencies of the types returned by getNoDepTypes
    finalObjs.stream().filter(new TypeFilter<>(getNoDepTypes()).negate()).forEach(dp::takeSnapshot);

    return new Prep(finalObjs, splitObjs, dp);
  }

  /**
   * Objects of these types go into the prepared set but are never snapshotted for dependencies.
   */
  private static Class<?>[] getNoDepTypes() {
    return new Class<?>[] {
        GenericGeomSrc.class
    };
  }

  /**
   * Resolves filename against outDir and returns whatever GE1File.writeFile reports.
   */
  protected static boolean writeGE1(File outDir, String filename, PyroMod model, Map<IImage, String> imgFilenames)
      throws IOException {
    return GE1File.writeFile(new File(outDir, filename).getAbsolutePath(), model, imgFilenames);
  }

  /**
   * Follows the sink's input pin to its first connected source, which must be a ControlBridge, and
   * returns it only if that bridge itself has an input connection; otherwise it returns null. A
   * hole therefore counts as animated only when a bridge that is itself driven controls it.
   */
  private static ControlBridge getCtrlBridge(ISignalSink o) {
    if (!o.getInputPin().getConnections().isEmpty()) {
      final ControlBridge octrl = (ControlBridge) o.getInputPin().getConnectedSources().iterator().next();
      if (!octrl.getInputPin().getConnections().isEmpty()) {
        return octrl;
      }
    }

    return null;
  }

  private static final Predicate<IHole> s_animatedHoles = h -> getCtrlBridge(h) != null;

  /**
   * Builds, per obstruction, the test for which holes are cut into it before export. When the
   * pyrogeom is not linked, no hole is cut through the base filter; when it is linked, only
   * animated holes are. With immersed geometry, an obstruction whose getOptions(128) is true cuts
   * every hole.
   */
  private static Function<IObstruction, Predicate<IHole>> getObstPrecutHoleFilter(RasterizationOptions rastOptions,
      boolean pyroGeomLinked) {
    final Predicate<IHole> baseFilter;

    if (!pyroGeomLinked) {
      baseFilter = Filters.<IHole>alwaysFalse();

    } else {
      // the pyrogeom is linked: animated holes are cut here, static holes are left to the pyrogeom
      baseFilter = s_animatedHoles;
    }

    final boolean immersed = rastOptions.isFdsGeomEnabled();
    if (immersed) {
      return obj -> (obj.getOptions(128) ? Filters.<IHole>alwaysTrue() : baseFilter);
    } else {
      return obj -> baseFilter;
    }
  }

  /**
   * Gives the pyrogeom the complement of the precut filter, so each hole lands either in a split
   * obstruction or in the pyrogeom file. That holds only when this call and splitObstructions see
   * the same rasterization options and link flag.
   */
  protected static boolean writeGeom(File outDir, String filename, PyroMod model, Collection<? extends IPyroObject> allObjs,
      boolean linked, Map<IObstruction, List<Integer>> obstIxes, Map<Vent, Integer> ventIxes, boolean force)
      throws IOException {
    // ignore host holes, which are already split
    final Function<IObstruction, Predicate<IHole>> precutHoles = getObstPrecutHoleFilter(model.getRastOptions(), linked);
    final Function<IObstruction, Predicate<IHole>> holeFilters = obst -> precutHoles.apply(obst).negate();

    return PyroGeomFile.write(outDir, filename, model, allObjs, linked, obstIxes, ventIxes, force, holeFilters);
  }

  /**
   * Replaces each obstruction that its chosen holes intersect with the pieces intersectHoles
   * returns. Pieces tied to an animated hole get a generated control that shows them only while
   * the hole's control is off. The hole itself is then dropped from objs.
   */
  private static void splitObstructions(FDSRenderProps props, RasterizationOptions rastOptions, Collection<IPyroObject> objs) {
    if (theUtil.filter(objs, IObstruction.class).isEmpty())
      return;

    if (theUtil.filter(objs, IHole.class).isEmpty())
      return;

    final Function<IObstruction, Predicate<IHole>> holeFilters = getObstPrecutHoleFilter(rastOptions,
        props.getLinkPyroGeom());

    // bucket all of our proposed holes using the bounding box tree
    final RTree<IHole> holeSearch = new RTree<>();

    // The union of the distinct per-obstruction filters selects every hole that any obstruction
    // might cut; the set removes duplicate predicates using their equals.
    final Set<Predicate<IHole>> uniqueFilters = new LinkedHashSet<>();
    for (final IObstruction obst : theUtil.filter(objs, IObstruction.class)) {
      uniqueFilters.add(holeFilters.apply(obst));
    }

    final Predicate<IHole> potHoleFilter = Predicates.or(theUtil.toArray(uniqueFilters, Predicate.class));

    final Collection<IHole> potentialHoles = theUtil.filter(objs, IHole.class, potHoleFilter);

    if (potentialHoles.isEmpty())
      return;

    // Every insert finishes before any task starts, so the worker threads only read the tree.
    for (final IHole hole : potentialHoles) {
      holeSearch.insert(hole.getBounds(), hole);
    }

    // Synchronized because the tasks below add to these collections concurrently.
    final Set<IPyroObject> toRemove = Collections.synchronizedSet(new LinkedIdentityHashSet<>());
    final List<Pair<IObstruction, IHole>> toAdd = Collections.synchronizedList(new ArrayList<>());

    // One task per obstruction, run on a pool sized to the processor count.
    final ExecutorService threads = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    for (final IPyroObject obj : objs) {
      if (!(obj instanceof IObstruction obst))
        continue;

      final Predicate<IHole> holeFilter = holeFilters.apply(obst);

      threads.submit(() -> {
        // Passed to intersectHoles as a lazy lookup. It finds holes whose bounds meet the
        // obstruction's bounds within a 1e-06 tolerance, then keeps the ones that pass this
        // obstruction's filter.
        Supplier<Collection<? extends IHole>> getNearHoles = () -> {
          final List<IHole> potHoles = new ArrayList<>();
          holeSearch.find(new AABoxTest(obst.getBounds(), 1e-06), (h, ctmt) -> {
            if (holeFilter.test(h)) {
              potHoles.add(h);
            }
          });

          return potHoles;
        };

        List<Pair<IObstruction, IHole>> resultObsts = obst.intersectHoles(getNearHoles, s_animatedHoles, obst.getDefaultFillSurface());

        // An empty result means no hole changed this obstruction, so it stays in objs untouched.
        if (resultObsts.isEmpty())
          return;

        toRemove.add(obj);

        for (Pair<IObstruction, IHole> pair : resultObsts) {
          // A null hole marks an ordinary piece; a non-null hole marks a piece that must appear
          // when that animated hole closes, so the hole is removed as well.
          if (pair.v2 == null) {
            toAdd.add(pair);

          } else {
            assert getCtrlBridge(pair.v2) != null;

            toAdd.add(pair);
            toRemove.add(pair.v2);
          }
        }
      });
    }

    // The pool is shut down, then the code waits with no practical timeout, so the shared
    // collections are complete before they are read below.
    threads.shutdown();

    try {
      threads.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    objs.removeAll(toRemove);

    // Caches one generated bridge per pair of obstruction control and hole control, so pieces that
    // share both reuse a single control.
    final Map<Pair<ControlBridge, ControlBridge>, ControlBridge> newCtrls = new HashMap<>();

    for (Pair<IObstruction, IHole> p : toAdd) {
      final IObstruction obst = p.v1;
      final IHole hole = p.v2;

      if (hole != null) {
        final ControlBridge holeCtrl = getCtrlBridge(hole);
        assert holeCtrl != null;

        final ControlBridge obstCtrl = getCtrlBridge(obst);

        // Builds NOT(hole input), ANDed with the obstruction control's input when there is one,
        // then wraps the result in a new bridge. For a hole bridge "H" the name is "H_invert";
        // adding an obstruction bridge "O" makes it "O_and_H_invert".
        final ControlBridge ctrl = newCtrls.computeIfAbsent(new Pair<>(obstCtrl, holeCtrl), pair -> {
          String bridgeName = String.format("%s_invert", holeCtrl.getName());

          IControl newLogic = new NotOp();
          newLogic.getInputPin().connect(holeCtrl.getInputPin().getConnections().iterator().next());

          if (obstCtrl != null) {
            bridgeName = String.format("%s_and_%s", obstCtrl.getName(), bridgeName);
            AndOp and = new AndOp();
            and.getInputPin().connect(newLogic.getOutputPins().get(0));
            and.getInputPin().connect(obstCtrl.getInputPin().getConnections().iterator().next());
            // The AND gate is set not to latch, so the piece can reappear and disappear as the
            // inputs change.
            and.setLatch(false);

            newLogic = and;
          }

          final ControlBridge ictrl = new ControlBridge(bridgeName);
          ictrl.getInputPin().connect(newLogic.getOutputPins().get(0));

          return ictrl;
        });

        // The piece's old input connections are replaced entirely by the generated bridge.
        obst.getInputPin().disconnectAll();
        obst.getInputPin().connect(ctrl.getOutputPins().get(0));
      }

      // Every piece is added, whether or not an animated hole is tied to it.
      objs.add(obst);
    }
  }

  @SneakyThrows
  private static void refineMeshes(FDSRenderProps props, Set<IPyroObject> objs, Map<IPyroObject, IPyroObject> splitObjs) {
    try {
      Collection<GridRefinement> refinements = theUtil.filter(objs, GridRefinement.class, APyroObject::isEnabled);

      // With no enabled refinements, objs and splitObjs are left unchanged.
      if (refinements.isEmpty())
        return;

      Set<Grid> meshes = new LinkedIdentityHashSet<>(theUtil.filter(objs, Grid.class, APyroObject::isEnabled));

      RefinementZoneUtil.RefinementResults results = RefinementZoneUtil.refineMeshes(meshes, refinements, err -> {
      });

      // A root whose tree is a single leaf holding the root itself was not split, so it is dropped
      // from meshes. After the loop, meshes holds only grids that are about to be replaced.
      for (Grid root : results.rootGrids()) {
        RefinementZoneUtil.RefinementTree gridTree = results.getTree(root);
        if (gridTree.isLeaf() && gridTree.grid() == root) {
          meshes.remove(root);
        }
      }

      // The snapshot covers every object in objs, so dependents of any grid can be found.
      DepSnapshot snapshot = new DepSnapshot();
      snapshot.takeSnapshot(objs);

      for (Grid grid : meshes) {
        Set<IPyroObject> dependents = new LinkedIdentityHashSet<>();

        // Handles only WEAK links from IPyroObject dependents that have no dependents of their
        // own; every other case trips an assertion and is otherwise skipped.
        snapshot.findAllDependents(IDirectDependent.class, Predicates.alwaysTrue(), grid, (dependency, link) -> {
          if (link == null) {
            assert false;
            return;
          }

          switch (link) {
            case REQUIRED:
              assert false : "FDSRenderer.refineMeshes does not support REQUIRED dependencies on meshes. You will need to add special handling to refineMeshes";
              break;
            case STRONG:
              assert false : "FDSRenderer.refineMeshes does not support STRONG dependencies on meshes. You will need to add special handling to refineMeshes";
              break;
            case WEAK:
              if (dependency instanceof IPyroObject pyroObj) {
                if (snapshot.getDependents(pyroObj).isEmpty()) {
                  dependents.add(pyroObj);

                } else {
                  assert false : "FDSRenderer.refineMeshes does not currently support having a mesh dependent also have a dependent of its own in the data model. Add handling when the need arises.";
                }
              } else {
                assert false : "FDSRenderer.refineMeshes does not dependencies on meshes that do not come from an IPyroObject. You will need to add special handling to refineMeshes";
              }
              break;
            default:
              break;
          }
        });

        // The replacements run as undo tasks inside a phantom session that is opened and closed
        // for each grid.
        try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = Undo.beginPhantomSession()) {
          for (IPyroObject dep : dependents) {
            objs.remove(dep);
            // The original is taken out of objs and a clone goes in its place; the clone's
            // reference to the removed grid is replaced with null.
            IPyroObject newDevc = (IPyroObject) dep.clone();
            ((IDirectDependent) newDevc).taskReplaceDep(undo, grid, null);
            objs.add(newDevc);

            splitObjs.put(newDevc, dep);
          }
        }
      }

      // Each leaf grid is mapped to its direct parent grid; branch nodes that are not leaves get
      // no entry.
      List<RefinementZoneUtil.RefinementTree> parents = results.streamParents().toList();
      for (RefinementZoneUtil.RefinementTree parent : parents) {
        for (RefinementZoneUtil.RefinementTree leaf : parent.branches()) {
          if (leaf.isLeaf()) {
            splitObjs.put(leaf.grid(), parent.grid());
          }
        }
      }

      objs.removeAll(meshes);

      // For a root that was left unsplit, its only leaf is the root itself, so it is added back
      // after the removal above.
      for (Grid grid : results.rootGrids()) {
        List<Grid> splitGrids = results.getTree(grid).streamLeaves().toList();
        objs.addAll(splitGrids);
      }

    } catch (InterruptedException e) {
      assert false;
    }
  }

  /**
   * Writes the ini file. The bounds passed to INIWriter are the union of all grid bounds,
   * including grids nested in the hierarchy. The last three flags are writeGE1, the display-GE1
   * preference and the inverse of the write-views preference.
   */
  protected static void write(File outDir, String filename, boolean writeGE1, Collection<? extends IPyroObject> objs)
      throws IOException {
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(outDir, filename)))) {
      final AABox gridBounds = new AABox();
      for (Grid grid : Hierarchy.flatten(objs, Grid.class)) {
        gridBounds.add(grid.getBounds());
      }
      INIWriter writer = new INIWriter(gridBounds);

      writer.write(out, writeGE1, PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1),
          !PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS), objs);
    }
  }

  /**
   * A failed write is reported on standard output and not rethrown, so the rest of the export
   * carries on.
   */
  protected static void writeViews(File outDir, String filename, ViewList views) {
    try {
      ExportPyroViewsAction.writeViewsFile(new File(outDir, filename), views);

    } catch (IOException e) {
      System.out.println(String.format("Could not write file: %s", filename));
    }
  }

  /**
   * Handles failure the same way as writeViews: the message goes to standard output and no
   * exception is thrown.
   */
  protected static void writeFloors(File outDir, String filename, FloorManager floors) {
    try {
      ExportPyroFloorsAction.writeFloorsFile(new File(outDir, filename), floors);

    } catch (IOException e) {
      System.out.println(String.format("Could not write file: %s", filename));
    }
  }

  /**
   * Collects the distinct diffuse texture images of the surfaces, using the identity map so a
   * shared image is saved only once. Each null placeholder is then replaced with the name the
   * image was saved under.
   */
  protected static Map<IImage, String> copyImages(MaterialDB texDB, File outDir, Collection<? extends IPyroObject> objs) {
    final Map<IImage, String> imgFNMap = new LinkedIdentityHashMap<>();

    for (Surface surf : theUtil.filter(objs, Surface.class)) {
      final Material appearance = surf.getAppearance();
      if (appearance != null) {
        final Texture tex = appearance.getAttributes().getTexture(MatChannel.DIFFUSE);
        if (tex != null) {
          imgFNMap.put(tex.image, null);
        }
      }
    }

    for (Map.Entry<IImage, String> entry : imgFNMap.entrySet()) {
      final IImage img = entry.getKey();
      String savedName = writeImage(outDir, img.getFilename(), img);
      entry.setValue(savedName);
    }

    return imgFNMap;
  }

  /**
   * Uses only the last path component of the image's filename. A new name is saved directly. An
   * existing file that is equal to the image is reused under the same name. Otherwise the image is
   * saved as hash-widthxheight.png, taking the hash from imgName; a 640x480 image, for example,
   * gives a name ending in "-640x480.png".
   */
  protected static String writeImage(File outDir, String imgName, IImage img) {
    File imageFile = new File(img.getFilename());
    String imageName = imageFile.getName();
    File outputImageFile = new File(outDir, imageName);

    int saveOptions = 1;

    if (!outputImageFile.exists()) {
      System.out.printf("Saving image %s...", imageName);
      img.save(outputImageFile.getAbsolutePath(), saveOptions);
      System.out.println("Done");

    } else if (getWriteAlternateImage(img, outputImageFile)) {
      String imageNameAlt = String.format("%d-%dx%d.png", imgName.hashCode(), img.getWidth(), img.getHeight());

      outputImageFile = new File(outDir, imageNameAlt);

      System.out.printf("A file called \"%s\" already exists! Using alternate name \"%s\"%n", imageName, imageNameAlt);

      img.save(outputImageFile.getPath(), saveOptions);

      imageName = imageNameAlt;
    }

    return imageName;
  }

  /**
   * Returns whether or not it is "alright" to write the image out to an alternate
   * name. It isn't alright if the existing file can be loaded and is equal to img.
   * 
   * @param img the image we wish to write
   * @param outputImageFile where we wish to write to and a file exists now
   * @return true iff the existing image cannot be loaded or it differs from
   *         the provided image.
   */
  private static boolean getWriteAlternateImage(IImage img, File outputImageFile) {
    // Loads the existing file and compares it with img.makeHashable() through equals; if the file
    // cannot be loaded, it answers true, so the image is written under the alternate name.
    final String outPath = outputImageFile.getPath();
    final IStreamSrc src = FileSystem.INSTANCE.getStreamSrc(outPath, 3);
    try {
      final Image existing = Image.load(outPath, src);

      if (!img.makeHashable().equals(existing)) {
        // we really need to write out the file
        return true;

      } else {
        System.out.printf("Image \"%s\" already exists and is equal. Write skipped.%n", outputImageFile.getName());
        return false;
      }

    } catch (IOException e) {
      e.printStackTrace();
      return true;
    }
  }

  /**
   * Auto-generates a CHID from a base file name and a scenario name.
   * 
   * Both names will be ignored if null or empty, defaulting to "fdschid". If the
   * result contains non-ASCII characters, it is replaced by its hash code. The
   * result is cut to at most 50 characters.
   * 
   * @param baseName
   * @param scenarioName
   * @return a CHID/title for FDS and any other util that may require it.
   */
  public static String getChidUsAscii(String baseName, String scenarioName) {
    // For example, base "My Case.fds" with scenario "Fire 1" gives "My_Case-Fire_1". A non-ASCII
    // result becomes the unsigned decimal form of its hash code, and the result is then cut to 50
    // characters. getChidUtf8 never returns an empty string, so the assertion holds.
    String chid = getChidUtf8(baseName, scenarioName);

    final CharsetEncoder enc = StandardCharsets.US_ASCII.newEncoder();
    // an ascii check
    if (!enc.canEncode(chid)) {
      chid = Integer.toUnsignedString(chid.hashCode());
    }

    final int maxLen = 50;
    if (chid.length() > maxLen) {
      chid = chid.substring(0, maxLen);
    }

    assert isValidChid(chid);
    return chid;
  }

  /**
   * Strips the extension and trims the base name, falling back to "fdschid" when the name is null
   * or blank. A non-blank scenario name is trimmed and appended after '-', and every dot or space
   * becomes '_'. So "a.b.fds" with a null scenario gives "a_b". Length and character set are not
   * limited here.
   */
  public static String getChidUtf8(String baseName, String scenarioName) {
    // a default name
    String chid = "fdschid";

    if (baseName != null) {
      String fnChid = FilenameUtils.removeExtension(baseName);
      fnChid = fnChid.trim();

      if (!fnChid.isEmpty()) {
        chid = fnChid;
      }
    }

    if (scenarioName != null && !scenarioName.trim().isEmpty()) {
      chid = chid + "-" + scenarioName.trim();
    }

    // replace spaces and dots in the CHID
    chid = chid.replaceAll("[. ]", "_");
    return chid;
  }

  /**
   * Returns null when there are fewer than two scenarios, so the CHID carries no scenario suffix;
   * otherwise it returns the active scenario's name.
   */
  public static String getDefaultScenarioNameForChid(ScenarioList scenarios) {
    if (scenarios.flatten().size() < 2) {
      return null;
    } else {
      return scenarios.getActive().getName();
    }
  }

  /**
   * Applies the same limits that getChidUsAscii enforces: not null, not empty, only US-ASCII
   * characters and at most 50 characters.
   */
  public static boolean isValidChid(String chid) {
    final int maxLen = 50;
    return !Objects.isNull(chid) && !chid.isEmpty() && StandardCharsets.US_ASCII.newEncoder().canEncode(chid)
        && chid.length() <= maxLen;
  }

  /**
   * Null passes through unchanged; otherwise the title is trimmed and then truncated, so "
   * Warehouse fire  " with a limit of 8 gives "Warehous".
   */
  public static String getProperTitle(String requestedTitle, int maxTitleLength) {
    if (requestedTitle == null) {
      return null;
    } else {
      String newTitle = requestedTitle.trim();
      if (newTitle.length() > maxTitleLength) {
        newTitle = newTitle.substring(0, maxTitleLength);
      }
      return newTitle;
    }
  }
}
