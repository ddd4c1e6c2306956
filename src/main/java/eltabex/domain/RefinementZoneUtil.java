package eltabex.domain;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Point3i;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxi;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.RTreei;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

public class RefinementZoneUtil {

	/** Minimum allowed cell count in mesh dimension */
	private static final int FDS_MESH_MIN_DIMENSION = 3;

	/** Axis aligned positions of a grid. Length is +1 the cell count of the grid. */
	private record SnapPositions(UnitDouble[] x, UnitDouble[] y, UnitDouble[] z) {}

	/** Represents a refinement zone aligned to a global axis. */
	private record SnappedRefinement(GridRefinement original, AABoxi snappedBounds, SnappedRefinementFace[] faces) {}

	/** Represents a face of an axis aligned refinement zone. */
	private record SnappedRefinementFace(Geometry.Axis axis, int coord, int area, AABoxi box) {}

	/** Represents a possible mesh that can be formed from the provided set of {@link SnappedRefinement}s. */
	private record SnappedGrid(AABoxi box) {}

	public static record RefinementTree(IGridObj grid, List<RefinementTree> branches) {

		public RefinementTree(IGridObj grid) {this(grid, new ArrayList<>());}

		public boolean isLeaf() {return branches.isEmpty();}

		/**
		 * A leaf whose object is not a Grid, such as a zone node with no branches, contributes
		 * nothing.
		 */
		public Stream<Grid> streamLeaves() {
			if(isLeaf()) return grid instanceof Grid finalGrid ? Stream.of(finalGrid) : Stream.empty();
			return branches.stream().flatMap(RefinementTree::streamLeaves);
		}

		/**
		 * Children come before their parent, in post-order.
		 */
		public Stream<RefinementTree> streamParents() {
			if(isLeaf()) return Stream.empty();
			else return Stream.concat(branches.stream().flatMap(RefinementTree::streamParents),
					Stream.of(this));
		}

		/**
		 * Returns the leaf grid count and the total cell count. An empty tree gives (0, 0).
		 */
		public Pair<Integer, Long> getGridAndCellCount() {
			return streamLeaves().map(g -> new Pair<>(1, g.getNumCells()))
					.reduce(
							new Pair<>(0, 0L),
							(a, b) -> new Pair<>(a.v1 + b.v1, a.v2 + b.v2)
					);
		}
	}

	/**
	 * Represents the results of applying refinements to the root grids of a PyroMod.
	 *
	 * @param rootGrids The root grids being analyzed
	 * @param results The refinement results for each grid in {@code rootGrids}
	 * @param errors Any invalid grids or refinements encountered during analysis
	 */
	public static record RefinementResults(Collection<Grid> rootGrids, Collection<GridRefinement> rootRefinements, Map<IGridObj, RefinementTree> results, Set<IGridObj> errors) {

		/**
		 * A grid without an entry is treated as an unrefined leaf of itself.
		 */
		public RefinementTree getTree(IGridObj root) {return results.getOrDefault(root, new RefinementTree(root));}

		/** Gets a stream of all {@link Grid} leaves. */
		public Stream<Grid> streamLeaves() {return rootGrids.stream().flatMap(root -> results.getOrDefault(root, new RefinementTree(root)).streamLeaves());}

		/** Gets a stream of all {@link GridRefinement} tree nodes. */
		public Stream<RefinementTree> streamParents() {return rootGrids.stream().flatMap(root -> results.getOrDefault(root, new RefinementTree(root)).streamParents());}

		public Pair<Integer, Long> getGridAndCellCount() {
			return streamLeaves().map(g -> new Pair<>(1, g.getNumCells()))
					.reduce(
							new Pair<>(0, 0L),
							(a, b) -> new Pair<>(a.v1 + b.v1, a.v2 + b.v2)
					);
		}
	}

	public static RefinementResults refineMeshesNoInterrupt(PyroMod mod, Consumer<SimError> addWarning) {return refineMeshesNoInterrupt(mod.getGridManager().flatten(IGridObj.class), addWarning);}

	public static RefinementResults refineMeshesNoInterrupt(Collection<? extends IGridObj> gridObjs, Consumer<SimError> addWarning) {
		try {
			List<Grid> grids = new ArrayList<>(theUtil.filter(gridObjs, Grid.class, APyroObject::isEnabled));
			List<GridRefinement> refinements = new ArrayList<>(theUtil.filter(gridObjs, GridRefinement.class, APyroObject::isEnabled));
			return refineMeshes(grids, refinements, addWarning);
		}
		catch(InterruptedException e) {
			// Every caller of this overload can receive InterruptedException from the interrupt
			// checks. When that happens, an empty result is returned.
			assert false; // shouldn't happen
			return new RefinementResults(Collections.emptyList(), Collections.emptyList(), Collections.emptyMap(), Collections.emptySet());
		}
	}

