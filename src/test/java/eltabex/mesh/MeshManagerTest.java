/*
 * Tests the mesh editor dialog, the mesh alignment check and MPI process assignment, mostly
 * through the MESH records that ModelSteps.exportFds renders. Meshes change either through
 * undoable tasks or through the dialog on the event thread, and deletion is undone to check that
 * the same mesh comes back. The last test changes the app's shared render properties and resets
 * them in a finally block.
 */
package eltabex.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SetNameTask;
import eltabex.gui.grid.GridManagerDlg;
import eltabex.gui.grid.GridPanel;
import eltabex.gui.grid.Validator;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.util.Util;
import eltabex.EltaBex;

import org.jscience.physics.units.SI;
import thunderheadeng.units.UnitPoint3D;

/** Model > Edit Meshes and the MPI process setting, through the exported MESH records. */
class MeshManagerTest {
    @TempDir
    Path tmp;

    /**
     * A mesh spanning y 0–2 and z 0–1 with 4 × 2 cells there; only the x range and x cell count
     * vary, for example (0, 2, 4) gives 0.5 m cells.
     */
    static Grid box(String name, double x0, double x1, int nx) {
        return new Grid(name, new UnitPoint3D(x0, 0, 0, SI.METER), new UnitPoint3D(x1, 2, 1, SI.METER), nx, 4, 2);
    }

    /**
     * Depth-first search that returns the first GridPanel found, or null.
     */
    private static GridPanel findGridPanel(Component c) {
        if (c instanceof GridPanel gp) return gp;
        if (c instanceof Container ct)
            for (Component k : ct.getComponents()) {
                GridPanel gp = findGridPanel(k);
                if (gp != null) return gp;
            }
        return null;
    }

    @Test
    void newEditRenameDeleteMeshFollowInTheExport() throws Exception {
        PyroMod md = ModelSteps.newModel();
        // A mesh with only a name; the export shows the defaults IJK=20,20,6 and x from 0 to 10.
        Grid g = new Grid("MESH");
        // Edit Meshes > New... adds the mesh in one undoable step as its NewAction does
        TestSupport.edit(md, "New Mesh", undo -> AddTask.add(undo, md.getGridManager(), new Grid[] {g}));
        assertTrue(ModelSteps.exportFds(md, tmp).contains("&MESH ID='MESH',IJK=20,20,6,XB=0.000000E+00,1.000000E+01,"));

        GridManagerDlg[] dlg = {null};
        TestSupport.onEdt(() -> {
            dlg[0] = new GridManagerDlg(null);
            dlg[0].init(md.getGridManager(), g);
            // the editor's bounds and cell counts, then the manager's save (Apply)
            findGridPanel(dlg[0].getEditor().getEditorPanel()).setValues(box("x", 1, 5, 8));
            dlg[0].getEditor().commit(g);
        });
        // commit replaced the x divisions with the editor's 8.
        assertEquals(8, g.getXDivisions().length);
        String fds = ModelSteps.exportFds(md, tmp);
        // IJK and all six bounds come from box("x", 1, 5, 8): x 1–5, y 0–2, z 0–1.
        assertTrue(fds.contains("IJK=8,4,2,XB=1.000000E+00,5.000000E+00,0.000000E+00,2.000000E+00,0.000000E+00,1.000000E+00/"), fds);

        // Rename: the name the rename action validates, then its task
        String name = Util.validateName(md, g, "ROOM");
        TestSupport.edit(md, "Rename", undo -> SetNameTask.setName(undo, g, name));
        assertTrue(ModelSteps.exportFds(md, tmp).contains("&MESH ID='ROOM'"));

        TestSupport.onEdt(() -> {
            // The list is refreshed from the manager so g can be selected in it.
            dlg[0].getList().updateModelView(md.getGridManager());
            dlg[0].getList().select(g);
            dlg[0].doDeleteCurrentItem();
        });
        assertTrue(md.getGridManager().flatten(Grid.class).isEmpty());
        assertFalse(ModelSteps.exportFds(md, tmp).contains("&MESH"));
        ModelSteps.undo(md);
        // Undo brings back the same Grid object, not a copy.
        assertEquals(List.of(g), md.getGridManager().flatten(Grid.class));
        TestSupport.onEdt(() -> dlg[0].dispose());
    }

    @Test
    void alignmentCheckFlagsTouchingMeshesWithDifferentCells() {
        // Mesh a has x cells of 2/4 = 0.5 m; sameCells touches it at x = 2 with the same cells.
        // finer has 3 y cells over 2 m (0.667 m) against a's 0.5 m.
        Grid a = box("A", 0, 2, 4);
        Grid sameCells = box("B", 2, 4, 4);
        Grid finer = new Grid("C", new UnitPoint3D(2, 0, 0, SI.METER), new UnitPoint3D(4, 2, 1, SI.METER), 4, 3, 2);
        assertTrue(Validator.getValidity(List.of(a, sameCells), a).isValid());
        Validator.Alignment bad = Validator.getValidity(List.of(a, finer), a);
        assertFalse(bad.isValid());
        // Only the touching mesh whose cells differ is reported.
        assertEquals(List.of(finer), bad.unalignedTouch);
    }

    @Test
    void mpiProcessesReachTheMeshRecords() throws Exception {
        List<Grid> grids = new ArrayList<>();
        // Cells per mesh are nx × 4 × 2: 80, 80, 320, 80.
        for (int cells : new int[] {10, 10, 40, 10})
            grids.add(box("M" + cells, 0, 1, cells));
        // BASIC groups meshes into contiguous runs of about equal cell count, NONE gives each its own
        assertEquals(List.of(0, 0, 1, 1), List.of(toList(GridProcessUtil.assignProcesses(grids, 2, GridProcessUtil.PREF.BASIC))));
        // NONE gives each mesh its own process, whatever count is passed.
        assertEquals(List.of(0, 1, 2, 3), List.of(toList(GridProcessUtil.assignProcesses(grids, 2, GridProcessUtil.PREF.NONE))));

        PyroMod md = ModelSteps.newModel();
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getGridManager(), List.of(box("A", 0, 2, 4), box("B", 2, 4, 4))));
        FDSRenderProps props = EltaBex.getApp().getFDSRenderProps();
        // The render properties are the app's shared ones, so they are reset in finally.
        props.setMPIProcessRule(GridProcessUtil.PROC_COUNT.PER_CORE);
        props.setGridProcessSetting(GridProcessUtil.PREF.BASIC);
        try {
            // The MPI-run origin writes MPI_PROCESS; the default origin used on the next line
            // writes none.
            String fds = ModelSteps.exportFds(md, tmp, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI);
            assertTrue(fds.contains("MPI_PROCESS=0"), fds);
            assertFalse(ModelSteps.exportFds(md, tmp).contains("MPI_PROCESS"));
        } finally {
            // Resets to NONE and PER_MESH even if an assertion fails.
            props.setGridProcessSetting(GridProcessUtil.PREF.NONE);
            props.setMPIProcessRule(GridProcessUtil.PROC_COUNT.PER_MESH);
        }
    }

    /**
     * Boxes the ints so that List.of over the Integer array compares equal to List.of(0, 0, 1, 1).
     */
    private static Integer[] toList(int[] a) {
        Integer[] r = new Integer[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[i];
        return r;
    }
}
