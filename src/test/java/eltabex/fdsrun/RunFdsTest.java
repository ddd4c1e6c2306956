/*
 * Runs the Run FDS and Resume FDS actions with the single-process program location set to a shell
 * script written into tmp. The script checks that its argument file exists, records its working
 * folder, OMP_NUM_THREADS and the number of RESTART lines in the input, prints two progress lines,
 * and writes an .smv and an HRR CSV. modelToRun prepares a saved model with a 2 s end time and 3
 * OpenMP threads. runAndWait triggers an action and waits for its monitor to report an exit code.
 * tearDown clears the location, disposes monitors and the file name.
 */
package eltabex.fdsrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.TestSupport;
import eltabex.domain.FDSRun;
import eltabex.domain.SimParams;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.OpenMpDlg;
import eltabex.gui.actions.RunFdsActions;

import thunderheadeng.units.UnitDouble;

/** Analysis > Run FDS and Resume FDS against a stand-in FDS program. */
class RunFdsTest {
    @TempDir
    Path tmp;

    /** Writes the stand-in: checks its input is in the working folder, records where it ran, writes the outputs. */
    private String standInFds() throws Exception {
        Path exe = tmp.resolve("fds.sh");
        // The script exits 3 unless its argument names an existing file. grep -c prints 0 or 1,
        // which becomes the third line of ran_in.txt. The last progress line gives a simulation
        // time of 2.0.
        Files.writeString(exe, """
                #!/bin/sh
                [ -f "$1" ] || exit 3
                b=${1%.fds}
                pwd > ran_in.txt
                echo "threads=$OMP_NUM_THREADS" >> ran_in.txt
                grep -c 'RESTART=.TRUE.' "$1" >> ran_in.txt
                echo "Time Step: 1, Simulation Time: 1.0 s"
                echo "Time Step: 2, Simulation Time: 2.0 s"
                echo smv > "$b.smv"
                printf 's,kW\\nTime,HRR\\n0,0\\n2.0,100\\n' > "${b}_hrr.csv"
                exit 0
                """);
        assertTrue(exe.toFile().setExecutable(true));
        return exe.toString();
    }

    @AfterEach
    void tearDown() {
        PyroPrefs.setFDSLoc(PyroPrefs.FDS_SINGLE, null);
        TestSupport.onEdt(() -> {
            for (FDSRunMonitor m : Ui.windows(FDSRunMonitor.class))
                m.dispose();
            EltaBex.getApp().setFilename(null, false);
        });
    }

    /**
     * Exactly one monitor must open. The helper waits up to 300 × 50 ms = 15 s for an exit code,
     * then runs an empty event-thread task so that updates queued by the monitor are applied.
     */
    private static FDSRunMonitor runAndWait(javax.swing.Action action) throws Exception {
        TestSupport.onEdt(() -> action.actionPerformed(null));
        List<FDSRunMonitor> mons = Ui.windows(FDSRunMonitor.class);
        assertEquals(1, mons.size());
        FDSRunMonitor m = mons.get(0);
        for (int i = 0; i < 300 && m.getExitCode() == null; i++)
            Thread.sleep(50);
        TestSupport.onEdt(() -> { });
        return m;
    }

    private PyroMod modelToRun() throws Exception {
        PyroMod md = TestSupport.newModel();
        PyroPrefs.setFDSLoc(PyroPrefs.FDS_SINGLE, standInFds());
        // The model file tmp/case.psm makes tmp/case the run folder.
        TestSupport.onEdt(() -> EltaBex.getApp().setFilename(tmp.resolve("case.psm").toString(), false));
        // the default end time (1 s) would ask first; OpenMP threads through the OpenMP dialog's save
        TestSupport.edit(md, "Edit", undo -> {
            // The clone is edited and then swapped in with taskReplaceRef, so the change is
            // recorded in the same undo step.
            SimParams sp = (SimParams) md.getSimParams().clone();
            sp.getTime().setEnd(new UnitDouble(2, SI.SECOND));
            SimParams.OpenMp omp = new SimParams.OpenMp();
            omp.setOmpNumThreadsFlag(true);
            omp.setOmpNumThreads("3");
            OpenMpDlg dlg = new OpenMpDlg(null);
            dlg.initFrom(omp);
            // The dialog's save writes the flag and the thread count "3" into the clone's OpenMp,
            // which reaches the script as OMP_NUM_THREADS=3.
            dlg.taskSave(undo, sp.getOpenMp());
            Tasks.taskReplaceRef(undo, SimParams.class, md.getSimParams(), sp, md::setSimParams);
        });
        return md;
    }

    @Test
    void runWritesTheInputAndRunsFdsInItsFolder() throws Exception {
        PyroMod md = modelToRun();
        FDSRunMonitor m = runAndWait(RunFdsActions.RUN_FDS_ACTION);

        File dir = tmp.resolve("case").toFile();
        assertTrue(new File(dir, "case.fds").isFile());
        List<String> ran = Files.readAllLines(new File(dir, "ran_in.txt").toPath());
        // The first line is the script's pwd, compared canonically so it must be the run folder.
        assertEquals(dir.getCanonicalPath(), new File(ran.get(0)).getCanonicalPath());
        assertEquals("threads=3", ran.get(1));
        // "0" means a fresh run's input holds no RESTART line.
        assertEquals("0", ran.get(2));
        assertEquals(0, m.getExitCode());
        // The monitor reports the time from the last progress line, 2.0 s.
        assertEquals(2.0, m.getSimulationTime());
        assertTrue(new File(dir, "case_hrr.csv").isFile());
        // A plain run is recorded as the model's last run, in serial mode.
        assertEquals(new FDSRun(FDSRun.Mode.SERIAL), md.getLastFDSRun());
        assertTrue(!FDSRunMonitor.isFDSRunning());
    }

    @Test
    void resumeAddsRestartToTheInput() throws Exception {
        modelToRun();
        File dir = tmp.resolve("case").toFile();
        // The folder does not exist yet, because nothing has run, so it is made here to hold the
        // restart file.
        assertTrue(dir.mkdirs());
        Files.writeString(new File(dir, "case_0001.restart").toPath(), "r");
        FDSRunMonitor m = runAndWait(RunFdsActions.RESUME_FDS_ACTION);
        assertNotNull(m.getExitCode());
        // A count of 1 shows that the input given to the program holds the RESTART line.
        assertEquals("1", Files.readAllLines(new File(dir, "ran_in.txt").toPath()).get(2));
        assertTrue(Files.readString(new File(dir, "case.fds").toPath()).contains("RESTART=.TRUE."));
    }
}