	/**
	 * Applies grid refinements to a collection of grids.
	 *
	 * @param grids Root grids to apply refinements to.
	 * @param refinements Refinements to be applied to root grids.
	 * @param addWarning Function used to report errors encountered during refinement.
	 * @return The results of applying refinements to each root grid.
	 * @throws InterruptedException
	 */
	public static RefinementResults refineMeshes(Collection<Grid> grids, Collection<GridRefinement> refinements, Consumer<SimError> addWarning)
			throws InterruptedException {

		// refinements are only valid if they do not intersect or border on multiple meshes
		Set<IGridObj> errors = new IdentityHashSet<>();
		RTree<GridRefinement> refinementTree = new RTree<>();
		for(GridRefinement refinement: refinements) {
			theUtil.throwIfInterrupted();
			refinementTree.insert(refinement.getBounds(), refinement);
		}

		RTree<Grid> gridTree = new RTree<>();
		for(Grid grid: grids) {
			theUtil.throwIfInterrupted();
			gridTree.insert(grid.getBounds(), grid);
		}

		// TODO: This is problematic when the tree contains the borders of the meshes.
		// The goal is to find if a given refinement won't be entirely covered by a single mesh,
		// but this test will produce 2+ results if the refinement is touching a boundary, when
		// it's technically still possible to include.
		Set<GridRefinement> invalidRefinements = new LinkedIdentityHashSet<>();
		// This tests the raw bounds against the meshes. A zone that only touches a second mesh
		// boundary also reports two overlaps and is rejected.
		for(GridRefinement refinement: refinements) {
			Set<IPyroObject> overlaps = new LinkedIdentityHashSet<>();
			gridTree.find(refinement.getBounds(), (g, c) -> overlaps.add(g));
			if(overlaps.size() > 1) {
				overlaps.add(refinement);
				addWarning.accept(new SimError(SimError.Level.MODERATE,
						String.format(Intl.intl("Refinement Zone %1$s intersects or borders on multiple meshes."), refinement.getName()),
						String.format(Intl.intl("Skipped applying Refinement Zone %1$s and any embedded Refinement Zones."), refinement.getName()),
						overlaps));
				errors.add(refinement);
				invalidRefinements.add(refinement);
			}
		}

		Map<IGridObj, RefinementTree> results = new LinkedIdentityHashMap<>();
		for(Grid grid: grids) {
			theUtil.throwIfInterrupted();
			List<GridRefinement> intersectingRefinements = new ArrayList<>();
			// Only grids hit by some zone are snapped and refined. All others map to a single-leaf
			// tree.
			refinementTree.find(grid.getBounds(), (ref, overlap) -> intersectingRefinements.add(ref));
			if(!intersectingRefinements.isEmpty()) {
				// Snapping uses line positions that are shared with touching meshes. As a result,
				// zone bounds snap only to lines that also exist in neighbouring meshes, keeping
				// cell faces aligned across mesh borders.
				SnapPositions alignedPositions = mergeBorderingMeshes(grid, gridTree);
				Map<IGridObj, RefinementTree> meshResults = refineMesh(grid, alignedPositions,
						new AABoxi(new Point3i(0, 0, 0), new Point3i(
								alignedPositions.x.length - 1, alignedPositions.y.length - 1, alignedPositions.z.length - 1)),
						intersectingRefinements, invalidRefinements, gridTree, true, (w, s, o) -> {
							Set<IPyroObject> affectedObjs = new LinkedIdentityHashSet<>(o);
							affectedObjs.add(grid);
							addWarning.accept(new SimError(SimError.Level.MODERATE, w, s, affectedObjs));
							for(IPyroObject obj: affectedObjs)
								if(obj instanceof IGridObj gridObj) errors.add(gridObj);
						});
				// The result holds the root grid and every zone handled under it, keyed by the
				// original object.
				results.putAll(meshResults);
			}
			else results.put(grid, new RefinementTree(grid));
		}
		return new RefinementResults(new LinkedIdentityHashSet<>(grids), new LinkedIdentityHashSet<>(refinements), results, errors);
	}

