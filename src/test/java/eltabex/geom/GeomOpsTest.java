/*
 * Checks geometry edits on a model and that undo reverses each of them. Each test builds a fresh
 * model and adds box obstructions through the helpers below, each wrapped as one undoable edit. It
 * then runs a transform, group, explode, rasterize, visibility, enable or force-write task.
 * Results are checked as bounds strings or as exported FDS text, and ModelSteps.undo follows so
 * the test can check that the prior state returns. Bounds are compared as two-decimal text, so
 * rounding noise below 0.005 m does not fail an assertion.
 */
package eltabex.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ExplodeTask;
import eltabex.domain.tasks.GroupGeomTask;
import eltabex.domain.tasks.RasterizeTask;
import eltabex.domain.tasks.SetEnabledSomeObjsTask;
import eltabex.domain.tasks.SetForceWriteTask;
import eltabex.domain.tasks.ShowAllGeomTask;
import eltabex.domain.tasks.ShowSomeGeomTask;
import eltabex.domain.tasks.TransformTask;
import eltabex.mesh.ModelSteps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Transforms, group and explode, convert to blocks, hide/show, enable, force write; each undoes. */
class GeomOpsTest {
    /**
     * JUnit injects a fresh temporary directory for each test, where the imported and exported FDS
     * files are written.
     */
    @TempDir
    Path tmp;

    /**
     * Builds an obstruction whose geometry is one axis-aligned box node, with the model's default
     * surface as its only surface. It is not yet part of the model; add does that.
     */
    static Obstruction block(PyroMod md, String name, AABox b) {
        return new Obstruction(name, GeomNodeUtil.newNode(new AABoxGeom(b)), new Surface[] {md.getDefaultSurface()});
    }

