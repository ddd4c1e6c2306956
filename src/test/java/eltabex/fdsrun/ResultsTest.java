/*
 * Tests the results features against a finished run built on disk by finishedRun. The model's file
 * name is case.psm in tmp, and the sibling folder case/ holds an input, an .smv and an HRR CSV.
 * The tests cover launching a viewer script, the HRR plot dialog, the CSV parsing rules, and
 * archive, restore and remove in both zipped and plain form. tearDown clears the viewer location,
 * disposes plot dialogs and clears the model file name so the next test starts without one.
 */
package eltabex.fdsrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.TestSupport;
import eltabex.domain.ResultsArchive;
import eltabex.gui.actions.Actions;
import eltabex.gui.fds.ArchiveResultsDlg;
import eltabex.gui.fds.CsvPlotDlg;
import eltabex.gui.fds.FDSCsv;
import eltabex.gui.fds.ResultsArchiveActions;

import thunderheadeng.gui.guiCheckBox;

/** The Results menu: Smokeview, the CSV plots, archive and restore. */
class ResultsTest {
    @TempDir
    Path tmp;

    @AfterEach
    void tearDown() {
        PyroPrefs.setFDSLoc(PyroPrefs.FDS_SMOKEVIEW, null);
        TestSupport.onEdt(() -> {
            for (CsvPlotDlg d : Ui.windows(CsvPlotDlg.class))
                d.dispose();
            // Clearing the file name keeps a later test from resolving its results folder from
            // this test's case.psm.
            EltaBex.getApp().setFilename(null, false);
        });
    }

    /** A model saved as case.psm with the outputs of a finished run in case/. */
    private File finishedRun() throws Exception {
        TestSupport.newModel();
        // The results folder follows from the model file name: tmp/case.psm gives tmp/case, as the
        // archive test asserts through getResultsDir.
        TestSupport.onEdt(() -> EltaBex.getApp().setFilename(tmp.resolve("case.psm").toString(), false));
        File dir = tmp.resolve("case").toFile();
        assertTrue(dir.mkdirs());
        Files.writeString(new File(dir, "case.fds").toPath(), "&HEAD CHID='case' /\n");
        Files.writeString(new File(dir, "case.smv").toPath(), "smv\n");
        // The first line holds units and the second holds column names. Time is the first column,
        // followed by two data columns over three rows.
        Files.writeString(new File(dir, "case_hrr.csv").toPath(), "s,kW,kW\nTime,HRR,Q_RADI\n0.0,0.0,0.0\n1.0,150.5,-40\n2.0,300,-80\n");
        return dir;
    }

    @Test
    void smokeviewOpensTheRunsSmvFile() throws Exception {
        File dir = finishedRun();
        Path sv = tmp.resolve("smokeview.sh");
        // The script records its working folder and its first argument in sv.txt, so the test can
        // see how it was launched.
        Files.writeString(sv, "#!/bin/sh\necho \"$(pwd) $1\" > \"" + tmp.resolve("sv.txt") + "\"\n");
        assertTrue(sv.toFile().setExecutable(true));
        PyroPrefs.setFDSLoc(PyroPrefs.FDS_SMOKEVIEW, sv.toString());
        TestSupport.onEdt(() -> Actions.RUN_SMOKEVIEW_ACTION.actionPerformed(null));
        File out = tmp.resolve("sv.txt").toFile();
        // The program starts asynchronously, so the test waits up to 200 × 25 ms = 5 s for sv.txt
        // to be written.
        for (int i = 0; i < 200 && out.length() == 0; i++)
            Thread.sleep(25);
        String[] got = Files.readString(out.toPath()).trim().split(" ");
        // Both paths are compared canonically, so a symbolic link in the temp path does not cause
        // a mismatch.
        assertEquals(dir.getCanonicalPath(), new File(got[0]).getCanonicalPath());
        assertEquals(new File(dir, "case.smv").getAbsolutePath(), got[1]);
    }