	/**
	 * Refine a mesh based upon its intersecting refinements. If there are multiple disjoint regions,
	 * these are split into multiple grids. Refinements contained within other refinements are embedded
	 * within those parents.
	 *
	 * @param targetGrid Grid to be refined.
	 * @param parentPositions The aligned x, y, and z line positions of the parent grid.
	 * @param parentPositionRange A range of 0 to the max x, y, and z cell indices for the parent grid.
	 * @param refinements Input refinements which are possibly embedded within one another.
	 * Must all intersect {@code targetGrid}.
	 * @param prevInvalidRefinements Any refinements already known to be invalid.
	 * @param rootLevel True if {@code targetGrid} is a root grid, false if it's a refinement.
	 * @param addWarning Callback to report invalid refinements and grids
	 *
	 * @return A map mapping the original root grid and refinements to the refined results.
	 * @throws InterruptedException
	 */
	private static Map<IGridObj, RefinementTree> refineMesh(
			Grid targetGrid,
			SnapPositions parentPositions,
			AABoxi parentPositionRange,
			Collection<GridRefinement> refinements,
			Set<GridRefinement> prevInvalidRefinements,
			RTree<Grid> borderingGrids,
			boolean rootLevel,
			TriConsumer<String, String, Collection<IPyroObject>> addWarning) throws InterruptedException {

		// Maps global positions to grid positioning space
		SnapPositions targetPositions = new SnapPositions(
				targetGrid.getXLinePositions(), targetGrid.getYLinePositions(), targetGrid.getZLinePositions());

		// Validate all refinements; invalid refinements (and their children) are skipped.
		RTreei<SnappedRefinement> snappedRefinements = new RTreei<>();
		Set<SnappedRefinement> invalidRefinements = new LinkedIdentityHashSet<>();
		for(GridRefinement refinement: refinements) {
			theUtil.throwIfInterrupted();
			// snap refinement's bounds & create face splits for root calculation (two facing sides have the same area, pick either)
			Point3i snappedMin = snapGridPosition(parentPositions, refinement.getMinPoint());
			Point3i snappedMax = snapGridPosition(parentPositions, refinement.getMaxPoint());
			AABoxi snappedBounds = new AABoxi(snappedMin, snappedMax);
			// For each axis, the two opposite faces have equal areas. Face boxes have zero
			// thickness on their own axis.
			SnappedRefinementFace[] refinementFaces = new SnappedRefinementFace[6];
			refinementFaces[0] = new SnappedRefinementFace(Geometry.Axis.X, snappedBounds.getMinX(),
					snappedBounds.getDepth()*snappedBounds.getHeight(), new AABoxi(
							snappedBounds.getMinX(), snappedBounds.getMinY(), snappedBounds.getMinZ(),
							snappedBounds.getMinX(), snappedBounds.getMaxY(), snappedBounds.getMaxZ()));
			refinementFaces[1] = new SnappedRefinementFace(Geometry.Axis.X, snappedBounds.getMaxX(),
					snappedBounds.getDepth()*snappedBounds.getHeight(), new AABoxi(
							snappedBounds.getMaxX(), snappedBounds.getMinY(), snappedBounds.getMinZ(),
							snappedBounds.getMaxX(), snappedBounds.getMaxY(), snappedBounds.getMaxZ()));
			refinementFaces[2] = new SnappedRefinementFace(Geometry.Axis.Y, snappedBounds.getMinY(),
					snappedBounds.getWidth()*snappedBounds.getHeight(), new AABoxi(
							snappedBounds.getMinX(), snappedBounds.getMinY(), snappedBounds.getMinZ(),
							snappedBounds.getMaxX(), snappedBounds.getMinY(), snappedBounds.getMaxZ()));
			refinementFaces[3] = new SnappedRefinementFace(Geometry.Axis.Y, snappedBounds.getMaxY(),
					snappedBounds.getWidth()*snappedBounds.getHeight(), new AABoxi(
							snappedBounds.getMinX(), snappedBounds.getMaxY(), snappedBounds.getMinZ(),
							snappedBounds.getMaxX(), snappedBounds.getMaxY(), snappedBounds.getMaxZ()));
			refinementFaces[4] = new SnappedRefinementFace(Geometry.Axis.Z, snappedBounds.getMinZ(),
					snappedBounds.getWidth()*snappedBounds.getDepth(), new AABoxi(
							snappedBounds.getMinX(), snappedBounds.getMinY(), snappedBounds.getMinZ(),
							snappedBounds.getMaxX(), snappedBounds.getMaxY(), snappedBounds.getMinZ()));
			refinementFaces[5] = new SnappedRefinementFace(Geometry.Axis.Z, snappedBounds.getMaxZ(),
					snappedBounds.getWidth()*snappedBounds.getDepth(), new AABoxi(
							snappedBounds.getMinX(), snappedBounds.getMinY(), snappedBounds.getMaxZ(),
							snappedBounds.getMaxX(), snappedBounds.getMaxY(), snappedBounds.getMaxZ()));
			SnappedRefinement snappedRefinement = new SnappedRefinement(refinement, snappedBounds, refinementFaces);
			snappedRefinements.insert(snappedBounds, snappedRefinement);

			// check grid-mesh dimensions are at least 3
			// Recomputing snaps is still inexpensive, but comparing alignment is still useful for checks
			int minDim = Math.ceilDiv(FDS_MESH_MIN_DIMENSION, refinement.getRefinementAmount().getCellMultiplier());
			Point3i targetSnappedMin = retargetSnapPosition(parentPositions, targetPositions, snappedMin);
			Point3i targetSnappedMax = retargetSnapPosition(parentPositions, targetPositions, snappedMax);
			AABoxi targetSnappedBounds = new AABoxi(targetSnappedMin, targetSnappedMax);
			// These are the cell counts between the snapped zone and each of the six target
			// borders: min side first, then max side. Line arrays hold one more entry than cells,
			// hence length-1.
			int[] targetEdgeDists = new int[]{
				targetSnappedMin.x,
				targetSnappedMin.y,
				targetSnappedMin.z,
				targetPositions.x.length-1-targetSnappedMax.x,
				targetPositions.y.length-1-targetSnappedMax.y,
				targetPositions.z.length-1-targetSnappedMax.z
			};
			// A refinement rejected at the root level for spanning several meshes keeps that
			// status here without a new warning, so its children are dropped as well.
			if(prevInvalidRefinements.contains(snappedRefinement.original)) invalidRefinements.add(snappedRefinement);
			// invalid if: not meshable, too close to (other) mesh
			// (can't be too close to refinement direct parent/child as border alignment ensures at least 3)
			else if(targetSnappedBounds.getWidth() < minDim
					|| targetSnappedBounds.getHeight() < minDim
					|| targetSnappedBounds.getDepth() < minDim) {
				addWarning.accept(String.format(Intl.intl("Refinement Zone %1$s must enclose at least %2$d cell(s) in each dimension in Mesh %3$s."),
						refinement.getName(), minDim, targetGrid.getName()),
						String.format(Intl.intl("Skipped applying Refinement Zone %1$s and any embedded Refinement Zones to Mesh %2$s."),
								refinement.getName(), targetGrid.getName()),
						List.of(refinement));
				invalidRefinements.add(snappedRefinement);
			}
			else if(rootLevel&&!Arrays.stream(targetEdgeDists)
					.allMatch(d -> d == 0||d >= FDS_MESH_MIN_DIMENSION)) {
				addWarning.accept(String.format(Intl.intl("There must be either 0 or at least %1$d mesh cell(s) between Refinement Zone %2$s and the border of Mesh %3$s."),
						FDS_MESH_MIN_DIMENSION, refinement.getName(), targetGrid.getName()),
						String.format(Intl.intl("Skipped applying Refinement Zone %1$s and any embedded Refinement Zones to Mesh %2$s."),
								refinement.getName(), targetGrid.getName()),
						List.of(refinement));
				invalidRefinements.add(snappedRefinement);
			}
			else if(!rootLevel&&!Arrays.stream(targetEdgeDists)
					.allMatch(d -> d == 0||d >= FDS_MESH_MIN_DIMENSION)) {
				addWarning.accept(String.format(Intl.intl("There must be either 0 or at least %1$d mesh cell(s) between Refinement Zone %2$s and the border of it's surrounding Refinement Zone."),
						FDS_MESH_MIN_DIMENSION, refinement.getName()),
						String.format(Intl.intl("Skipped applying Refinement Zone %1$s and any embedded Refinement Zones."),
								refinement.getName()),
						List.of(refinement));
				invalidRefinements.add(snappedRefinement);
			}
			else if(bordersOtherMesh(targetSnappedBounds, targetPositions, targetGrid, borderingGrids)) {
				addWarning.accept(String.format(Intl.intl("There must be at least %1$d mesh cell(s) between Refinement Zone %2$s in Mesh %3$s and any other meshes."),
						FDS_MESH_MIN_DIMENSION, refinement.getName(), targetGrid.getName()),
						String.format(Intl.intl("Skipped applying Refinement Zone %1$s and any embedded Refinement Zones to Mesh %2$s."),
								refinement.getName(), targetGrid.getName()),
						List.of(refinement));
				invalidRefinements.add(snappedRefinement);
			}
		}

		// Define refinement hierarchy; identify and remove overlapping and invalid refinements.
		// This can be considered directed acyclic graphs skipping over parts of an allowed refinement
		// if the whole refinement is not allowed.
		Map<SnappedRefinement, Set<SnappedRefinement>> refinementParents = new LinkedIdentityHashMap<>();
		Map<SnappedRefinement, Set<SnappedRefinement>> refinementChildren = new LinkedIdentityHashMap<>();
		// Each zone is checked against every zone within 3 cells of its snapped bounds. Pairs are
		// seen from both sides, so the parent/child link is recorded only from the containing
		// side.
		snappedRefinements.getAll((r1, ignored) -> {
			AABoxi expandedBounds = new AABoxi(r1.snappedBounds);
			expandedBounds.expandEq(FDS_MESH_MIN_DIMENSION); // check for too close refinements
			snappedRefinements.find(expandedBounds, (r2, c) -> {
				// 1. Check invalid
				if(r1 == r2||invalidRefinements.containsAll(List.of(r1, r2))) return;
				// from now on, at least one of r1 and r2 is valid
				// 2. Check discard
				// 2a. Check conflict
				else if(r1.snappedBounds.equals(r2.snappedBounds)) {
					addWarning.accept(String.format(Intl.intl("Refinement Zone %1$s has identical bounds to Refinement Zone %2$s."),
							r1.original.getName(), r2.original.getName()),
							String.format(Intl.intl("Skipped applying Refinement Zones %1$s and %2$s and any embedded Refinement Zones ."),
									r1.original.getName(), r2.original.getName()),
							List.of(r1.original, r2.original));
					invalidRefinements.add(r1);
					invalidRefinements.add(r2);
				}
				// 2b. Check illegal intersect
				else if(r1.snappedBounds.intersectsInner(r2.snappedBounds)) {
					if(r1.snappedBounds.test(r2.snappedBounds) != Containment.INSIDE
							&&r2.snappedBounds.test(r1.snappedBounds) != Containment.INSIDE) {
						addWarning.accept(String.format(Intl.intl("Refinement Zone %1$s intersects Refinement Zone %2$s, but neither fully contains the other."),
								r1.original.getName(), r2.original.getName()),
								String.format(Intl.intl("Skipped applying Refinement Zones %1$s and %2$s and any embedded Refinement Zones."),
										r1.original.getName(), r2.original.getName()),
								List.of(r1.original, r2.original));
						invalidRefinements.add(r1);
						invalidRefinements.add(r2);
					}
					else if(r1.snappedBounds.test(r2.snappedBounds) == Containment.INSIDE) {
						// 3. Add parent/child relations
						addMultiMap(refinementParents, r2, r1, LinkedIdentityHashSet::new);
						addMultiMap(refinementChildren, r1, r2, LinkedIdentityHashSet::new);
					}
				}
				else if(!r1.snappedBounds.intersects(r2.snappedBounds)) {
					AABoxi targetSnappedA = new AABoxi(
							retargetSnapPosition(parentPositions, targetPositions, r1.snappedBounds.getMin()),
							retargetSnapPosition(parentPositions, targetPositions, r1.snappedBounds.getMax()));
					targetSnappedA.expandEq(FDS_MESH_MIN_DIMENSION-1);
					AABoxi targetSnappedB = new AABoxi(
							retargetSnapPosition(parentPositions, targetPositions, r2.snappedBounds.getMin()),
							retargetSnapPosition(parentPositions, targetPositions, r2.snappedBounds.getMax()));
					if(targetSnappedA.intersects(targetSnappedB)) {
						addWarning.accept(String.format(Intl.intl("Refinement Zone %1$s must be either embedded in or at least %3$s cells from Refinement Zone %2$s."),
								r1.original.getName(), r2.original.getName(), FDS_MESH_MIN_DIMENSION),
								String.format(Intl.intl("Skipped applying Refinement Zones %1$s and %2$s and any embedded Refinement Zones."),
										r1.original.getName(), r2.original.getName()),
								List.of(r1.original, r2.original));
						invalidRefinements.add(r1);
						invalidRefinements.add(r2);
					}
				}
			});
		});

		// Add any invalid children explicitly (optimize search)
		Set<SnappedRefinement> invalidChildren = new LinkedIdentityHashSet<>();
		// Only direct children are added here. Deeper descendants are dropped by the nested
		// refineMesh, which never sees a child of a removed zone.
		for(SnappedRefinement invalid: invalidRefinements) {
			Set<SnappedRefinement> children = refinementChildren.get(invalid);
			if(children != null) {
				invalidChildren.addAll(children);
				for(SnappedRefinement child: children)
					addWarning.accept(String.format(Intl.intl("Refinement Zone %1$s is embedded in invalid Refinement Zone %2$s."),
							child.original.getName(), invalid.original.getName()),
							String.format(Intl.intl("Skipped applying Refinement Zone %1$s and any embedded Refinement Zones."),
									child.original.getName()),
							List.of(child.original));
			}
		}
		invalidRefinements.addAll(invalidChildren);

		// Remove all invalid from all collections
		for(SnappedRefinement invalid: invalidRefinements) {
			snappedRefinements.remove(invalid);
			refinementChildren.remove(invalid);
			refinementParents.remove(invalid);
			for(Map.Entry<SnappedRefinement, Set<SnappedRefinement>> entry: refinementParents.entrySet())
				entry.getValue().remove(invalid);
			for(Map.Entry<SnappedRefinement, Set<SnappedRefinement>> entry: refinementChildren.entrySet())
				entry.getValue().remove(invalid);
		}

		// finally, keep only top level refinements (no more discards/fails afterward)
		for(Map.Entry<SnappedRefinement, Set<SnappedRefinement>> entry: refinementParents.entrySet())
			if(!entry.getValue().isEmpty()) snappedRefinements.remove(entry.getKey());

		// With no valid zones, the grid is returned as a single leaf and no splits or clones are
		// made.
		if(snappedRefinements.isEmpty()) return Map.of(targetGrid, new RefinementTree(targetGrid));

		// Compute splits
		List<SnappedGrid> finalSplits = new ArrayList<>();
		SnappedGrid rootSplit = new SnappedGrid(parentPositionRange);
		assert rootSplit.box.volume() != 0; // non-zero root
		// This is a work list of boxes. Each box is cut on the largest-area zone face that passes
		// through its interior, and the two halves are queued again. A box with no cutting face is
		// final. Cuts run only along zone faces, so every final box lies either wholly inside one
		// zone or wholly outside all of them.
		Deque<SnappedGrid> overlappingSplits = new ArrayDeque<>(List.of(rootSplit));
		while(!overlappingSplits.isEmpty()) {
			theUtil.throwIfInterrupted();
			SnappedGrid splitGrid = overlappingSplits.pop();
			SnappedRefinementFace[] bestSplit = new SnappedRefinementFace[] {null};
			snappedRefinements.find(splitGrid.box, (overlapping, c) -> {
				for(SnappedRefinementFace face: overlapping.faces)
					if(splitGrid.box.intersectsInner(face.box)&&(bestSplit[0] == null||face.area > bestSplit[0].area)) bestSplit[0] = face;
			});
			if(bestSplit[0] == null) finalSplits.add(splitGrid);
			else overlappingSplits.addAll(splitMesh(splitGrid, bestSplit[0]));
		}

		// Remove splits contained exactly by refinements
		List<SnappedGrid> toRemove = new ArrayList<>();
		for(SnappedGrid candidate: finalSplits) {
			theUtil.throwIfInterrupted();
			snappedRefinements.getAll((r, c) -> {
				if(r.snappedBounds.test(candidate.box) == Containment.INSIDE) toRemove.add(candidate);
			});
		}
		finalSplits.removeAll(toRemove);

		// Decide which splits get refined (expensive, done after cheap)
		Map<IGridObj, RefinementTree> results = new LinkedIdentityHashMap<>();
		RefinementTree gridSplits = new RefinementTree(targetGrid);
		results.put(targetGrid, gridSplits);
		for(int i = 0; i < finalSplits.size(); i++) {
			theUtil.throwIfInterrupted();
			SnappedGrid split = finalSplits.get(i);
			// If no cut ever happened, the root box survives as it is, and the original grid is
			// used instead of a clone.
			if(split == rootSplit) gridSplits.branches.add(new RefinementTree(targetGrid));
			else { // create new non-refined grid
				Point3i minTarget = retargetSnapPosition(parentPositions, targetPositions, split.box.getMin());
				Point3i maxTarget = retargetSnapPosition(parentPositions, targetPositions, split.box.getMax());
				UnitPoint3D min = unsnapGridPosition(targetPositions, minTarget);
				UnitPoint3D max = unsnapGridPosition(targetPositions, maxTarget);
				Grid splitGrid = (Grid)targetGrid.clone();
				// Split names are the grid name plus the 1-based split index, padded to two
				// digits, for example "Mesh-03".
				splitGrid.setName(String.format("%s-%02d", targetGrid.getName(), i+1));
				splitGrid.setGeom(new Grid.GridGeom(min, max,
						getRefinedCellWidths(targetPositions.x, minTarget.getX(), maxTarget.getX(), 1),
						getRefinedCellWidths(targetPositions.y, minTarget.getY(), maxTarget.getY(), 1),
						getRefinedCellWidths(targetPositions.z, minTarget.getZ(), maxTarget.getZ(), 1)
						));
				gridSplits.branches.add(new RefinementTree(splitGrid));
				assert !splitGrid.getVolume()
						.epsilonEquals(new UnitDouble(0.0, Geometry.LU.pow(3)), 1e-06);
			}
		}

		CollResult<SnappedRefinement, SnappedRefinement> validRefinements = new CollResult<>(SnappedRefinement.class);
		snappedRefinements.getAll(validRefinements);
		for(SnappedRefinement refinement: validRefinements.coll) {
			theUtil.throwIfInterrupted();
			AABoxi snappedBounds = refinement.snappedBounds;
			int cellMult = refinement.original.getRefinementAmount().getCellMultiplier();
			Point3i minTarget = retargetSnapPosition(parentPositions, targetPositions, snappedBounds.getMin());
			Point3i maxTarget = retargetSnapPosition(parentPositions, targetPositions, snappedBounds.getMax());
			UnitPoint3D min = unsnapGridPosition(targetPositions, minTarget);
			UnitPoint3D max = unsnapGridPosition(targetPositions, maxTarget);
			Grid refinedGrid = new Grid(refinement.original.getName(), min, max,
					getRefinedCellWidths(targetPositions.x, minTarget.getX(), maxTarget.getX(), cellMult),
					getRefinedCellWidths(targetPositions.y, minTarget.getY(), maxTarget.getY(), cellMult),
					getRefinedCellWidths(targetPositions.z, minTarget.getZ(), maxTarget.getZ(), cellMult));
			assert !refinedGrid.getVolume()
					.epsilonEquals(new UnitDouble(0.0, Geometry.LU.pow(3)), 1e-06);
			Color color = refinement.original.getColor();
			if(color == null) color = GridRefinement.DEF_COLOR;
			refinedGrid.setColor(new Color(color.getRGB()));
			refinedGrid.setFYI(refinement.original.getFYI());
			refinedGrid.setTags(refinement.original.getTags());
			// The zone's custom props are put second, so a key set on both the grid and the zone
			// takes the zone's value.
			Map<String, String> mergedProps = new LinkedHashMap<>();
			mergedProps.putAll(targetGrid.getCustomFDSProps().getProps());
			mergedProps.putAll(refinement.original.getCustomFDSProps().getProps());
			refinedGrid.setCustomFDSProps(CustomFDSProps.get(mergedProps));
			// add any children refinements
			Set<SnappedRefinement> childRefinements = refinementChildren.get(refinement);
			if(childRefinements != null&&!childRefinements.isEmpty()) {
				List<GridRefinement> unsnappedChildren = childRefinements.stream()
						.map(r -> r.original)
						.toList();
				// The child recursion uses the refined grid's own lines as the parent positions.
				// It passes an empty invalid set and null bordering grids, so checks against other
				// meshes are skipped and only parent border gaps are enforced.
				Map<IGridObj, RefinementTree> embeddedRefinements = refineMesh(refinedGrid,
						targetPositions, new AABoxi(minTarget, maxTarget),
						unsnappedChildren, Collections.emptySet(), null, false, addWarning);
				for(Map.Entry<IGridObj, RefinementTree> entry: embeddedRefinements.entrySet())
					if(entry.getKey() == refinedGrid) {
						// If the children caused no splits, the zone maps to its refined grid
						// directly. Otherwise the zone becomes a node holding the child splits.
						if(entry.getValue().isLeaf()) results.put(refinement.original, new RefinementTree(refinedGrid));
						else results.put(refinement.original, new RefinementTree(refinement.original, entry.getValue().branches));
					}
					else results.put(entry.getKey(), entry.getValue());
			}
			else results.put(refinement.original, new RefinementTree(refinement.original,
					List.of(new RefinementTree(refinedGrid))));
			gridSplits.branches.add(results.getOrDefault(refinement.original, new RefinementTree(refinement.original)));
		}

		return results;
	}