    /**
     * All objects go in as one "Add" edit, so a single undo removes them together. toArray into
     * Obstruction[] fails with ArrayStoreException if an argument is not an Obstruction, and
     * List.of rejects null arguments.
     */
    static void add(PyroMod md, Object... objs) {
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getObstructions(), List.of(objs).toArray(new Obstruction[0])));
    }

    /**
     * The order is the x pair, then the y pair, then the z pair, not min corner then max corner.
     * For example, AABox(0,0,0,1,1,1) gives "0.00,1.00,0.00,1.00,0.00,1.00".
     */
    static String bounds(Obstruction o) {
        AABox b = o.getBounds();
        return String.format("%.2f,%.2f,%.2f,%.2f,%.2f,%.2f", b.getMinX(), b.getMaxX(), b.getMinY(), b.getMaxY(), b.getMinZ(), b.getMaxZ());
    }

    /**
     * As the tests show, with copies 0 the objects themselves move, while with n > 0 the originals
     * stay and n copies are added, the k-th shifted k times the offset.
     */
    static void transform(PyroMod md, List<? extends IPyroObject> objs, int copies, IntFunction<ITransform> xf) {
        TestSupport.edit(md, "Transform", undo -> TransformTask.transform(undo, md, objs, copies, xf));
    }

    /**
     * Coordinates are in metres.
     */
    static UnitPoint3D pt(double x, double y, double z) {
        return new UnitPoint3D(x, y, z, SI.METER);
    }

    @Test
    void translateMovesOrAddsCopiesOneOffsetApart() {
        PyroMod md = ModelSteps.newModel();
        Obstruction o = block(md, "B", new AABox(0, 0, 0, 1, 1, 1));
        add(md, o);
        // With no copies, o itself moves: x 0..1 shifted by 2 becomes 2..3, and y and z stay as
        // they were.
        transform(md, List.of(o), 0, TransformTask.translate(pt(2, 0, 0)));
        assertEquals("2.00,3.00,0.00,1.00,0.00,1.00", bounds(o));
        ModelSteps.undo(md);
        assertEquals("0.00,1.00,0.00,1.00,0.00,1.00", bounds(o));

        // copies keep the name (geometry is not keyed by name), so each must be added
        transform(md, List.of(o), 2, TransformTask.translate(pt(0, 0, 1)));
        // The list is sorted before comparing because only the set of boxes matters, not where the
        // copies sit in the tree. With an offset of 1 in z, the copies span z 1..2 and 2..3.
        List<Obstruction> all = md.getObstructions().flatten(Obstruction.class);
        assertEquals(List.of("0.00,1.00,0.00,1.00,0.00,1.00", "0.00,1.00,0.00,1.00,1.00,2.00", "0.00,1.00,0.00,1.00,2.00,3.00"),
                all.stream().map(GeomOpsTest::bounds).sorted().toList());
        ModelSteps.undo(md);
        // One undo removes both copies, leaving only the original instance.
        assertEquals(List.of(o), md.getObstructions().flatten(Obstruction.class));
    }

    @Test
    void copiesOfAMeshAndADeviceComeInShiftedUnderNewNames() throws Exception {
        PyroMod md = ModelSteps.newModel();
        // The input has one 4x4x4 mesh on the unit cube and one temperature device at its centre.
        Path f = Files.writeString(tmp.resolve("in.fds"),
                "&MESH ID='M1', IJK=4,4,4, XB=0.0,1.0,0.0,1.0,0.0,1.0 /\n&DEVC ID='TC-1', QUANTITY='TEMPERATURE', XYZ=0.5,0.5,0.5 /\n&TAIL /\n");
        TestSupport.edit(md, "Import", undo -> md.readFDS6File(f.toString(), true));
        // These are the only mesh and the only device the import creates.
        List<IPyroObject> objs = List.of(md.getGridManager().flatten().get(0), md.getDevices().flatten().get(0));
        transform(md, objs, 1, TransformTask.translate(pt(2, 0, 0)));
        String fds = ModelSteps.exportFds(md, tmp);
        // y and z extents as the exporter prints them; both meshes share them because the shift
        // only moves x.
        String yz = "0.000000E+00,1.000000E+00,0.000000E+00,1.000000E+00/";
        // The originals are still written at their place: the copy did not move them.
        assertTrue(fds.contains("&MESH ID='M1',IJK=4,4,4,XB=0.000000E+00,1.000000E+00," + yz), fds);
        assertTrue(fds.contains("&DEVC ID='TC-1',XYZ=5.000000E-01,5.000000E-01,"), fds);
        // The copies take new IDs, M1 becoming M2 and TC-1 becoming TC-2, and are shifted 2 m: the
        // mesh spans x 2..3 and the device x is 0.5 + 2 = 2.5.
        assertTrue(fds.contains("&MESH ID='M2',IJK=4,4,4,XB=2.000000E+00,3.000000E+00," + yz), fds);
        assertTrue(fds.contains("&DEVC ID='TC-2',XYZ=2.500000E+00,5.000000E-01,"), fds);
    }

    @Test
    void rotateScaleAndMirrorAboutTheirBase() {
        PyroMod md = ModelSteps.newModel();
        Obstruction o = block(md, "B", new AABox(1, 0, 0, 2, 1, 1));
        add(md, o);
        // A 90 degree turn about z through the origin maps (x, y) to (-y, x), so x 1..2, y 0..1
        // becomes x -1..0, y 1..2.
        transform(md, List.of(o), 0, TransformTask.rotate(pt(0, 0, 0), new Vector3d(0, 0, 1), new UnitDouble(90, NonSI.DEGREE_ANGLE)));
        assertEquals("-1.00,0.00,1.00,2.00,0.00,1.00", bounds(o));
        ModelSteps.undo(md);
        // Scaling by (2, 3, 1) about (1, 0, 0) maps x 1..2 to 1 + 2*(0..1) = 1..3 and y 0..1 to
        // 0..3, leaving z as it is.
        transform(md, List.of(o), 0, TransformTask.scale(pt(1, 0, 0), new Vector3d(2, 3, 1)));
        assertEquals("1.00,3.00,0.00,3.00,0.00,1.00", bounds(o));
        ModelSteps.undo(md);
        // mirror copy in the plane x = 3
        transform(md, List.of(o), 1, TransformTask.mirror(new UnitDouble(3, SI.METER), null, null));
        assertEquals(List.of("1.00,2.00,0.00,1.00,0.00,1.00", "4.00,5.00,0.00,1.00,0.00,1.00"),
                md.getObstructions().flatten(Obstruction.class).stream().map(GeomOpsTest::bounds).sorted().toList());
        ModelSteps.undo(md);
        // Undo removes the mirror copy and leaves the original at its first bounds.
        assertEquals("1.00,2.00,0.00,1.00,0.00,1.00", bounds(o));
    }

    @Test
    void groupMergesIntoOneObstructionAndExplodeSplitsIt() {
        PyroMod md = ModelSteps.newModel();
        Obstruction a = block(md, "A", new AABox(0, 0, 0, 1, 1, 1));
        Obstruction b = block(md, "B", new AABox(2, 0, 0, 3, 1, 1));
        add(md, a, b);
        // The task runs through the task manager on the event thread rather than through
        // TestSupport.edit. The merged obstruction's bounds are the union of the two boxes, x
        // 0..3.
        TestSupport.onEdt(() -> md.getTaskManager().exec(new GroupGeomTask(md, List.of(a, b), GroupGeomTask.ConvertType.OBSTRUCTION)));
        List<Obstruction> merged = md.getObstructions().flatten(Obstruction.class);
        assertEquals(1, merged.size());
        assertEquals("0.00,3.00,0.00,1.00,0.00,1.00", bounds(merged.get(0)));

        // Explode turns the merged obstruction back into two with the original boxes.
        TestSupport.onEdt(() -> md.getTaskManager().exec(new ExplodeTask(md, merged)));
        assertEquals(List.of("0.00,1.00,0.00,1.00,0.00,1.00", "2.00,3.00,0.00,1.00,0.00,1.00"),
                md.getObstructions().flatten(Obstruction.class).stream().map(GeomOpsTest::bounds).sorted().toList());
        // The first undo reverses the explode and the second reverses the group, bringing back the
        // original a and b instances in order.
        ModelSteps.undo(md);
        ModelSteps.undo(md);
        assertEquals(List.of(a, b), md.getObstructions().flatten(Obstruction.class));
    }

    @Test
    void convertToBlocksSnapsToTheMeshCells() {
        PyroMod md = ModelSteps.newModel();
        // The mesh has 8, 8 and 4 cells over 4, 4 and 2 m, so every cell is 0.5 m on each axis.
        TestSupport.edit(md, "Mesh", undo -> AddTask.add(undo, md.getGridManager(), new Grid("M", pt(0, 0, 0), pt(4, 4, 2), 8, 8, 4)));
        Obstruction o = block(md, "B", new AABox(0.1, 0.2, 0, 1.4, 1.9, 1));
        add(md, o);
        // rotated 45 degrees the box is no block: it becomes mesh-aligned blocks
        transform(md, List.of(o), 0, TransformTask.rotate(pt(2, 2, 0), new Vector3d(0, 0, 1), new UnitDouble(45, NonSI.DEGREE_ANGLE)));
        // Default rasterization options.
        TestSupport.onEdt(() -> md.getTaskManager().exec(new RasterizeTask(md, List.of(o), new RasterizationOptions())));
        List<Obstruction> blocks = md.getObstructions().flatten(Obstruction.class);
        // Guards against the loop below passing with nothing to check.
        assertTrue(!blocks.isEmpty());
        // Every face must lie on a 0.5 m cell line. For example, 1.50 % 0.5 = 0, while 1.30 would
        // fail.
        for (Obstruction b : blocks)
            for (String v : bounds(b).split(","))
                assertEquals(0, Double.parseDouble(v) % 0.5, 1e-9, bounds(b));
        // One undo reverses only the rasterize step, so the rotated o comes back as the only
        // obstruction.
        ModelSteps.undo(md);
        assertEquals(List.of(o), md.getObstructions().flatten(Obstruction.class));
    }

    @Test
    void hideShowEnableAndForceWriteReachTheViewAndTheExport() throws Exception {
        PyroMod md = ModelSteps.newModel();
        Obstruction a = block(md, "A", new AABox(0, 0, 0, 1, 1, 1));
        Obstruction b = block(md, "B", new AABox(2, 0, 0, 3, 1, 1));
        add(md, a, b);
        // The snapshot is taken while a is still shown, so performing it later returns a to the
        // shown state.
        UndoFramework.UndoOp restoreShown = md.undoStack().getRestoreAll(a);
        TestSupport.edit(md, "Hide", undo -> ShowSomeGeomTask.taskSetVisibility(undo, md, List.of(a), false));
        assertFalse(a.isVisible());
        assertTrue(b.isVisible());
        // restoring a from its shown state reports the visibility change to the views
        List<Boolean> told = new ArrayList<>();
        // Records for every event whether it reports a visibility change on a; other events add
        // false, so only a true entry counts.
        IEventObserver observer = e -> told.add(e.isChanged(a, PyroMod.EVT_VISIBILITY_CHANGED));
        md.getEvents().addObserver(observer);
        TestSupport.edit(md, "Restore", undo -> restoreShown.perform());
        // Removed at once so that later edits do not add entries.
        md.getEvents().removeObserver(observer);
        assertTrue(a.isVisible());
        assertTrue(told.contains(true), told.toString());
        TestSupport.edit(md, "Hide", undo -> ShowSomeGeomTask.taskSetVisibility(undo, md, List.of(a), false));
        // Show All also reverses a hide made through ShowSomeGeomTask.
        TestSupport.edit(md, "Show All", undo -> ShowAllGeomTask.showAllGeom(undo, md));
        assertTrue(a.isVisible());

        // A disabled obstruction is left out of the export while the other one is still written.
        TestSupport.edit(md, "Disable", undo -> SetEnabledSomeObjsTask.setEnabledSomeObjs(undo, md, List.of(a), false));
        String fds = ModelSteps.exportFds(md, tmp);
        assertFalse(fds.contains("&OBST ID='A'"));
        assertTrue(fds.contains("&OBST ID='B'"));
        ModelSteps.undo(md);
        // Undo re-enables a, so it is written again.
        assertTrue(ModelSteps.exportFds(md, tmp).contains("&OBST ID='A'"));

        // a surface nothing uses is written only when forced
        Surface unused = new Surface("UNUSED");
        // Adding the surface to the manager alone does not get it exported.
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getSurfaceMgr(), unused));
        assertFalse(ModelSteps.exportFds(md, tmp).contains("&SURF ID='UNUSED'"));
        TestSupport.edit(md, "Force Write", undo -> SetForceWriteTask.setForceWrite(undo, true, unused));
        assertTrue(ModelSteps.exportFds(md, tmp).contains("&SURF ID='" + unused.getName() + "'"));
        // Undo clears the flag, so the unused surface is dropped from the export again.
        ModelSteps.undo(md);
        assertFalse(ModelSteps.exportFds(md, tmp).contains("&SURF ID='" + unused.getName() + "'"));
    }
}
