/*
 * Archives the files in a model's results folder and restores an archived set into a folder. Both
 * actions first locate the results folder through getResultsDir, which needs a saved model. Both
 * refuse to touch a folder where FDSRunMonitor reports a run, and both get their parameters from a
 * modal dialog. The archive records live in the model's ResultsArchive, and each action ends by
 * firing the model's changed event so views refresh.
 */
package eltabex.gui.fds;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ResultsArchive;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.actions.FdsIoUtil;
import eltabex.io.IOUtil;

/**
 * Results > Archive Results and Restore Results: the results are the files in the folder of the
 * model's FDS input (the folder FDS runs in); archives go into its "archive" subfolder and are
 * listed in the model.
 */
public final class ResultsArchiveActions
{
    /**
     * Only static actions; no instances.
     */
    private ResultsArchiveActions() {
    }

    /** The folder of the model's FDS input and results; null (after telling the user) if the model has no file yet. */
    public static File getResultsDir(EltaBex app) {
        String fn = app.getFilename();
        if (fn == null) {
            JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("Save the model and run FDS first."), Intl.intl("Results"),
                    JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        // The results folder is the parent of the default FDS input file derived from the model's
        // file name.
        return FdsIoUtil.getDefaultFDSInputFile(app.getMediator(), new File(fn), null).getParentFile();
    }

    /** The files of the results folder (not its subfolders, so not the archives). */
    public static List<File> resultFiles(File dir) {
        // Keeping plain files only leaves subfolders, including the archive folder, out of both
        // archiving and the deletion before a restore.
        return IOUtil.listFiles(dir).stream().filter(File::isFile).toList();
    }

    private static boolean checkNotRunning(EltaBex app, File dir, String title) {
        if (!FDSRunMonitor.isRunningIn(dir))
            return true;
        JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("FDS is still running in the results folder."), title,
                JOptionPane.WARNING_MESSAGE);
        return false;
    }

    public static void archiveResults(EltaBex app) {
        String title = Intl.intl("Archive FDS Results");
        File dir = getResultsDir(app);
        // The null check must come first, because the running check needs the folder.
        if (dir == null || !checkNotRunning(app, dir, title))
            return;
        List<File> files = resultFiles(dir);
        if (files.isEmpty()) {
            JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("There are no results to archive."), title,
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        ArchiveResultsDlg dlg = new ArchiveResultsDlg(app.getMainFrame());
        // The suggested name is the folder name followed by the current date and time to the
        // minute, with hyphens between the time parts.
        dlg.setName(dir.getName() + " " + new SimpleDateFormat("yyyy-MM-dd HH-mm").format(new Date()));
        // Only a dialog result of 1 goes ahead; any other result cancels without changes.
        if (dlg.doModal() != 1)
            return;
        PyroMod mod = app.getMediator();
        try {
            mod.getResultsArchive().archive(dir, files, dlg.getName().trim(), dlg.getMethod(), dlg.getOptions(),
                    dlg.getRetainCurrentResults());
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(app.getMainFrame(), String.format(Intl.intl("The results could not be archived:\n%s"),
                    ex.getLocalizedMessage()), title, JOptionPane.ERROR_MESSAGE);
        }
        // Fired whether or not archiving succeeded, so views reflect whatever state the archive
        // ended in.
        mod.getEvents().changed(mod, PyroMod.EVT_CHANGED);
    }

    public static void restoreResults(EltaBex app) {
        String title = Intl.intl("Restore Archived Results");
        File dir = getResultsDir(app);
        if (dir == null)
            return;
        PyroMod mod = app.getMediator();
        ResultsArchive archive = mod.getResultsArchive();
        if (archive.getRecords().isEmpty()) {
            JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("This model has no archived results."), title,
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        RestoreResultsDlg dlg = new RestoreResultsDlg(app.getMainFrame());
        dlg.load(archive.getRecords());
        dlg.setDefaultDestination(dir);
        if (dlg.doModal() != 1)
            return;
        File dest = dlg.getDestinationDir();
        // Checked against the chosen destination rather than the results folder, because the user
        // may pick another folder.
        if (!checkNotRunning(app, dest, title))
            return;
        ResultsArchive.Record rec = dlg.getSelectedRecord();
        try {
            // the dialog has had the user agree that the files there go
            for (File f : resultFiles(dest))
                Files.delete(f.toPath());
            // If a deletion fails partway, the files already deleted stay gone and the restore is
            // skipped.
            archive.restore(rec, dest);
            // The record is dropped only after a successful restore, since an exception jumps past
            // this line.
            if (!dlg.getRetainArchive())
                archive.remove(rec);
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(app.getMainFrame(), String.format(Intl.intl("The results could not be restored:\n%s"),
                    ex.getLocalizedMessage()), title, JOptionPane.ERROR_MESSAGE);
        }
        mod.getEvents().changed(mod, PyroMod.EVT_CHANGED);
    }
}