	private static UnitDouble[] getRefinedCellWidths(UnitDouble[] positions, int minPos, int maxPos, int cellMult) {
		assert minPos >= 0;
		assert maxPos < positions.length;
		int cellDim = maxPos-minPos;
		// Each parent cell becomes cellMult equal cells. For a 0.3 wide cell and a multiplier of
		// 3, three 0.1 widths are produced, so the array length is cellDim*cellMult.
		UnitDouble[] widths = new UnitDouble[cellDim*cellMult];
		for(int i = 0; i < cellDim; i++) {
			UnitDouble start = positions[minPos+i];
			UnitDouble end = positions[minPos+i+1];
			UnitDouble width = end.sub(start);
			UnitDouble refinedWidth = new UnitDouble(width.getRawValue()/cellMult, width.getUnit());
			Arrays.fill(widths, i*cellMult, i*cellMult+cellMult, refinedWidth);
		}
		return widths;
	}

	/** Split a mesh on its best separating plane. */
	private static List<SnappedGrid> splitMesh(SnappedGrid grid, SnappedRefinementFace face) {
		// Both halves include the cut coordinate, so they share the face plane and do not overlap
		// in volume.
		List<SnappedGrid> splits = new ArrayList<>();
		switch(face.axis) {
		case X -> {
			splits.add(new SnappedGrid(new AABoxi(
					grid.box.getMinX(), grid.box.getMinY(), grid.box.getMinZ(),
					face.coord, grid.box.getMaxY(), grid.box.getMaxZ())));
			splits.add(new SnappedGrid(new AABoxi(
					face.coord, grid.box.getMinY(), grid.box.getMinZ(),
					grid.box.getMaxX(), grid.box.getMaxY(), grid.box.getMaxZ())));
		}
		case Y -> {
			splits.add(new SnappedGrid(new AABoxi(
					grid.box.getMinX(), grid.box.getMinY(), grid.box.getMinZ(),
					grid.box.getMaxX(), face.coord, grid.box.getMaxZ())));
			splits.add(new SnappedGrid(new AABoxi(
					grid.box.getMinX(), face.coord, grid.box.getMinZ(),
					grid.box.getMaxX(), grid.box.getMaxY(), grid.box.getMaxZ())));
		}
		case Z -> {
			splits.add(new SnappedGrid(new AABoxi(
					grid.box.getMinX(), grid.box.getMinY(), grid.box.getMinZ(),
					grid.box.getMaxX(), grid.box.getMaxY(), face.coord)));
			splits.add(new SnappedGrid(new AABoxi(
					grid.box.getMinX(), grid.box.getMinY(), face.coord,
					grid.box.getMaxX(), grid.box.getMaxY(), grid.box.getMaxZ())));
		}
		default -> {}
		}
		return splits;
	}

