package eltabex.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.Actions;
import eltabex.views.Gui;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Split and partitioned meshes keep the mesh's bounds and cell lines, so their faces still meet. */
class SplitBoundsTest {
    /** Runs a mesh action, sets the one value field of its dialog and presses OK. */
    @SuppressWarnings("unchecked")
    private static void runWithDialog(PyroMod md, List<Grid> sel, javax.swing.Action a, String title, Object value) throws Exception {
        ModelSteps.select(md, sel);
        // The action is queued without waiting, because its dialog blocks. This lets the test
        // thread go on to wait for the dialog.
        SwingUtilities.invokeLater(() -> a.actionPerformed(null));
        Dialog dlg = Gui.waitForDialog(title);
        // The predicate accepts any field, so the dialog's first ValueField gets the value.
        TestSupport.onEdt(() -> ((ValueField<Object>) Gui.find(dlg, ValueField.class, f -> true)).setValue(value));
        Gui.click(dlg, "OK");
        // An empty EDT task queued after the click, so the model is read only after the events the
        // click queued have run.
        TestSupport.onEdt(() -> { });
    }

    private static List<Grid> parts(PyroMod md, String name) {
        // The "-" suffix keeps the original mesh out if it was not cut.
        return md.getGridManager().flatten(Grid.class).stream().filter(g -> g.getName().startsWith(name + "-")).toList();
    }

    private static AABox box(Grid g) {
        return new AABox(g.getMinPoint().getValue(SI.METER), g.getMaxPoint().getValue(SI.METER));
    }

    /** The parts together span the mesh exactly, and each part's cell lines are the mesh's own. */
    private static void assertKeepsBoundsAndLines(Grid orig, List<Grid> parts) {
        AABox union = new AABox();
        for (Grid p : parts) {
            union.add(box(p));
            for (int axis = 0; axis < 3; axis++) {
                // indexOfSubList requires the part's lines to be one unbroken run of the mesh's
                // lines, with no line added or skipped. UnitDouble equality is exact.
                List<UnitDouble> lines = Arrays.asList(orig.getLinePositions(axis));
                List<UnitDouble> own = Arrays.asList(p.getLinePositions(axis));
                assertTrue(Collections.indexOfSubList(lines, own) >= 0, p.getName() + " axis " + axis + ": " + own);
            }
        }
        assertEquals(box(orig), union, orig.getName());
    }

    @Test
    void openMeshBoundariesAfterSplitAndPartitionAddsOnlyOuterFaces() throws Exception {
        // The cells are 0.1 m on every axis.
        Grid a = new Grid("RoomA", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 3, 2.4, SI.METER), 40, 30, 24);
        Grid b = new Grid("RoomB", new UnitPoint3D(4, 0, 0, SI.METER), new UnitPoint3D(8, 3, 2.4, SI.METER), 40, 30, 24);
        PyroMod md = ModelSteps.newModel();
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getGridManager(), List.of(a, b)));

        // Model > Split Mesh at X = 1.55 (only RoomA is cut), then Model > Partition Mesh of RoomB in three
        runWithDialog(md, List.of(a, b), Actions.SPLIT_MESH_ACTION, "Split Mesh", new UnitDouble(1.55, SI.METER));
        runWithDialog(md, List.of(b), Actions.PARTITION_MESH_ACTION, "Partition Mesh", 3);
        assertEquals(2, parts(md, "RoomA").size());
        assertEquals(3, parts(md, "RoomB").size());
        assertKeepsBoundsAndLines(a, parts(md, "RoomA"));
        assertKeepsBoundsAndLines(b, parts(md, "RoomB"));

        ModelSteps.select(md, md.getGridManager().flatten(Grid.class));
        TestSupport.onEdt(() -> Actions.getOpenGridsAction().actionPerformed(null));
        // 22 = 2 x faces (RoomA's XMIN, RoomB's XMAX) + 4 faces × 5 meshes. The faces between
        // parts and between the rooms get no vent.
        List<Vent> vents = md.getObstructions().flatten(Vent.class);
        for (Vent v : vents) {
            AABox vb = v.getBounds();
            // Exactly one zero extent means the vent is a face, not a box, line or point.
            long flat = java.util.stream.DoubleStream.of(vb.getWidth(), vb.getDepth(), vb.getHeight()).filter(d -> d == 0).count();
            assertEquals(1, flat, v.getName() + " " + vb);
        }
        // the outer faces of the two rooms: XMIN, XMAX, and YMIN, YMAX, ZMIN, ZMAX of each of the 5 meshes
        assertEquals(22, vents.size());
    }
}
