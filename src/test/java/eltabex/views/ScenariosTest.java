/*
 * Each test calls setUp itself; it is not run by JUnit. setUp builds a model with one mesh, a vent
 * named SUPPLY on the default surface, and a second scenario, "No Supply", all added in one
 * undoable edit. Disabling the vent while a scenario is active records it in that scenario's
 * disabled list, and activating a scenario applies its list to each object's enabled flag. The
 * tests cover undo of an activation, re-enabling after a rename, a save and reopen of the .psm
 * file, and an export that writes one FDS input file per scenario into separate directories.
 */
package eltabex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.geom.Vent;
import eltabex.domain.scenario.ActivateAction;
import eltabex.domain.scenario.Scenario;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SetEnabledSomeObjsTask;
import eltabex.gui.actions.FdsIoUtil;
import eltabex.io.fds.FDSRenderer;

/** Scenarios: switching, objects disabled in one scenario only, one FDS file per scenario. */
class ScenariosTest {
    @TempDir
    Path tmp;

    private PyroMod md;
    private Vent vent;
    private Scenario other;

    /**
     * All three objects go into one edit, so a single undo would remove them together.
     */
    private void setUp() {
        md = TestSupport.newModel();
        vent = new Vent("SUPPLY", md.getDefaultSurface());
        other = new Scenario("No Supply");
        TestSupport.edit(md, "Add", undo -> {
            AddTask.add(undo, md.getGridManager(), new Grid("MESH"));
            AddTask.add(undo, md.getObstructions(), vent);
            AddTask.add(undo, md.getScenarios(), other);
        });
    }

    private void activate(Scenario s) {
        TestSupport.onEdt(() -> ActivateAction.doActivateScenario(md, s));
    }

    /**
     * The disable or enable becomes one undoable edit, labelled by its direction.
     */
    private void setEnabled(boolean on) {
        TestSupport.edit(md, on ? "Enable" : "Disable",
                undo -> SetEnabledSomeObjsTask.setEnabledSomeObjs(undo, md, List.of(vent), on));
    }

    @Test
    void anObjectDisabledInOneScenarioOnly() {
        setUp();
        // The scenario that is active before any switch is taken as the default.
        Scenario def = md.getScenarios().getActive();
        activate(other);
        assertSame(other, md.getScenarios().getActive());
        setEnabled(false);
        // The disabled state is held on the active scenario, not only on the vent.
        assertTrue(other.getDisabledObjs().contains(vent));

        activate(def);
        assertTrue(vent.isEnabled());
        activate(other);
        assertFalse(vent.isEnabled());
        // Undo reverts the last activation, so the default scenario is active again and the vent
        // is enabled.
        TestSupport.onEdt(() -> md.undoStack().undo());
        assertSame(def, md.getScenarios().getActive());
        assertTrue(vent.isEnabled());
    }

    @Test
    void reEnablingARenamedObjectIsKept() {
        setUp();
        Scenario def = md.getScenarios().getActive();
        activate(other);
        setEnabled(false);
        // A rename outside any edit; the disabled list must follow the object, not the name it had
        // when disabled.
        TestSupport.onEdt(() -> vent.setName("SUPPLY-2"));
        setEnabled(true);
        activate(def);
        activate(other);
        assertTrue(vent.isEnabled());
        assertTrue(other.getDisabledObjs().isEmpty());
    }

    @Test
    void scenariosKeepTheirObjectsThroughSaveAndOpen() throws Exception {
        setUp();
        activate(other);
        setEnabled(false);
        File psm = TestSupport.savePsm(md, tmp.toFile(), "s.psm");
        TestSupport.newModel();
        int[] r = {-1};
        // The callbacks turn any open error into a test failure and refuse both the backup and the
        // unsupported-version prompt.
        TestSupport.onEdt(() -> r[0] = eltabex.OpenModel.openModel(md, psm, false, new eltabex.OpenModel.Callbacks() {
            public void setSnapToSpacing(double sp) { }
            public void setError(Throwable t) { throw new AssertionError(t); }
            public void setActiveSnapper(int sn) { }
            public void setModelViewFilters(eltabex.mv.ModelView.ModelViewFilterProps p) { }
            public boolean doBackup() { return false; }
            public boolean confirmOpenUnsupported(int v) { return false; }
        }));
        assertEquals(eltabex.OpenModel.SUCCEEDED, r[0]);
        Vent read = md.getObstructions().flatten(Vent.class).get(0);
        Scenario readOther = md.getScenarios().flatten().stream().filter(s -> s.getName().equals("No Supply")).findFirst().get();
        // Compared by identity: the reopened scenario's disabled list must hold the vent object
        // that was read from the file.
        assertTrue(readOther.getDisabledObjs().stream().anyMatch(o -> o == read));
        // The first scenario in the list is taken as the default.
        Scenario def = md.getScenarios().flatten().get(0);
        activate(def);
        assertTrue(read.isEnabled());
        activate(readOther);
        assertFalse(read.isEnabled());
    }

    @Test
    void oneFdsFilePerScenario() throws Exception {
        setUp();
        activate(other);
        setEnabled(false);
        File psm = tmp.resolve("office.psm").toFile();
        Scenario original = md.getScenarios().getActive();
        // what File > Export > Scenarios does for each chosen scenario
        for (Scenario s : md.getScenarios().flatten()) {
            TestSupport.onEdt(() -> {
                md.getScenarios().setActive(s);
                File in = FdsIoUtil.getDefaultFDSInputFile(md, psm, s.getName());
                // Each scenario's file goes into its own directory (checked below), which may not
                // exist yet.
                in.getParentFile().mkdirs();
                assertTrue(EltaBex.getApp().writeFDSFile(in, true, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI));
            });
        }
        TestSupport.onEdt(() -> md.getScenarios().setActive(original));

        // The default scenario's file is located by the name "Default".
        File defIn = FdsIoUtil.getDefaultFDSInputFile(md, psm, "Default");
        File otherIn = FdsIoUtil.getDefaultFDSInputFile(md, psm, other.getName());
        assertNotEquals(defIn.getParentFile(), otherIn.getParentFile());
        String withVent = Files.readString(defIn.toPath());
        String without = Files.readString(otherIn.toPath());
        assertTrue(withVent.contains("&VENT ID='SUPPLY'"), withVent);
        assertFalse(without.contains("&VENT ID='SUPPLY'"), without);
        // The CHID matches the scenario's file name without .fds.
        assertTrue(without.contains("CHID='" + otherIn.getName().replace(".fds", "") + "'"), without);
        // With the original active scenario set again, the vent is disabled once more.
        assertFalse(vent.isEnabled());
    }
}