	private static boolean bordersOtherMesh(AABoxi refinementBounds, SnapPositions positions, Grid targetGrid, RTree<Grid> borderingGrids) {
		// expand the bounds by epsilon so that meshes just touching the refinement are found as well
		if(borderingGrids == null||borderingGrids.isEmpty()) return false;
		UnitPoint3D globalMin = unsnapGridPosition(positions, refinementBounds.getMin());
		globalMin = globalMin.sub(new UnitPoint3D(1e-06, 1e-06, 1e-06, Geometry.LU));
		UnitPoint3D globalMax = unsnapGridPosition(positions, refinementBounds.getMax());
		globalMax = globalMax.add(new UnitPoint3D(1e-06, 1e-06, 1e-06, Geometry.LU));
		AABox globalBounds = new AABox(
				globalMin.getPoint3dValue(Geometry.LU),
				globalMax.getPoint3dValue(Geometry.LU));
		boolean[] hasBordering = new boolean[] {false};
		// The target grid itself is ignored. Any other grid within the 1e-06 expanded bounds
		// counts as bordering.
		borderingGrids.find(globalBounds, (g, c) -> {if(g != targetGrid) hasBordering[0] = true;});
		return hasBordering[0];
	}

	/**
	 * Merges axis-aligned positions of a grid to its border grids' as needed (with epsilon.)
	 *
	 * @param targetMesh Grid to merge with all bordering grids.
	 * @param borderingMeshes A spatial tree of all bordering meshes (e.g. user's mesh list); may contain {@code targetMesh}.
	 * @return Aligned positions for {@code targetMesh}.
	 */
	private static SnapPositions mergeBorderingMeshes(Grid targetMesh, RTree<Grid> borderingMeshes) {
		UnitDouble[][] targetPositions = new UnitDouble[][] {
			targetMesh.getXLinePositions(), targetMesh.getYLinePositions(), targetMesh.getZLinePositions()
		};
		// The bounds are grown by 1e-06 so that meshes which only touch the target are also found.
		UnitPoint3D targetMin = targetMesh.getMinPoint();
		UnitPoint3D targetMax = targetMesh.getMaxPoint();
		// join negatively so that it includes meshes even if they are just touching eachother
		UnitPoint3D expandedMin = targetMin;
		expandedMin = expandedMin.sub(new UnitPoint3D(1e-06, 1e-06, 1e-06, Geometry.LU));
		UnitPoint3D expandedMax = targetMax;
		expandedMax = expandedMax.add(new UnitPoint3D(1e-06, 1e-06, 1e-06, Geometry.LU));
		AABox expandedBounds = new AABox(
				expandedMin.getPoint3dValue(Geometry.LU),
				expandedMax.getPoint3dValue(Geometry.LU));
		borderingMeshes.find(expandedBounds, (borderingMesh, c) -> {
			// join bordering mesh positions onto the target based on min/max intersection (up to epsilon)
			if(borderingMesh == targetMesh) return;
			UnitPoint3D borderingMin = borderingMesh.getMinPoint();
			UnitPoint3D borderingMax = borderingMesh.getMaxPoint();
			// A neighbour's lines are merged on an axis when, within 1e-06, its min is at or past
			// the target min, or its max is at or before the target max.
			if(borderingMin.xu().ge(targetMin.xu(), 1e-06)
					||borderingMax.xu().le(targetMax.xu(), 1e-06)) targetPositions[0] = mergeAxisPositions(
							targetPositions[0], borderingMesh.getXLinePositions());
			if(borderingMin.yu().ge(targetMin.yu(), 1e-06)
					||borderingMax.yu().le(targetMax.yu(), 1e-06)) targetPositions[1] = mergeAxisPositions(
							targetPositions[1], borderingMesh.getYLinePositions());
			if(borderingMin.zu().ge(targetMin.zu(), 1e-06)
					||borderingMax.zu().le(targetMax.zu(), 1e-06)) targetPositions[2] = mergeAxisPositions(
							targetPositions[2], borderingMesh.getZLinePositions());
		});

		return new SnapPositions(targetPositions[0], targetPositions[1], targetPositions[2]);
	}

