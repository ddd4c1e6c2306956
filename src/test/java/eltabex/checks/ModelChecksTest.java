/*
 * Tests model checks two ways: through the dialogs, driven by Gui helpers that click buttons and
 * wait for dialogs, and directly through ModelCheck.getModelWarnings on checks built in code.
 * Objects go into the model through add as one undoable edit that routes each object by type: a
 * Grid to the grid manager, a Vent to obstructions, and anything else is cast to ModelCheck.
 * Record checks match against the record lines the model writes, and surface checks match against
 * the surfaces used by enabled objects. The library test changes the shared last-library
 * preference and restores it afterwards.
 */
package eltabex.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelWarning;
import eltabex.domain.auditing.RecordCheckDesc;
import eltabex.domain.auditing.RecordCheckDesc.Op;
import eltabex.domain.auditing.RecordCheckDesc.Row;
import eltabex.domain.auditing.ResultsEmptyCondition;
import eltabex.domain.auditing.SurfaceCheckDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.auditing.ModelCheckEditor;
import eltabex.gui.auditing.ModelCheckLibraryDlg;
import eltabex.gui.auditing.ModelCheckManagerDlg;
import eltabex.gui.auditing.RunModelCheckDlg;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.views.Gui;

import thunderheadeng.gui.guiComboBox;

/** Model checks: new checks, running them, libraries, and the rules' pass and fail paths. */
class ModelChecksTest {
    @TempDir
    Path tmp;

    /**
     * All objects are added in one edit, so they form one undo step. An object that is not a Grid,
     * Vent or ModelCheck fails the cast.
     */
    private static void add(PyroMod md, Object... objs) {
        TestSupport.edit(md, "Add", undo -> {
            for (Object o : objs) {
                if (o instanceof Grid g)
                    AddTask.add(undo, md.getGridManager(), g);
                else if (o instanceof Vent v)
                    AddTask.add(undo, md.getObstructions(), v);
                else
                    AddTask.add(undo, md.getModelCheckMgr(), (ModelCheck) o);
            }
        });
    }

    /**
     * A check with an empty description and a ResultsEmptyCondition. Every given row must hold for
     * a record to be reported.
     */
    private static ModelCheck recordCheck(String name, String type, Row... rows) {
        return new ModelCheck(name, "", new ResultsEmptyCondition(), new RecordCheckDesc(type, List.of(rows)));
    }

    /**
     * Number of warnings the check raises against the model, which is one per matching object in
     * these tests.
     */
    private static int warnings(PyroMod md, ModelCheck c) {
        return c.getModelWarnings(md).size();
    }

    @Test
    void newChecksOfEachKindFromTheManager() throws Exception {
        PyroMod md = TestSupport.newModel();
        ModelCheckManagerDlg[] dlg = {null};
        TestSupport.onEdt(() -> {
            dlg[0] = new ModelCheckManagerDlg(null);
            dlg[0].init(md.getModelCheckMgr(), null);
        });
        // One round per kind. The created check's name is the kind followed by " Check", in
        // creation order.
        for (String kind : List.of(ModelCheckEditor.SURFACE_CHECK, ModelCheckEditor.RECORD_CHECK)) {
            // Queued so this thread can go on to wait for the dialog that New... opens.
            Gui.clickLater(dlg[0], "New...");
            Dialog nd = Gui.waitForDialog("New Model Check");
            TestSupport.onEdt(() -> Gui.find(nd, guiComboBox.class, c -> true).setSelectedItem(kind));
            Gui.click(nd, "OK");
            // The pause and the empty event-thread run let the events that follow OK finish before
            // the next round or the assertions.
            Thread.sleep(100);
            TestSupport.onEdt(() -> { });
        }
        List<ModelCheck> checks = md.getModelCheckMgr().flatten(ModelCheck.class);
        assertEquals(List.of(ModelCheckEditor.SURFACE_CHECK + " Check", ModelCheckEditor.RECORD_CHECK + " Check"),
                checks.stream().map(ModelCheck::getName).toList());
        assertInstanceOf(SurfaceCheckDesc.class, checks.get(0).getCheckDesc());
        assertInstanceOf(RecordCheckDesc.class, checks.get(1).getCheckDesc());
        // A new check has nothing to look for yet: it finds nothing.
        assertTrue(checks.get(0).getModelWarnings(md).isEmpty());
        assertTrue(checks.get(1).getModelWarnings(md).isEmpty());
        TestSupport.onEdt(dlg[0]::dispose);
    }