    @Test
    void hrrPlotReadsTheCsv() throws Exception {
        finishedRun();
        TestSupport.onEdt(() -> Actions.VIEW_HRR_RESULTS_ACTION.actionPerformed(null));
        List<CsvPlotDlg> plots = Ui.windows(CsvPlotDlg.class);
        assertEquals(1, plots.size());
        assertTrue(plots.get(0).getTitle().contains("case_hrr.csv"));
        // Time is the x column and is not offered as a selected series, while HRR is selected.
        assertFalse(plots.get(0).getSelectedColumns().contains("Time"));
        assertTrue(plots.get(0).getSelectedColumns().contains("HRR"));
    }

    @Test
    void csvReadingRules() throws Exception {
        // Trace: the quoted "HRR, total" stays one name, and "1.5D1" reads as 15.0. The blank line
        // is skipped, and the unfinished last row "2," is dropped, leaving 2 rows.
        FDSCsv csv = FDSCsv.parse(List.of("s,kW", "Time,\"HRR, total\"", "0,1.5D1", "", "1,20", "2,"));
        assertEquals(List.of("Time", "HRR, total"), csv.getNames());
        assertEquals(List.of("s", "kW"), csv.getUnits());
        assertEquals(2, csv.getRowCount()); // the row FDS is still writing is left out
        assertEquals(15.0, csv.get(0, 1));
        assertEquals(1, csv.indexOf("HRR, total"));
        // Fewer names than units, or a value that is not a number, makes parse throw IOException.
        assertThrows(IOException.class, () -> FDSCsv.parse(List.of("s,kW", "Time")));
        assertThrows(IOException.class, () -> FDSCsv.parse(List.of("s,kW", "Time,HRR", "0,x")));
    }

    @Test
    void archiveAndRestoreResults() throws Exception {
        File dir = finishedRun();
        PyroMod md = EltaBex.getApp().getMediator();
        // The full archive–restore–remove cycle runs twice, first zipped and then plain.
        for (boolean zip : new boolean[] { true, false }) {
            ArchiveResultsDlg[] dlg = { null };
            TestSupport.onEdt(() -> {
                dlg[0] = new ArchiveResultsDlg(null);
                // Each round gets its own archive name.
                dlg[0].setName("first " + zip);
                // The first box is unticked so that archiving moves the results out, and the
                // second box chooses zipping.
                Ui.find(dlg[0].getContentPane(), guiCheckBox.class).get(0).setSelected(false); // do not retain
                Ui.find(dlg[0].getContentPane(), guiCheckBox.class).get(1).setSelected(zip);
            });
            assertEquals(dir, ResultsArchiveActions.getResultsDir(EltaBex.getApp()));
            List<File> files = ResultsArchiveActions.resultFiles(dir);
            // All three files written by finishedRun count as results.
            assertEquals(3, files.size());
            ResultsArchive.Record rec = md.getResultsArchive().archive(dir, files, dlg[0].getName(), dlg[0].getMethod(),
                    dlg[0].getOptions(), dlg[0].getRetainCurrentResults());
            assertTrue(ResultsArchiveActions.resultFiles(dir).isEmpty());
            // The archive location is a single file only when zipped.
            assertEquals(zip, new File(rec.location).isFile());

            // Restore puts the archived files back into the results folder, with their contents
            // unchanged.
            md.getResultsArchive().restore(rec, dir);
            assertEquals("smv\n", Files.readString(new File(dir, "case.smv").toPath()));
            assertEquals(3, ResultsArchiveActions.resultFiles(dir).size());
            md.getResultsArchive().remove(rec);
            assertFalse(new File(rec.location).exists());
        }
        // After both rounds no record is left, so remove drops the record as well as deleting its
        // location.
        assertTrue(md.getResultsArchive().getRecords().isEmpty());
    }
}