	private static UnitDouble[] mergeAxisPositions(UnitDouble[] targetPositions, UnitDouble[] borderingPositions) {
		List<UnitDouble> results = new ArrayList<>(targetPositions.length);
		int targetIndex = 0;
		int borderingIndex = 0;
		// Positions of the target below the first bordering position are copied as they are,
		// because the bordering mesh has no lines there to match.
		while(targetIndex < targetPositions.length&&targetPositions[targetIndex].lt(borderingPositions[0], 1e-06))
			results.add(targetPositions[targetIndex++]);
		// Inside the overlap, a target position is kept only when the bordering mesh has a line
		// within 1e-06 of it. Unmatched target positions are dropped and unmatched bordering
		// positions are skipped, so the result never gains positions the target lacked.
		while(targetIndex < targetPositions.length&&borderingIndex < borderingPositions.length) {
			UnitDouble targetPos = targetPositions[targetIndex];
			UnitDouble borderingPos = borderingPositions[borderingIndex];
			if(targetPos.eq(borderingPos, 1e-06)) {
				results.add(targetPos);
				targetIndex++;
			}
			else if(targetPos.lt(borderingPos, 1e-06)) targetIndex++;
			else borderingIndex++;
		}
		// Positions past the end of the bordering array are copied as they are. If the target lies
		// wholly inside the bordering span, only its shared lines survive.
		while(targetIndex < targetPositions.length)
			results.add(targetPositions[targetIndex++]);
		return results.toArray(new UnitDouble[0]);
	}

