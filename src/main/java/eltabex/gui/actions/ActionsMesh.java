/*
 * Provides the Swing actions that split, partition, refine and merge meshes and apply refinement
 * zones to them. Each actionPerformed reads the current selection, shows a dialog where one is
 * needed, and prepares its data before any change is made. It then hands a task to the task
 * manager, which runs every change inside one named undo session. Partitioning reuses
 * SplitMeshAction.prepareTaskSplitMeshes for each grid. When a grid is replaced, getDependingStats
 * and ReplaceGridReferenceTask switch any statistics device bound to that grid over to a fixed
 * box.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.APyroObject;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridRefinement;
import eltabex.domain.IPyroObject;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.SimError;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.DependencyTasks;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.statistics.IStatGeom;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.gui.grid.PartitionMeshDlg;
import eltabex.gui.grid.RefineMeshDlg;
import eltabex.gui.grid.SplitMeshDlg;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiAction;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

public class ActionsMesh {

    /**
     * Sentinel compared by identity in getExtent, so only the initial value counts as "nothing
     * summed yet".
     */
    private static final UnitDouble UD_ZERO = new UnitDouble(0.0, SI.METER);

    /**
     * Sums the widths by starting from the first element and adding the rest, so a metre zero is
     * never added into the total. For example {1 m, 2 m, 0.5 m} gives 3.5 m. An empty array
     * returns UD_ZERO itself.
     */
    private static UnitDouble getExtent(UnitDouble[] dxs) {
        UnitDouble extent = UD_ZERO;

        for (UnitDouble dx : dxs) {
            if (extent == UD_ZERO) {
                extent = dx;
            }
            else {
                extent = extent.add(dx);
            }
        }

        return extent;
    }

    /**
     * Keeps only Grid and GridList objects from the selection and flattens each list into all of
     * its grids. Duplicates are not removed, so a grid that is selected both directly and through
     * its list appears twice.
     */
    private static List<Grid> getSelectedMeshes(EltaBexSelectionModel selection) {
        List<IPyroObject> dataObjs = new ArrayList<>(selection.getSelected(IPyroObject.class, Grid.class, GridList.class));
        List<Grid> meshes = new ArrayList<>();

        for (IPyroObject obj : dataObjs) {
            if (obj instanceof Grid) {
                meshes.add((Grid)obj);
            }
            else if (obj instanceof GridList) {
                meshes.addAll(((GridList)obj).flatten(Grid.class));
            }
        }

        return meshes;
    }

    public static class SplitMeshAction extends ComponentSensitiveAction {
        private static final long serialVersionUID = 4559122283493869453L;
        private static final ImageIcon ICON = null;

        public SplitMeshAction() {
            super(Intl.intl("Split Mesh..."), ICON);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            EltaBex pySim = (EltaBex)Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            EltaBexSelectionModel selModel = pyMod.getSelectionModel();
            // The dialog is given the bounds of all selected meshes together, and the single
            // axis/value pair it returns is applied to every one of them.
            final List<Grid> toSplit = getSelectedMeshes(selModel);
            AABox bounds = GeomUtil.getBounds(toSplit);
            SplitMeshDlg dlg = new SplitMeshDlg(pySim.getMainFrame(), pySim.getUnitSystem(), bounds);
            if (dlg.doModal() == 1) {
                // The op is prepared before exec so that the warning dialog and the cancellation
                // happen outside the undo session. A CancellationException means no mesh could be
                // split and the user has already been warned, so nothing is queued.
                try {
                    IActionOp op = prepareTaskSplitMeshes(toSplit, pyMod.getDependencies(toSplit), List.of(new Pair<>(dlg.getAxis(), dlg.getValue())));
                    pyMod.getTaskManager().exec(() -> {
                        // Running the op inside one session makes the whole split a single undo
                        // step, and try-with-resources closes the session even if the op throws.
                        try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("Split Mesh"))) {
                            op.accept(undo);
                        }
                    });

                }
                catch (CancellationException ignored) {
                }
            }
        }

        /**
         * Converts each plane into an axis/position pair and delegates to prepareTaskSplitMeshes.
         * The axis is the one closest to the plane normal, and the position is -w in model length
         * units. For example, a plane with normal (1,0,0) and w = -2 becomes (X, 2).
         */
        public static IActionOp prepareTaskSplit(List<Grid> toSplit, List<Plane3d> splitPlanes, DepSnapshot deps) throws CancellationException {
            List<Pair<Geometry.Axis, UnitDouble>> splits = new ArrayList<>(splitPlanes.size());
            for (Plane3d plane : splitPlanes) {
                Geometry.Axis axis = Geometry.Axis.values()[Util3D.getClosestAxis(plane.getNormal())];
                UnitDouble v = new UnitDouble(-plane.w, Geometry.LU);
                splits.add(new Pair<>(axis, v));
            }
            return prepareTaskSplitMeshes(toSplit, deps, splits);
        }

        /**
         * Builds the replacement for every mesh without changing the model, and returns it as an
         * op that applies the change later. Split values are grouped per axis, and each axis is
         * cut with at least 3 cells per part. The parts are combined into a grid of meshes, and
         * any mesh left whole is kept as-is. The op throws CancellationException when no mesh gets
         * split.
         */
        private static IActionOp prepareTaskSplitMeshes(List<Grid> toSplit, DepSnapshot gridDS, List<Pair<Geometry.Axis, UnitDouble>> splits) throws CancellationException {
            boolean atLeastOneMeshSplit = false;
            List<IPyroObject> reps = new ArrayList<>();
            List<UnitDouble> xSplits = new ArrayList<>();
            List<UnitDouble> ySplits = new ArrayList<>();
            List<UnitDouble> zSplits = new ArrayList<>();
            for (Pair<Geometry.Axis, UnitDouble> split : splits) {
                switch (split.v1) {
                case X -> {
                    xSplits.add(split.v2);
                }
                case Y -> {
                    ySplits.add(split.v2);
                }
                case Z -> {
                    zSplits.add(split.v2);
                }
                }
            }
            // Each axis must be sorted, because splitDivisions applies the splits in order to
            // whatever is left after the previous cut.
            Collections.sort(xSplits);
            Collections.sort(ySplits);
            Collections.sort(zSplits);
            List<StatGrid> dependingStats = new ArrayList<>();

            for (Grid g : toSplit) {
                // A one-element list holding the full division array means the mesh is left
                // unchanged along that axis.
                List<UnitDouble[]> dxsList = Arrays.asList(new UnitDouble[][]{g.getXDivisions()});
                if (!xSplits.isEmpty()) {
                    dxsList = splitDivisions(g.getXLinePositions(), g.getXDivisions(), xSplits, 3);
                }
                List<UnitDouble[]> dysList = Arrays.asList(new UnitDouble[][]{g.getYDivisions()});
                if (!ySplits.isEmpty()) {
                    dysList = splitDivisions(g.getYLinePositions(), g.getYDivisions(), ySplits, 3);
                }
                List<UnitDouble[]> dzsList = Arrays.asList(new UnitDouble[][]{g.getZDivisions()});
                if (!zSplits.isEmpty()) {
                    dzsList = splitDivisions(g.getZLinePositions(), g.getZDivisions(), zSplits, 3);
                }
                // The result has one mesh per combination of x, y and z parts. For example, 2
                // x-parts × 1 × 3 z-parts give 6 meshes.
                List<Grid> newMeshes = createMeshes(g.getName(), g.getMinPoint(), g.getMaxPoint(), dxsList, dysList, dzsList);
                assert !newMeshes.isEmpty();
                // Exactly one mesh means no axis accepted a split, so the original grid stands in
                // for itself.
                if (newMeshes.size() == 1) {
                    reps.add(g); //add original mesh, can't split (two resulting grids would have bad cell size ratios)
                }
                else {
                    // The fragments are grouped under a GridList that takes the original's name.
                    // reps gets exactly one entry per grid in toSplit, keeping it parallel to
                    // toSplit for taskReplace.
                    GridList fragments = new GridList(g.getName());
                    fragments.addAll(newMeshes);
                    reps.add(fragments);
                    atLeastOneMeshSplit = true;
                    // Only grids that were actually split have their dependent statistics devices
                    // converted.
                    dependingStats.addAll(getDependingStats(g, gridDS));
                }
            }
            // The lambda captures the computed lists, so the model changes only when the op is
            // accepted with an undo session.
            if (atLeastOneMeshSplit) {
                PyroMod pyMod = EltaBex.getApp().getMediator();
                return (undo) -> {
                    Tasks.taskReplace(undo, toSplit, reps, true);
                    SelectTask.select(undo, pyMod, reps); //select resulting fragments
                    // Each affected statistics device gets a box of the old grid's bounds. The
                    // fragments end on that grid's min and max, so the box covers the same region.
                    for (StatGrid stat : dependingStats) {
                        ReplaceGridReferenceTask.replaceGridReference(undo, stat.devc, stat.grid);
                    }
                };
            }
            else {
                // When no mesh could be split, the warning is shown here and CancellationException
                // lets each caller abandon the action.
                JOptionPane.showMessageDialog(
                        EltaBex.getApp().getMainFrame(),
                        Intl.intl("Unable to split mesh.\nEach side must have at least 3 cells."),
                        Intl.intl("Warning"),
                        JOptionPane.WARNING_MESSAGE);
                throw new CancellationException();
            }
        }

        //Gets index of split in lines (i.e., where will a split be performed in terms of division index)
        public static int getSplitIndex(UnitDouble[] lines, UnitDouble splitNear) {
            // Arrays.binarySearch requires lines to be sorted ascending; a hit returns the exact
            // index.
            int splitOn = Arrays.binarySearch(lines, splitNear);
            if (splitOn < 0) {
                // Recovers the insertion point, which is the index of the first line greater than
                // splitNear.
                splitOn = -(splitOn + 1);
                // Only a position between two lines chooses a neighbour. Before the first line the
                // index stays 0, and past the last it stays lines.length, which splitLines then
                // rejects.
                if (0 < splitOn && splitOn < lines.length) {
                    // The lower line is taken only if its diff is strictly smaller, so a tie
                    // resolves to the upper line.
                    if (lines[splitOn - 1].diff(splitNear).compareTo(lines[splitOn].diff(splitNear)) < 0) {
                        splitOn--;
                    }
                }
                //if the provided split position is not an existing division,
                //split at the division closest to the desired position.
            }
            return splitOn;
        }

        private static List<UnitDouble[]> splitDivisions(UnitDouble[] lines, UnitDouble[] divs, List<UnitDouble> sortedSplits, int minCellsAlongAxis) {
            List<UnitDouble[]> result = new ArrayList<>();
            UnitDouble[] currLines = lines;
            // Each part keeps the mesh's own cell widths (first is the index of currLines' first
            // cell), so its cell lines are the mesh's lines.
            int first = 0;
            for (int m = 0; m < sortedSplits.size(); m++) {
                // Each split is searched only in the remaining tail of lines, so a value lying
                // before the tail lands at index 0 and fails the cell minimum.
                List<UnitDouble[]> splitLines = splitLines(currLines, sortedSplits.get(m), minCellsAlongAxis);
                if (splitLines.size() > 1) {
                    int cells = splitLines.get(0).length - 1;
                    result.add(Arrays.copyOfRange(divs, first, first + cells));
                    first += cells;
                    currLines = splitLines.get(1);
                }
            }
            // Whatever follows the last accepted split becomes the final run. If no split was
            // accepted, this is the whole array.
            result.add(Arrays.copyOfRange(divs, first, divs.length));

            return result;
        }

        //converts an array of n positions to an array of n-1 divisions
        private static UnitDouble[] convertPositionsToDivs(UnitDouble[] positions) {
            if (positions.length < 2) {
                return new UnitDouble[0];
            }
            UnitDouble[] divs = new UnitDouble[positions.length - 1];
            for (int m = 0; m < positions.length - 1; m++) {
                UnitDouble d1 = positions[m];
                UnitDouble d2 = positions[m + 1];
                divs[m] = d2.sub(d1);
            }
            return divs;
        }

        //minCellsAlongAxis is the minimum number of cells each resulting part must keep along the split axis;
        //if the split would leave fewer, the lines are returned unsplit.
        private static List<UnitDouble[]> splitLines(UnitDouble[] lines, UnitDouble splitNear, int minCellsAlongAxis) {
            int splitOn = getSplitIndex(lines, splitNear);
            if (minCellsAlongAxis <= splitOn && splitOn <= (lines.length - 1 - minCellsAlongAxis)) { //Ensure at least n cells along split axis.
                UnitDouble[] head = new UnitDouble[splitOn + 1];
                UnitDouble[] tail = new UnitDouble[lines.length - splitOn];
                System.arraycopy(lines, 0, head, 0, head.length);
                System.arraycopy(lines, splitOn, tail, 0, tail.length);
                return Arrays.asList(head, tail);
            }
            else {
                return Arrays.asList(new UnitDouble[][]{lines});
            }
        }

        /**
         * Walks x parts in the outer loop, then y, then z in the inner loop, with ptA tracking the
         * current part's min corner. After each inner loop the finished axis is reset to minPt and
         * the next axis advances to the part's end.
         */
        private static List<Grid> createMeshes(String baseName, UnitPoint3D minPt, UnitPoint3D maxPt, List<UnitDouble[]> dxsList, List<UnitDouble[]> dysList, List<UnitDouble[]> dzsList) {
            List<Grid> meshes = new ArrayList<>();
            int n = 1;
            UnitPoint3D ptA = minPt;
            for (UnitDouble[] dxs : dxsList) {
                UnitDouble endX = getEnd(ptA.xu(), dxs, dxsList, maxPt.xu());
                for (UnitDouble[] dys : dysList) {
                    UnitDouble endY = getEnd(ptA.yu(), dys, dysList, maxPt.yu());
                    for (UnitDouble[] dzs : dzsList) {
                        UnitDouble endZ = getEnd(ptA.zu(), dzs, dzsList, maxPt.zu());
                        UnitPoint3D ptB = new UnitPoint3D(endX, endY, endZ);
                        // Numbers follow creation order, for example Mesh-01, Mesh-02. From 100
                        // on, the number gets three digits.
                        String name = String.format("%s-%02d", baseName, n++);
                        meshes.add(new Grid(name, ptA, ptB, dxs, dys, dzs));
                        // The next z part starts where this one ended, keeping x and y.
                        ptA = new UnitPoint3D(ptA.xu(), ptA.yu(), endZ);
                    }
                    // After a full z column, z returns to the mesh minimum and y moves to this
                    // row's end.
                    ptA = new UnitPoint3D(ptA.xu(), endY, minPt.zu());
                }
                // After a full x slab, y and z return to the minimum and x moves to the slab's
                // end.
                ptA = new UnitPoint3D(endX, minPt.yu(), minPt.zu());
            }
            return meshes;
        }

        /**
         * Where a part ends along an axis: the mesh's max for the last part, else the cell line
         * added up from the part's start as the mesh adds up its lines, so that neighbouring parts
         * meet on the mesh's own lines and the parts keep the mesh's bounds.
         */
        private static UnitDouble getEnd(UnitDouble start, UnitDouble[] divs, List<UnitDouble[]> divsList, UnitDouble max) {
            // This is a reference comparison, so only the list's last array takes the mesh max,
            // even if an earlier part has equal contents.
            if (divs == divsList.get(divsList.size() - 1)) {
                return max;
            }
            UnitDouble end = start;
            for (UnitDouble d : divs) {
                end = end.add(d);
            }
            return end;
        }

    }

    public static class PartitionMeshAction extends ComponentSensitiveAction {
        private static final long serialVersionUID = 4559122283493869453L;
        private static final ImageIcon ICON = null;
        private static HashMap<Integer, List<Integer>> descendingPrimeFactors = new HashMap<>();

        public PartitionMeshAction() {
            super(Intl.intl("Partition Mesh..."), ICON);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            EltaBex pySim = (EltaBex)Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            EltaBexSelectionModel selModel = pyMod.getSelectionModel();
            final List<Grid> toSplit = getSelectedMeshes(selModel);
            // The grids reach divideGrids in HashMap iteration order, not in selection order, and
            // that order decides which grid is sized first.
            HashMap<Grid, Integer> gridCellMap = new HashMap<>();
            int totalCells = 0;
            for (Grid g : toSplit) {
                int numGridCells = g.getCellCount();
                gridCellMap.put(g, numGridCells);
                totalCells += numGridCells;
            }
            // The dialog is told how many meshes are selected and returns the total number of
            // partitions wanted.
            PartitionMeshDlg dlg = new PartitionMeshDlg(pySim.getMainFrame(), toSplit.size());
            if (dlg.doModal() == 1) {
                HashMap<Grid, List<Pair<Geometry.Axis, UnitDouble>>> divisionMap = new HashMap<>();
                divideGrids(new ArrayList<>(gridCellMap.keySet()), divisionMap, totalCells, dlg.getValue());
                // When no grid received divisions the dialog reports failure; subTasks then stays
                // empty.
                if (divisionMap.isEmpty()) {
                    dlg.showFailureDlg();
                }
                List<IActionOp> subTasks = new ArrayList<>();
                try {
                    // Grids mapped to an empty list (a single partition) are skipped, and each
                    // remaining grid gets its own dependency snapshot.
                    for (Grid grid : divisionMap.keySet()) {
                        if (!divisionMap.get(grid).isEmpty()) {
                            subTasks.add(SplitMeshAction.prepareTaskSplitMeshes(List.of(grid), pyMod.getDependencies(grid), divisionMap.get(grid)));
                        }
                    }
                }
                catch (CancellationException ignored) {
                    return;
                }
                // All per-grid splits run in one undo session, so the partition undoes as one
                // step.
                pyMod.getTaskManager().exec(() -> {
                    try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("Partition Mesh"))) {
                        for (IActionOp task : subTasks) {
                            task.accept(undo);
                        }
                    }
                });
            }
        }

        /**
         * Recursively assigns a partition count to one grid and hands the remaining partitions to
         * the other grids. A grid's divisions are written to divisionMap only once the remaining
         * grids account for all other partitions. Returns how many partitions were achieved. For
         * example, with grids of 600 and 400 cells and 5 partitions: the size is 200 and the cap
         * is 4, so the first grid tries 3. The recursion gives the second grid 2, totals match,
         * and both grids are recorded.
         */
        private static int divideGrids(List<Grid> grids, HashMap<Grid, List<Pair<Geometry.Axis, UnitDouble>>> divisionMap, int totalCells, int totalDesiredPartitions) {
            // With one or no partition wanted, nothing is divided and that count is returned as
            // achieved.
            if (totalDesiredPartitions <= 1) {
                return totalDesiredPartitions;
            }
            // This is integer division, so the target cells per partition is rounded down.
            int desiredPartitionSize = totalCells / totalDesiredPartitions;
            int successfulPartitions = 0;
            final int GRIDS_REST = grids.size() - 1;
            // The cap leaves at least one partition for each of the other grids.
            final int maxGridPartitions = totalDesiredPartitions - GRIDS_REST;
            for (Grid grid : grids) {
                int increment = 0;
                // The estimate is this grid's cells over the target size, rounded to the nearest
                // whole count.
                int gridPartitions = Math.round((float)grid.getCellCount() / desiredPartitionSize);
                if (gridPartitions >= maxGridPartitions) {
                    gridPartitions = gridPartitions - GRIDS_REST;
                }
                List<Pair<Geometry.Axis, UnitDouble>> gridDivisions = new ArrayList<>();
                // Candidate counts are tried around the estimate until the offset breaks one of
                // the two bounds in this condition.
                while (gridPartitions - increment > 0 && gridPartitions + increment <= maxGridPartitions) {
                    gridDivisions = getDivisions(grid, gridPartitions + increment);
                    // A candidate is accepted if getDivisions found cuts, or if the estimate
                    // itself was 1, where no cuts are needed.
                    if (gridDivisions.size() > 0 || gridPartitions == 1) {
                        successfulPartitions = gridPartitions + increment;
                        ArrayList<Grid> gridsRest = new ArrayList<>(grids);
                        gridsRest.remove(grid);
                        int restPartitions = totalDesiredPartitions - (gridPartitions + increment);
                        int restCellCount = totalCells - grid.getCellCount();
                        // The remaining grids are sized with the cells and partitions not taken by
                        // this grid.
                        successfulPartitions += divideGrids(gridsRest, divisionMap, restCellCount, restPartitions);
                        if (successfulPartitions == totalDesiredPartitions) {
                            divisionMap.put(grid, gridDivisions);
                            return successfulPartitions;
                        }
                    }
                    //alternate up and down around the initial estimate: 0, +1, -1, +2, -2, ...
                    increment = (increment > 0) ? (increment * -1) : (increment - 1) * -1;
                }
            }
            // Falls through with a count that may fall short of totalDesiredPartitions, and the
            // caller checks for that.
            return successfulPartitions;
        }

        /**
         * Finds prime factors by trial division, dividing out each factor as often as it goes. For
         * example, 12 yields 2, 2, 3, which is sorted to [3, 2, 2]. An input of 1 or less yields
         * no factors.
         */
        private static List<Integer> descendingPrimeFactors(int num) {
            if (descendingPrimeFactors.containsKey(num)) {
                return descendingPrimeFactors.get(num);
            }
            List<Integer> factors = new ArrayList<>();
            for (int i = 2; i <= num; i++) {
                while (num % i == 0) {
                    factors.add(i);
                    num = num / i;
                }
            }
            Collections.sort(factors, Collections.reverseOrder());
            descendingPrimeFactors.put(num, factors);
            return factors;
        }

        /**
         * Length of the box along the axis, taken as the diff between its min and max coordinates
         * on that axis.
         */
        private static UnitDouble getAxisLength(Geometry.Axis axis, AABox bounds) {
            UnitDouble max = axis.getVal(bounds.getMin()), min = axis.getVal(bounds.getMax());
            return max.diff(min);
        }

        /**
         * Working state for one axis while getDivisions assigns prime factors. partitionCellCount
         * (cells per part) drives which axis is cut next. divisionLength is the current part
         * length, and numDivisions accumulates the factors applied, for the capacity check.
         */
        private static class Division {
            public Geometry.Axis axis;
            public int cellCount;
            public int partitionCellCount;
            public UnitDouble divisionLength;
            public UnitDouble cellLength;
            public int numDivisions;

            Division(Geometry.Axis axis, int cellSegment, UnitDouble divisionLength, UnitDouble cellLength) {
                this(axis, cellSegment, divisionLength, cellLength, 0);
            }

            Division(Geometry.Axis axis, int cellCount, UnitDouble divisionLength, UnitDouble cellLength, int numDivisions) {
                this.axis = axis;
                // The capacity check divides cellCount by 3, so an axis with fewer than 3 cells
                // counts as 3, giving it room for one part.
                this.cellCount = cellCount < 3 ? 3 : cellCount; //cannot split into grids of size < 3
                // The unclamped count is kept for ordering, so a short axis still sorts below
                // longer ones.
                this.partitionCellCount = cellCount;
                this.divisionLength = divisionLength;
                this.cellLength = cellLength;
                this.numDivisions = numDivisions;
            }
        }

        /**
         * Creates divisions along an axis based on the given prime factors of the desired num of partitions.
         * <p>
         * Finds divisions by dividing the axis with the most cells per partition by the prime factor. Division fails
         * if there are not enough cells.
         */
        private static List<Pair<Geometry.Axis, UnitDouble>> getDivisions(Grid grid, int partitionCount) {
            List<Pair<Geometry.Axis, UnitDouble>> divisions = new ArrayList<>();
            // One partition needs no cut, and the empty list is what divideGrids accepts when its
            // estimate is 1.
            if (partitionCount == 1) {
                return divisions;
            }
            AABox bounds = grid.getGridGeom().getBoundingBox(new AABox());
            List<Division> axesDivisions = Arrays.asList(
                    new Division(Geometry.Axis.X, grid.getXDivisions().length, getAxisLength(Geometry.Axis.X, bounds), grid.getXDivisionLength()),
                    new Division(Geometry.Axis.Y, grid.getYDivisions().length, getAxisLength(Geometry.Axis.Y, bounds), grid.getYDivisionLength()),
                    new Division(Geometry.Axis.Z, grid.getZDivisions().length, getAxisLength(Geometry.Axis.Z, bounds), grid.getZDivisionLength()));

            // Larger factors are applied first, each to the axis with the most cells per part at
            // that moment.
            for (int factor : descendingPrimeFactors(partitionCount)) {
                assert (axesDivisions.size() > 0);
                // Sorts descending by cells per part. The sort is stable, so ties keep the X, Y, Z
                // order.
                Collections.sort(axesDivisions, (a, b) -> {
                    if (a.partitionCellCount == b.partitionCellCount) {
                        return 0;
                    }
                    else if (a.partitionCellCount > b.partitionCellCount) {
                        return -1;
                    }
                    else {
                        return 1;
                    }
                });
                Division maxLength = axesDivisions.get(0);
                // The axis can hold cellCount/3 parts. If the factors applied so far plus this one
                // exceed that, the whole request fails with an empty list.
                if (maxLength.cellCount / 3 < maxLength.numDivisions + factor) { //each partition needs at least 3 cells along the axis
                    //no more separations available
                    return divisions;
                }
                // For example, an X length of 30 with 1-unit cells and factors [2, 2] gives 15
                // then 7.5, i.e. 15 then 7 cells per part, and numDivisions 2 then 4.
                UnitDouble newLength = new UnitDouble(maxLength.divisionLength.getRawValue() / factor, maxLength.divisionLength.getUnit());
                int newCellSegment = (int)Math.floor(newLength.getRawValue() / maxLength.cellLength.getRawValue());
                maxLength.partitionCellCount = newCellSegment;
                maxLength.divisionLength = newLength;
                maxLength.numDivisions += factor;
            }

            for (Division division : axesDivisions) {
                double min = division.axis.getVal(bounds.getMin()).getRawValue(), max = division.axis.getVal(bounds.getMax()).getRawValue(), segment = division.divisionLength.getRawValue();
                // Emits a cut after every segment from min up to max within 0.001. For example, a
                // length of 10 split in 2 gives 5, 10 and 15. Cuts at or past the mesh end fail
                // the 3-cell check in splitLines, so only 5 actually cuts. An undivided axis emits
                // only such ineffective cuts.
                for (double i = min; theUtil.le(i, max, 0.001); i = i + segment) {
                    divisions.add(new Pair<>(division.axis, new UnitDouble((i + segment), division.divisionLength.getUnit())));
                }
            }
            return divisions;
        }
    }

    public static class RefineMeshAction extends ComponentSensitiveAction {
        private static final long serialVersionUID = -2817785711358139596L;
        private static final ImageIcon ICON = null;

        public RefineMeshAction() {
            super(Intl.intl("Refine Mesh..."), ICON);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex pySim = (EltaBex)Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            EltaBexSelectionModel selModel = pyMod.getSelectionModel();
            final List<Grid> toRefine = getSelectedMeshes(selModel);
            // The dialog gets every other grid in the model, in flatten order, alongside the ones
            // being refined.
            final Collection<Grid> allOtherGrids = new LinkedHashSet<Grid>(pyMod.getGridManager().flatten(Grid.class));
            allOtherGrids.removeAll(toRefine);
            RefineMeshDlg dlg = new RefineMeshDlg(pySim.getMainFrame(), toRefine, allOtherGrids);
            if (dlg.doModal() == 1) {
                // Coarsening makes meshes uniform, so the user confirms first if any selected mesh
                // has uneven cells on an axis.
                if (dlg.isCoarsen()) {
                    boolean uniform = true;
                    for (Grid g : toRefine) {
                        uniform &= isUniform(g, 1e-6);
                    }
                    if (uniform == false) {
                        int confirm = JOptionPane.showConfirmDialog(
                                EltaBex.getApp().getMainFrame(),
                                Intl.intl("Unable to maintain non-uniform meshes after coarsen.\nMeshes will become uniform. Continue?"),
                                Intl.intl("Warning"),
                                JOptionPane.OK_CANCEL_OPTION);
                        if (confirm != JOptionPane.OK_OPTION) {
                            return;
                        }
                    }
                }

                // The factor is read before exec so the task does not depend on the dialog.
                final double cellCountfactor = dlg.getValue();
                pyMod.getTaskManager().exec(() -> {
                    try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("Refine Mesh"))) {
                        for (Grid g : toRefine) {
                            // Each grid records its own change in the shared session, so the whole
                            // refine is one undo step.
                            g.taskRefine(undo, cellCountfactor);
                        }
                    }
                });
            }
        }

        /**
         * True only when all three axes pass the check below.
         */
        private boolean isUniform(Grid g, double tol) {
            return isUniform(g.getXDivisions(), tol)
                    && isUniform(g.getYDivisions(), tol)
                    && isUniform(g.getZDivisions(), tol);
        }

        /**
         * Only neighbouring widths are compared, each pair allowed to differ by at most tol
         * metres. Arrays of zero or one width count as uniform.
         */
        private boolean isUniform(UnitDouble[] vals, double tol) {
            for (int i = 1; i < vals.length; i++) {
                if (tol < vals[i - 1].diff(vals[i]).getValue(SI.METER)) {
                    return false;
                }
            }
            return true;
        }
    }

    public static class MergeMeshAction extends guiAction {
        private static final long serialVersionUID = -4791693111614498239L;
        private static final ImageIcon ICON = null;

        public MergeMeshAction() {
            super(Intl.intl("Merge Meshes"), ICON);
        }

        /**
         * Enabled only when isExclusive() holds for the Grid/GridList filter and flattening yields
         * at least two meshes.
         */
        public static boolean isMergeOptionAvailable(EltaBexSelectionModel sm) {
            IFilteredCollection<IPyroObject> selGrids = sm.getSelected(IPyroObject.class, Grid.class, GridList.class);
            return (selGrids.isExclusive() && 1 < getSelectedMeshes(sm).size());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex pySim = (EltaBex)Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            EltaBexSelectionModel selModel = pyMod.getSelectionModel();
            final List<Grid> toMerge = getSelectedMeshes(selModel);

            AABox allBounds = null;

            for (Grid g : toMerge) {
                if (allBounds == null) {
                    // The first box is copied, so adding later bounds extends the copy and not the
                    // grid's own box.
                    allBounds = new AABox(g.getBounds());
                }
                else {
                    allBounds.add(g.getBounds());
                }
            }

            double tol = 1e-6;

            //Set e.g. diffAxes |= xBit to indicate that some grids differ along the x axis.
            byte diffAxes = 0b000, xBit = 0b001, yBit = 0b010, zBit = 0b100;
            // A grid whose min or max on an axis differs from the union by more than tol marks
            // that axis as one along which meshes are laid side by side.
            for (Grid g : toMerge) {
                AABox gridBounds = g.getBounds();
                if (!theUtil.eq0(gridBounds.getMinX() - allBounds.getMinX(), tol)
                        || !theUtil.eq0(gridBounds.getMaxX() - allBounds.getMaxX(), tol)) {
                    diffAxes |= xBit;
                }
                if (!theUtil.eq0(gridBounds.getMinY() - allBounds.getMinY(), tol)
                        || !theUtil.eq0(gridBounds.getMaxY() - allBounds.getMaxY(), tol)) {
                    diffAxes |= yBit;
                }
                if (!theUtil.eq0(gridBounds.getMinZ() - allBounds.getMinZ(), tol)
                        || !theUtil.eq0(gridBounds.getMaxZ() - allBounds.getMaxZ(), tol)) {
                    diffAxes |= zBit;
                }
            }

            // x & (x - 1) clears the lowest set bit, so any remainder means two or more axes. For
            // example, 0b011 & 0b010 = 0b010.
            if (diffAxes != 0b000 && (diffAxes & (diffAxes - 1)) != 0b000) { //If diffAxes has more than one bit set then meshes differ along more than one axis.
                JOptionPane.showMessageDialog(
                        pySim.getMainFrame(),
                        Intl.intl("Unable to merge meshes.\nMeshes differ in more than one axis."),
                        Intl.intl("Error"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            boolean[] uniformAcrossMeshes = {true, true, true};
            boolean[] uniformWithinEachMesh = {true, true, true};
            UnitPoint3D sz0 = null;
            for (Grid g : toMerge) {
                if (sz0 == null) {
                    sz0 = g.getCellSize(uniformWithinEachMesh);
                }
                else {
                    UnitPoint3D sz = g.getCellSize(uniformWithinEachMesh);
                    uniformAcrossMeshes[0] &= uniformWithinEachMesh[0] && sz0.xu().diff(sz.xu()).getValue(SI.METER) <= tol;
                    uniformAcrossMeshes[1] &= uniformWithinEachMesh[1] && sz0.yu().diff(sz.yu()).getValue(SI.METER) <= tol;
                    uniformAcrossMeshes[2] &= uniformWithinEachMesh[2] && sz0.zu().diff(sz.zu()).getValue(SI.METER) <= tol;
                }
            }

            final byte diffAxesBits = diffAxes;

            // Orders the meshes along the one differing axis. With no differing axis every
            // comparison is 0 and the order is unchanged.
            Collections.sort(toMerge, new Comparator<>() {
                @Override
                public int compare(Grid o1, Grid o2) {
                    if ((diffAxesBits & xBit) != 0) { //x is different
                        return Double.compare(o1.getMinPoint().x(SI.METER), o2.getMinPoint().x(SI.METER));
                    }
                    else if ((diffAxesBits & yBit) != 0) { //y is different
                        return Double.compare(o1.getMinPoint().y(SI.METER), o2.getMinPoint().y(SI.METER));
                    }
                    else if ((diffAxesBits & zBit) != 0) { //z is different
                        return Double.compare(o1.getMinPoint().z(SI.METER), o2.getMinPoint().z(SI.METER));
                    }
                    return 0;
                }
            });

            byte disjoint = 0;

            for (int i = 1; i < toMerge.size(); i++) {
                AABox m0 = toMerge.get(i - 1).getBounds();
                AABox m1 = toMerge.get(i).getBounds();
                // Every axis gets compared, but on shared axes the min of one mesh is never next
                // to the max of the other, so those bits are set too. This is why only the bits
                // shared with diffAxes matter.
                disjoint |= tol < Math.abs(m1.getMinX() - m0.getMaxX()) ? xBit : 0b000;
                disjoint |= tol < Math.abs(m1.getMinY() - m0.getMaxY()) ? yBit : 0b000;
                disjoint |= tol < Math.abs(m1.getMinZ() - m0.getMaxZ()) ? zBit : 0b000;
            }

            // For example, A with x in [0,2] and B with x in [2,4], both sharing y and z: diffAxes
            // is x, but disjoint has y and z set, so the merge proceeds.
            if ((diffAxes & disjoint) != 0) { //If grids are disjoint and diff across a common axis.
                JOptionPane.showMessageDialog(
                        pySim.getMainFrame(),
                        Intl.intl("Unable to merge meshes.\nMeshes must be adjacent."),
                        Intl.intl("Error"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            String name = String.format(Intl.intl("%s-merged"), toMerge.get(0).getName());
            // The merged grid starts as a copy of the first mesh's local geometry and grows one
            // mesh at a time below.
            Grid g = new Grid(name, (Grid.GridGeom)toMerge.get(0).getGeom().getLocalGeom());

            for (int i = 1; i < toMerge.size(); i++) {
                Grid g0 = g, g1 = toMerge.get(i);
                // The differing axis gets the concatenated divisions in sorted order. Shared axes
                // keep the first mesh's divisions only.
                UnitDouble[] xdivs = (diffAxes & xBit) == 0 ? g0.getXDivisions() : merge(g0.getXDivisions(), g1.getXDivisions());
                UnitDouble[] ydivs = (diffAxes & yBit) == 0 ? g0.getYDivisions() : merge(g0.getYDivisions(), g1.getYDivisions());
                UnitDouble[] zdivs = (diffAxes & zBit) == 0 ? g0.getZDivisions() : merge(g0.getZDivisions(), g1.getZDivisions());
                // Each step spans the merged-so-far grid and the next mesh, so the final grid
                // covers all of them.
                AABox bounds = getUnifiedBounds(Arrays.asList(g0, g1));
                UnitPoint3D min = new UnitPoint3D(bounds.getMin(), SI.METER);
                UnitPoint3D max = new UnitPoint3D(bounds.getMax(), SI.METER);
                g = new Grid(g.getName(), min, max, xdivs, ydivs, zdivs);
            }

            // Ordered parents, so the first parent seen is the first grid's parent.
            Set<GridList> parentGrids = new LinkedHashSet<GridList>();
            for (Grid mergeGrid : toMerge) {
                parentGrids.add((GridList)mergeGrid.getParent());
            }

            GridList firstContainer = parentGrids.iterator().next();
            GridList deleteParent = null;
            // If every mesh under a single parent is being merged, that parent is emptied and is
            // deleted along with them.
            if (parentGrids.size() == 1 && firstContainer.flatten().size() == toMerge.size()) {
                //same parent, all children included in merge
                //then we will change names so the merged mesh replaces the original
                deleteParent = firstContainer;
            }

            // Dependent statistics devices are collected before the task runs, while the grids
            // still exist.
            DepSnapshot gridDS = pyMod.getDependencies(toMerge);
            List<StatGrid> dependingStats = new ArrayList<>();
            for (Grid grid : toMerge) {
                dependingStats.addAll(getDependingStats(grid, gridDS));
            }
            // The merged grid takes the deleted parent's name only if no object in the grid
            // manager already uses it. The grid manager itself is never renamed from or deleted.
            if (deleteParent != null && deleteParent != pyMod.getGridManager()) {
                if(pyMod.getGridManager().getAll(deleteParent.getName()).isEmpty()) {
                    g.setName(deleteParent.getName());
                }
            }

            Grid finalG = g;
            GridList finalDeleteParent = deleteParent;
            pyMod.getTaskManager().exec(() -> {
                try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("Merge Meshes"))) {
                    // Meshes and the emptied parent are deleted before the merged grid is added at
                    // the top of the grid manager and selected.
                    Tasks.taskDelete(undo, toMerge);
                    if (finalDeleteParent != null && finalDeleteParent != pyMod.getGridManager()) {
                        Tasks.taskDelete(undo, List.of(finalDeleteParent));
                    }
                    AddTask.add(undo, pyMod.getGridManager(), finalG);
                    SelectTask.select(undo, pyMod, finalG);
                    for (StatGrid stat : dependingStats) {
                        ReplaceGridReferenceTask.replaceGridReference(undo, stat.devc, stat.grid);
                    }
                }
            });
        }

        /**
         * Concatenates two division arrays, with arr0's widths first.
         */
        private UnitDouble[] merge(UnitDouble[] arr0, UnitDouble[] arr1) {
            UnitDouble[] merged = new UnitDouble[arr0.length + arr1.length];
            System.arraycopy(arr0, 0, merged, 0, arr0.length);
            System.arraycopy(arr1, 0, merged, arr0.length, arr1.length);
            return merged;
        }

        /**
         * Returns the first grid's bounds extended by the others, or null for an empty collection.
         */
        private AABox getUnifiedBounds(Collection<Grid> grids) {
            AABox bounds = null;
            for (Grid g : grids) {
                if (bounds == null) {
                    bounds = g.getBounds();
                }
                else {
                    bounds.add(g.getBounds());
                }
            }
            return bounds;
        }
    }

    public static class ApplyMeshRefinementsAction extends ComponentSensitiveAction {
        private static final long serialVersionUID = 1L;
        private static final ImageIcon ICON = null;

        public ApplyMeshRefinementsAction() {
            super(Intl.intl("Apply Mesh Refinements"), ICON);
        }

        /**
         * Turns a refinement tree into model objects. A leaf is its grid, and a node with one
         * branch collapses into that branch. Otherwise it becomes a GridList named after the
         * node's grid, holding each branch converted the same way.
         */
        private static IPyroObject refinementToPyroObj(RefinementZoneUtil.RefinementTree tree) {
            if (tree.isLeaf()) {
                return tree.grid();
            }
            else if (tree.branches().size() == 1) {
                return refinementToPyroObj(tree.branches().getFirst());
            }
            GridList group = new GridList(tree.grid().getName());
            for (RefinementZoneUtil.RefinementTree branch : tree.branches()) {
                group.add(refinementToPyroObj(branch));
            }
            return group;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex pySim = (EltaBex)Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            EltaBexSelectionModel selModel = pyMod.getSelectionModel();
            // Only enabled grids from the selection are used, held in an identity set with
            // selection order kept.
            Set<Grid> grids = new LinkedIdentityHashSet<>(selModel.flattenSel(Grid.class, APyroObject::isEnabled));
            RTree<Grid> selectionTree = new RTree<>();
            for (Grid grid : grids) {
                selectionTree.insert(grid.getBounds(), grid);
            }

            // An enabled refinement is included if its bounds hit the bounds of any selected grid
            // in the R-tree.
            Set<GridRefinement> refinements = new LinkedIdentityHashSet<>(pyMod.getGridManager().flatten(GridRefinement.class, refinement -> {
                if (!refinement.isEnabled()) {
                    return false;
                }
                boolean[] result = {false};
                selectionTree.find(refinement.getBounds(), (grid, ctmt) -> result[0] = true);
                return result[0];
            }));

            // The tree is only needed for the filter above.
            selectionTree.clear();

            // The dependency snapshot is taken before refining, while references still point at
            // the original grids.
            DepSnapshot deps = pyMod.getDependencies(grids);

            // An interrupted refineMeshes skips everything below, so no task is queued.
            try {
                WarningReport<SimError> warnings = SimError.makeWarningReport();
                RefinementZoneUtil.RefinementResults refinementResults = RefinementZoneUtil.refineMeshes(grids, refinements, warnings::addWarning);

                // A grid whose result is just itself was not refined, so it is dropped and will be
                // neither deleted nor replaced.
                for (Grid root : refinementResults.rootGrids()) {
                    var resultsTree = refinementResults.getTree(root);
                    if (resultsTree.isLeaf() && resultsTree.grid() == root) {
                        grids.remove(root);
                    }
                }
                // Refinements that changed nothing are dropped, so they are not deleted.
                for (GridRefinement root : refinementResults.rootRefinements()) {
                    var resultsTree = refinementResults.getTree(root);
                    if (resultsTree.isLeaf() && resultsTree.grid() == root) {
                        refinements.remove(root);
                    }
                }

                // Warnings are shown before the task is queued, and the task is queued whether or
                // not there were warnings.
                if (!warnings.isEmpty()) {
                    WarningDlg<SimError> dlg = new WarningDlg<>(
                            pySim.getMainFrame(),
                            Intl.intl("Mesh Refinement Warnings"),
                            Intl.intl("There were some problems applying mesh refinements."),
                            warnings);
                    dlg.doModal();
                }

                Task task = () -> {
                    try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("Apply Mesh Refinements"))) {
                        Set<IPyroObject> newObjs = new IdentityHashSet<>();
                        // References to each replaced grid are cleared to null before the grid is
                        // deleted.
                        for (Grid root : grids) {
                            var dependents = deps.getDependents(root);
                            for (Dependency dep : dependents) {
                                DependencyTasks.replaceRef(undo, deps, dep.source, root, null);
                            }
                        }

                        List<Pair<IPyroObject, IPyroObject>> adds = new ArrayList<>();

                        // Parents are read before the deletes run, and each replacement is later
                        // added under its grid's parent.
                        for (Grid root : grids) {
                            var parent = root.getParent();
                            var gridTree = refinementResults.getTree(root);
                            var newObj = refinementToPyroObj(gridTree);
                            newObjs.add(newObj);
                            adds.add(new Pair<>(parent, newObj));
                        }

                        // Old grids and used refinements are deleted first, then the replacements
                        // are added and selected.
                        Tasks.taskDelete(undo, grids);
                        Tasks.taskDelete(undo, refinements);
                        adds.forEach(p -> AddTask.add(undo, p.v1, p.v2));
                        SelectTask.select(undo, pyMod, newObjs);
                    }
                };

                pyMod.getTaskManager().exec(task);
            }
            catch (InterruptedException e1) {}
        }
    }

    /**
     * Undoable switch of a statistics device between the grid's geometry and a fixed box of that
     * grid's bounds.
     */
    private static class ReplaceGridReferenceTask {
        private final StatisticsDevc d_stat;
        private final Grid d_grid;

        private ReplaceGridReferenceTask(StatisticsDevc stat, Grid grid) {
            d_stat = stat;
            d_grid = grid;
        }

        private void undo() {
            // Restores the geometry that follows the grid.
            d_stat.setGeom(GeomNodeUtil.newNode(new IStatGeom.GridGeom(d_grid)));
        }

        private void run() {
            // Replaces it with a box of the grid's current bounds, which no longer tracks the
            // grid.
            d_stat.setGeom(GeomNodeUtil.newNode(new AABoxGeom(d_grid.getBounds())));
        }

        public static void replaceGridReference(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, StatisticsDevc stat, Grid grid) {
            ReplaceGridReferenceTask task = new ReplaceGridReferenceTask(stat, grid);
            // Runs the switch now and records undo as its inverse in the session.
            Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
        }
    }

    /**
     * A statistics device paired with the grid its geometry referenced.
     */
    private static final record StatGrid(StatisticsDevc devc, Grid grid) {}

    /**
     * Lists the statistics devices that depend on the grid and whose geometry is a grid geometry.
     * Devices with any other geometry are left out.
     */
    private static List<StatGrid> getDependingStats(Grid grid, DepSnapshot ds) {
        List<StatGrid> stats = new ArrayList<>();
        // The grid's dependents are recorded into the snapshot first, so the lookup below covers
        // them.
        ds.takeSnapshot(grid);
        for (Dependency dep : ds.getDependents(grid)) {
            IDirectDependent depObj = dep.source;
            if (depObj instanceof StatisticsDevc stat && stat.getStatGeom() instanceof IStatGeom.GridGeom gridGeom) {
                stats.add(new StatGrid(stat, gridGeom.grid));
            }
        }
        return stats;
    }
}