    @Test
    void runModelChecksShowsTheBrokenRulesOnly() {
        PyroMod md = TestSupport.newModel();
        add(md, new Grid("BIG"), recordCheck("No BIG mesh", "MESH", new Row("ID", Op.EQ, "BIG")),
                recordCheck("No HUGE mesh", "MESH", new Row("ID", Op.EQ, "HUGE")));
        // Only BIG exists, so the BIG rule breaks and the HUGE rule does not: one row.
        assertEquals(1, runDlgRows(md));
        // With the mesh deleted, no rule is broken and the table is empty.
        TestSupport.edit(md, "Remove", undo -> eltabex.domain.tasks.DeleteTask.delete(undo, md.getGridManager().flatten(Grid.class)));
        assertEquals(0, runDlgRows(md));
    }

    private static int runDlgRows(PyroMod md) {
        RunModelCheckDlg[] dlg = {null};
        TestSupport.onEdt(() -> dlg[0] = new RunModelCheckDlg(null, md));
        // process is called from the test thread; it runs the checks the dialog lists.
        dlg[0].process();
        int[] rows = {-1};
        TestSupport.onEdt(() -> {
            // Row count of the first JTable found in the dialog.
            rows[0] = Gui.find(dlg[0].getContentPane(), JTable.class, t -> true).getRowCount();
            dlg[0].dispose();
        });
        return rows[0];
    }

    @Test
    void aLibrarySavedFromOneModelLoadsIntoAnother() throws Exception {
        PyroMod md = TestSupport.newModel();
        ModelCheck check = recordCheck("Mesh named BIG", "MESH", new Row("ID", Op.EQ, "BIG"));
        add(md, check);
        File lib = tmp.resolve("checks.pslib").toFile();
        // An empty library file, with the preference pointed at it, makes the dialog start from an
        // empty library.
        try (ObjectOutputStream oos = new EltaBexObjectOutputStream(Files.newOutputStream(lib.toPath()))) {
            oos.writeObject(new ArrayList<ModelCheck>());
        }
        // The old value is restored in finally, because the preferences belong to the shared
        // application instance.
        String lastLib = EltaBex.getApp().getPrefs().get(PyroPrefs.PREF_LASTLIBRARY);
        EltaBex.getApp().getPrefs().set(PyroPrefs.PREF_LASTLIBRARY, lib.getAbsolutePath());
        try {
            saveAndLoad(md, check);
        }
        finally {
            EltaBex.getApp().getPrefs().set(PyroPrefs.PREF_LASTLIBRARY, lastLib);
        }
    }

    private static void saveAndLoad(PyroMod md, ModelCheck check) throws Exception {

        ModelCheckLibraryDlg[] dlg = {null};
        TestSupport.onEdt(() -> {
            dlg[0] = new ModelCheckLibraryDlg(null, EltaBex.getApp());
            // List 0 holds the model's checks and list 1 the library's. The only model check is
            // selected for the library.
            lists(dlg[0]).get(0).setSelectedIndex(0);
        });
        Gui.click(dlg[0], "Add to Library >>");
        Gui.click(dlg[0], "Save");
        TestSupport.onEdt(dlg[0]::dispose);

        // A newly reset model from the test instance, which must start without checks so the
        // library alone supplies them.
        PyroMod other = TestSupport.newModel();
        assertTrue(other.getModelCheckMgr().flatten().isEmpty());
        TestSupport.onEdt(() -> {
            dlg[0] = new ModelCheckLibraryDlg(null, EltaBex.getApp());
            assertEquals(1, lists(dlg[0]).get(1).getModel().getSize());
            lists(dlg[0]).get(1).setSelectedIndex(0);
        });
        Gui.click(dlg[0], "<< Add to Model");
        TestSupport.onEdt(dlg[0]::dispose);
        List<ModelCheck> loaded = other.getModelCheckMgr().flatten(ModelCheck.class);
        assertEquals(1, loaded.size());
        assertEquals(check, loaded.get(0));
        // Checks added from the library end up as the model's selection.
        assertEquals(Set.copyOf(loaded), other.getSelectionModel().getSelection());
        // Adding a BIG mesh shows that the loaded check still finds what it was built to find.
        add(other, new Grid("BIG"));
        assertEquals(1, warnings(other, loaded.get(0)));
    }

    @SuppressWarnings("unchecked")
    private static List<JList<ModelCheck>> lists(ModelCheckLibraryDlg dlg) {
        List<JList<ModelCheck>> l = new ArrayList<>();
        for (JList<?> j : Gui.all(dlg.getContentPane(), JList.class))
            l.add((JList<ModelCheck>) j);
        return l;
    }