	private static Point3i retargetSnapPosition(SnapPositions currPositions, SnapPositions newPositions, Point3i point) {
		UnitPoint3D unsnapped = unsnapGridPosition(currPositions, point);
		return snapGridPosition(newPositions, unsnapped);
	}

	private static UnitPoint3D unsnapGridPosition(SnapPositions positions, Point3i point) {
		// clamp positions to return value on border (also helps handle bad joins)
		int x = Math.clamp(point.x, 0, positions.x.length-1);
		int y = Math.clamp(point.y, 0, positions.y.length-1);
		int z = Math.clamp(point.z, 0, positions.z.length-1);
		return new UnitPoint3D(
				positions.x[x],
				positions.y[y],
				positions.z[z]);
	}

	private static Point3i snapGridPosition(SnapPositions positions, UnitPoint3D point) {
		return new Point3i(
				snapAxisPosition(positions.x, point.xu()),
				snapAxisPosition(positions.y, point.yu()),
				snapAxisPosition(positions.z, point.zu()));
	}

	private static int snapAxisPosition(UnitDouble[] positions, UnitDouble point) {
		// Arrays.binarySearch needs positions sorted ascending and UnitDouble comparable. A miss
		// returns -(insertion point)-1, which the next line decodes.
		int index = Arrays.binarySearch(positions, point);
		if(index >= 0) return index;
		index = -(index+1);
		// use closest position rather than next greater
		int prevIx = Math.clamp(index-1, 0, positions.length-1);
		int nextIx = Math.clamp(index, 0, positions.length-1);
		UnitDouble prev = positions[Math.clamp(index-1, 0, positions.length-1)];
		UnitDouble next = positions[Math.clamp(index, 0, positions.length-1)];
		UnitDouble prevDist = prev.sub(point).abs();
		UnitDouble nextDist = next.sub(point).abs();
		// A tie within 1e-06 goes to the next (greater) position. For positions {0, 1, 2} and
		// point 1.4, prev=1 and next=2, so index 1 is returned.
		if(prevDist.lt(nextDist, 1e-06)) return prevIx;
		else return nextIx;
	}

