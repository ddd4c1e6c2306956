/*
 * Checks mesh edits and that each can be undone: split, partition, refine and coarsen, refinement
 * zones, and opening boundaries. Each model is built from box meshes, and the operations run
 * through TestSupport.edit or through the GUI actions on the event thread. Results are checked as
 * cells per axis, cell counts and mesh names. The partition test reaches private steps of the
 * actions by reflection, and the refinement-zone test calls RefinementZoneUtil directly without a
 * model.
 */
package eltabex.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinement;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.ActionsMesh;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.grid.GridRefinementPanel;
import eltabex.surf.Gui;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Split, partition, refine, refinement zones and open boundaries, each undone. */
class MeshOpsTest {
    /**
     * The mesh spans x0..x1 with nx cells, y 0..2 with 4 cells and z 0..1 with 2, so y and z cells
     * are 0.5 m. For example, box("M", 0, 10, 10) has 1 m cells in x.
     */
    static Grid box(String name, double x0, double x1, int nx) {
        return new Grid(name, new UnitPoint3D(x0, 0, 0, SI.METER), new UnitPoint3D(x1, 2, 1, SI.METER), nx, 4, 2);
    }

    /**
     * Every mesh goes in as one undoable edit.
     */
    static PyroMod withMeshes(Grid... grids) {
        PyroMod md = ModelSteps.newModel();
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getGridManager(), List.of(grids)));
        return md;
    }

    /**
     * Returns the x cell count of each mesh, in the order flatten yields them; for example,
     * refining a 4-cell x axis by 2 gives 8.
     */
    static List<Integer> xCells(PyroMod md) {
        List<Integer> r = new ArrayList<>();
        for (Grid g : md.getGridManager().flatten(Grid.class)) r.add(g.getXDivisions().length);
        return r;
    }

    /**
     * Runs a prepared operation as one undoable edit, handing it the edit's undo context.
     */
    static void run(PyroMod md, IActionOp op) {
        TestSupport.edit(md, "Op", op::accept);
    }

    @Test
    void splitAtTheNearestCellLineAndUndo() throws Exception {
        Grid g = box("M", 0, 10, 10);
        PyroMod md = withMeshes(g);
        // 3.4 m is no cell line of the 1 m cells: the split takes the nearest (3 m)
        IActionOp op = ActionsMesh.SplitMeshAction.prepareTaskSplit(List.of(g),
                List.of(new Plane3d(1, 0, 0, -3.4)), md.getDependencies(List.of(g)));
        run(md, op);
        List<Grid> parts = md.getGridManager().flatten(Grid.class);
        // The cut at 3 m leaves 3 and 7 cells; the parts are named M-01 and M-02, and the first
        // ends at 3.0 m.
        assertEquals(List.of(3, 7), xCells(md));
        assertEquals(List.of("M-01", "M-02"), parts.stream().map(Grid::getName).toList());
        assertEquals(3.0, parts.get(0).getMaxPoint().xu().getValue(SI.METER), 1e-9);
        ModelSteps.undo(md);
        // Undo brings back the single original instance.
        assertEquals(List.of(g), md.getGridManager().flatten(Grid.class));
    }

    @Test
    void aSplitLeavingFewerThanThreeCellsKeepsThatMesh() throws Exception {
        Grid a = box("A", 0, 10, 10);
        Grid b = box("B", 10, 12, 4);
        PyroMod md = withMeshes(a, b);
        // 11 m cuts B 2+2: refused for B; a split position outside A lands on A's edge: refused too
        assertEquals(11, ActionsMesh.SplitMeshAction.getSplitIndex(a.getXLinePositions(), new UnitDouble(20, SI.METER)));
        // Both planes, x = 5 and x = 11, are offered to both meshes.
        run(md, ActionsMesh.SplitMeshAction.prepareTaskSplit(List.of(a, b),
                List.of(new Plane3d(1, 0, 0, -5), new Plane3d(1, 0, 0, -11)),
                md.getDependencies(List.of(a, b))));
        // A is split 5 + 5, while B keeps its 4 cells because each half would have 2.
        assertEquals(List.of(5, 5, 4), xCells(md));
        assertTrue(md.getGridManager().flatten(Grid.class).contains(b));
    }

    @SuppressWarnings("unchecked")
    @Test
    void partitionIntoFourMeshesWithCellsThatDoNotDivide() throws Exception {
        Grid g = new Grid("P", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(13, 6, 3, SI.METER), 13, 6, 3);
        PyroMod md = withMeshes(g);
        // PartitionMeshAction's own steps once its dialog gives 4
        Method divide = ActionsMesh.PartitionMeshAction.class.getDeclaredMethod("divideGrids", List.class, HashMap.class, int.class, int.class);
        Method split = ActionsMesh.SplitMeshAction.class.getDeclaredMethod("prepareTaskSplitMeshes", List.class,
                eltabex.domain.dependencies.DepSnapshot.class, List.class);
        divide.setAccessible(true);
        split.setAccessible(true);
        // divideGrids fills this map with the planned divisions of each grid.
        HashMap<Grid, List<?>> divisions = new HashMap<>();
        // The arguments are the grids, the map, the total cell count (13*6*3 = 234) and the target
        // of 4 meshes; the return value is the number of meshes planned.
        assertEquals(4, divide.invoke(null, List.of(g), divisions, g.getCellCount(), 4));
        run(md, (IActionOp) split.invoke(null, List.of(g), md.getDependencies(g), divisions.get(g)));
        List<Grid> parts = md.getGridManager().flatten(Grid.class);
        assertEquals(4, parts.size());
        // Splitting neither adds nor drops cells: the parts sum to 234.
        assertEquals(g.getCellCount(), parts.stream().mapToInt(Grid::getCellCount).sum());
        // Even though 13 x cells do not divide into 4 equal parts, every part keeps at least 3
        // cells in x and y.
        for (Grid p : parts) assertTrue(p.getXDivisions().length >= 3 && p.getYDivisions().length >= 3, p.getName());
        ModelSteps.undo(md);
        assertEquals(List.of(g), md.getGridManager().flatten(Grid.class));
    }

    @Test
    void refineAndCoarsenAndUndo() {
        Grid g = box("R", 0, 4, 4);
        PyroMod md = withMeshes(g);
        // A factor of 2 doubles every axis: 4, 4, 2 becomes 8, 8, 4.
        TestSupport.edit(md, "Refine Mesh", undo -> g.taskRefine(undo, 2));
        assertEquals(List.of(8, 8, 4), List.of(g.getXDivisions().length, g.getYDivisions().length, g.getZDivisions().length));
        ModelSteps.undo(md);
        assertEquals(4, g.getXDivisions().length);
        // coarsening by half keeps at least 3 cells (or fewer if the mesh had fewer)
        TestSupport.edit(md, "Coarsen Mesh", undo -> g.taskRefine(undo, 0.5));
        assertEquals(List.of(3, 3, 2), List.of(g.getXDivisions().length, g.getYDivisions().length, g.getZDivisions().length));
    }

    @Test
    void applyMeshRefinementsReplacesTheMeshByItsRefinedParts() {
        Grid a = box("A", 0, 10, 10);
        Grid b = box("B", 10, 14, 4);
        PyroMod md = withMeshes(a, b);
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getGridManager(), zone(3, 6)));
        // The action works on the current selection.
        ModelSteps.select(md, List.of(a, b));
        TestSupport.onEdt(() -> new ActionsMesh.ApplyMeshRefinementsAction().actionPerformed(null));

        // Applying the zone removes it from the model.
        assertTrue(md.getGridManager().flatten(GridRefinement.class).isEmpty());
        // A is cut at the zone's faces; the zone's 3 x 4 x 2 cells become 2x finer on each axis
        assertEquals(List.of("A-01:24", "A-02:32", "Z:192", "B:32"), md.getGridManager().flatten(Grid.class).stream()
                .map(g -> g.getName() + ":" + g.getCellCount()).toList());
        // One undo restores both meshes and the zone.
        ModelSteps.undo(md);
        assertEquals(List.of(a, b), md.getGridManager().flatten(Grid.class));
        assertEquals(1, md.getGridManager().flatten(GridRefinement.class).size());
    }

    @Test
    void refinementZonesAcrossTwoMeshesOrTooNearABorderAreSkippedWithAWarning() throws Exception {
        Grid a = box("A", 0, 10, 10);
        Grid b = box("B", 10, 14, 4);
        // The zone 9..11 m straddles the A/B face at 10 m, and the zone 1..3 m is the one near a
        // border. Each gives exactly one warning and leaves a and b as they were.
        for (GridRefinement z : List.of(zone(9, 11), zone(1, 3))) {
            List<Object> warnings = new ArrayList<>();
            var result = RefinementZoneUtil.refineMeshes(List.of(a, b), List.of(z), warnings::add);
            assertEquals(1, warnings.size());
            assertEquals(List.of(a, b), result.streamLeaves().toList());
        }
    }

    @Test
    void aNewRefinementZoneCountsInItsOwnPreview() throws Exception {
        // The mesh spans 8 m on each axis in 16 cells, so its cells are 0.5 m and it holds 4096
        // cells.
        withMeshes(new Grid("A", new UnitPoint3D(-4, -4, -4, SI.METER), new UnitPoint3D(4, 4, 4, SI.METER), 16, 16, 16));
        // A holder array, so the panel built inside the event-thread lambda can be read outside
        // it.
        GridRefinementPanel[] panel = {null};
        // a new zone: the default 1 m cube at the origin, refined 2x
        TestSupport.onEdt(() -> {
            panel[0] = new GridRefinementPanel();
            panel[0].setValues(null);
        });
        // The labels are private fields, read by name.
        guiLabel inside = Gui.field(panel[0], "d_labMeshesWithinRefinement");
        guiLabel total = Gui.field(panel[0], "d_labTotalCellsInModel");
        // The total is filled in later, so the loop waits until the label ends in a digit, up to
        // 100 * 50 ms = 5 s.
        for (int i = 0; i < 100 && !total.getText().matches(".*\\d"); i++)
            Thread.sleep(50);
        assertEquals("Number of meshes inside refinement: 1", inside.getText());
        // the zone's 8 cells become 64; the rest of the mesh is cut around it
        assertEquals("4152", total.getText().replaceAll("\\D", ""));
    }

    /**
     * The zone spans the full y (0..2) and z (0..1) of the box meshes and refines them 2x.
     */
    static GridRefinement zone(double x0, double x1) {
        return new GridRefinement("Z", new UnitPoint3D(x0, 0, 0, SI.METER), new UnitPoint3D(x1, 2, 1, SI.METER),
                GridRefinement.RefinementAmount.X2);
    }

    @Test
    void openMeshBoundariesPutsOpenVentsOnOuterFacesOnly() {
        Grid a = box("A", 0, 4, 4);
        // B shares A's face at x = 4.
        Grid b = box("B", 4, 8, 4);
        PyroMod md = withMeshes(a, b);
        ModelSteps.select(md, List.of(a));
        // Only A is selected, so only A's faces are considered.
        TestSupport.onEdt(() -> Actions.getOpenGridsAction().actionPerformed(null));
        List<Vent> vents = md.getObstructions().flatten(Vent.class);
        // six faces less the one A shares with B
        assertEquals(5, vents.size());
        // Each vent takes the predefined OPEN surface.
        for (Vent v : vents) assertEquals(md.getSurfaceMgr().get(PredefSurf.OPEN), v.getSurface());
        // One undo removes all five vents.
        ModelSteps.undo(md);
        assertTrue(md.getObstructions().flatten(Vent.class).isEmpty());
    }
}