    @Test
    void recordRowsPassAndFail() {
        PyroMod md = TestSupport.newModel();
        add(md, new Grid("OFFICE"));
        // the mesh writes &MESH ID='OFFICE' IJK=... XB=...
        assertEquals(1, warnings(md, recordCheck("c", "MESH", new Row("id", Op.CONTAINS, "fic"))));
        assertEquals(0, warnings(md, recordCheck("c", "MESH", new Row("ID", Op.CONTAINS, "LAB"))));
        // Type "&mesh" still matches MESH records, and EQ with the quotes included matches the
        // quoted value.
        assertEquals(1, warnings(md, recordCheck("c", "&mesh", new Row("ID", Op.EQ, "'OFFICE'"))));
        // The type limits the records looked at, so the mesh is not an OBST match.
        assertEquals(0, warnings(md, recordCheck("c", "OBST", new Row("ID", Op.EQ, "OFFICE"))));
        assertEquals(0, warnings(md, recordCheck("c", "MESH", new Row("ID", Op.NE, "OFFICE"))));
        // a field the record does not have: set fails, not set and "not equal" hold
        assertEquals(0, warnings(md, recordCheck("c", "MESH", new Row("MULT_ID", Op.SET, ""))));
        assertEquals(1, warnings(md, recordCheck("c", "MESH", new Row("MULT_ID", Op.NOT_SET, ""))));
        assertEquals(1, warnings(md, recordCheck("c", "MESH", new Row("MULT_ID", Op.NE, "X"))));
        // A comparison on a missing field fails, unlike NE.
        assertEquals(0, warnings(md, recordCheck("c", "MESH", new Row("MULT_ID", Op.LT, "1"))));
        // numbers in a list: any entry may match; every row must hold
        assertEquals(1, warnings(md, recordCheck("c", "MESH", new Row("XB", Op.GE, "0"), new Row("ID", Op.SET, ""))));
        // No XB entry exceeds 1e6.
        assertEquals(0, warnings(md, recordCheck("c", "MESH", new Row("XB", Op.GT, "1e6"))));
        // The XB row holds but the ID row does not, so the record is not reported.
        assertEquals(0, warnings(md, recordCheck("c", "MESH", new Row("XB", Op.GE, "0"), new Row("ID", Op.EQ, "LAB"))));
        // A check with no rows reports nothing.
        assertEquals(0, warnings(md, recordCheck("c", "MESH")));
        // any record type
        assertEquals(1, warnings(md, recordCheck("c", "", new Row("ID", Op.EQ, "OFFICE"))));
        ModelWarning w = recordCheck("Named", "MESH", new Row("ID", Op.EQ, "OFFICE")).getModelWarnings(md).iterator().next();
        // The warning names the mesh as its cause.
        assertEquals(List.of(md.getGridManager().flatten(Grid.class).get(0)), w.causeObjs);
    }

    @Test
    void surfaceModesPassAndFail() {
        PyroMod md = TestSupport.newModel();
        // A vent on the predefined OPEN surface, so OPEN is used and MIRROR is not.
        Vent open = new Vent("OPENING", md.getSurfaceMgr().get(PredefSurf.OPEN));
        add(md, open);
        String openName = md.getSurfaceMgr().get(PredefSurf.OPEN).getName();
        String mirror = md.getSurfaceMgr().get(PredefSurf.MIRROR).getName();
        // Runs a surface check with a null condition and counts its warnings.
        java.util.function.BiFunction<SurfaceCheckDesc.Mode, Set<String>, Integer> run = (mode, names) ->
                new ModelCheck("s", "", null, new SurfaceCheckDesc(mode, names)).getModelWarnings(md).size();

        // USES_LISTED reports the vent that uses a listed surface; USES_UNLISTED reports it only
        // when its surface is off the list.
        assertEquals(1, run.apply(SurfaceCheckDesc.Mode.USES_LISTED, Set.of(openName)));
        assertEquals(0, run.apply(SurfaceCheckDesc.Mode.USES_LISTED, Set.of(mirror)));
        assertEquals(0, run.apply(SurfaceCheckDesc.Mode.USES_UNLISTED, Set.of(openName)));
        assertEquals(1, run.apply(SurfaceCheckDesc.Mode.USES_UNLISTED, Set.of(mirror)));
        // unused: the listed mirror surface and a name not in the model; the used one passes
        assertEquals(2, run.apply(SurfaceCheckDesc.Mode.UNUSED, Set.of(openName, mirror, "NO SUCH SURF")));
        // a disabled object is not looked at
        TestSupport.onEdt(() -> open.setEnabled(false));
        // After the vent is disabled, the same check that reported one finds nothing.
        assertEquals(0, run.apply(SurfaceCheckDesc.Mode.USES_LISTED, Set.of(openName)));
    }
}