	private static <K, V> void addMultiMap(Map<K, Set<V>> multiMap, K key, V value, Supplier<Set<V>> emptySet) {
		multiMap.compute(key, (_key, set) -> {
			if(set == null) set = emptySet.get();
			set.add(value);
			return set;
		});
	}

	/**
	 * Counts the total number of leaf cells of a given entry, or the cell count
	 * of the source grid if it is unrefined (leaf). Entries without results count 0.
	 *
	 * @param refinementResults The results to count in.
	 * @param source The initial grid or refinement zone to count.
	 * @return The number of cells.
	 */
	public static long countCells(RefinementResults refinementResults, IGridObj source) {
		RefinementTree sourceTree = refinementResults.results.get(source);
		if(sourceTree == null) return 0;
		else if(sourceTree.isLeaf()) return sourceTree.grid instanceof Grid grid ? grid.getCellCount() : 0;
		return sourceTree.streamLeaves()
				.<Grid>mapMulti((g, c) -> {if(g instanceof Grid finalGrid) c.accept(finalGrid);})
				.mapToLong(Grid::getCellCount)
				.sum();
	}

	/** Computes the number of leaf cells of an unrefined grid (not covered by Refinement Zones). */
	public static long countUnrefinedCells(RefinementResults refinementResults, IGridObj source) {
		RefinementTree sourceTree = refinementResults.results.get(source);
		if(sourceTree == null) return 0;
		else if(sourceTree.isLeaf()) return sourceTree.grid instanceof Grid grid ? grid.getCellCount() : 0;
		// Only direct leaf branches count here, meaning the coarse splits. Zone subtrees are not
		// leaves and are excluded.
		return sourceTree.branches.stream()
				.filter(RefinementTree::isLeaf)
				.map(RefinementTree::grid)
				.<Grid>mapMulti((g, c) -> {if(g instanceof Grid finalGrid) c.accept(finalGrid);})
				.mapToLong(Grid::getCellCount)
				.sum();
	}

	public static long countAllCells(RefinementResults refinementResults) {
		return refinementResults.rootGrids.stream()
				.mapToLong(root -> countCells(refinementResults, root))
				.sum();
	}
}
