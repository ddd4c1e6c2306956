/*
 * Runs or resumes the model in FDS. Six RunAction constants pair a Kind (one local process, local
 * MPI, or MPI across cluster hosts) with a resume flag and call run; the cloud action calls
 * runCloud. run checks that the model is saved, not already running, has restart files when
 * resuming, and that executables exist. It then gathers cluster settings, validates, writes the
 * input file, marks it for restart, builds command and environment, and starts an FDSRunMonitor.
 * runCloud writes the same file, then uploads and starts it on a SwingWorker.
 */
package eltabex.gui.actions;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.SimParams;
import eltabex.gui.CloudFDSDlg;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.MpiUtil;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.guiAction;

/**
 * Analysis menu: run (or resume) the model in FDS on this computer (one process, or several with
 * MPI), on a cluster of computers, or in the cloud. A run validates the model, writes the FDS
 * input file next to the model file and starts FDS with a window showing its progress.
 */
public final class RunFdsActions
{
    /**
     * Not instantiated; only the static actions and helpers are used.
     */
    private RunFdsActions() {
    }

    /**
     * SERIAL starts FDS directly; MPI and CLUSTER start it through mpiexec.
     */
    private enum Kind { SERIAL, MPI, CLUSTER }

    /**
     * Menu action tied to one kind of run and to whether that run resumes an earlier one.
     */
    private static final class RunAction extends guiAction {
        private static final long serialVersionUID = 1L;
        private final Kind d_kind;
        private final boolean d_resume;

        RunAction(String name, String iconName, Kind kind, boolean resume) {
            // The resume entries pass a null icon name and get no icon.
            super(name, iconName == null ? null : Actions.createIcon("eltabex/icons/" + iconName));
            d_kind = kind;
            d_resume = resume;
            // The tooltip is the label without its mnemonic ampersand and ellipsis: "Run FDS..."
            // becomes "Run FDS".
            putValue(SHORT_DESCRIPTION, name.replace("&", "").replace("...", ""));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            run(d_kind, d_resume);
        }
    }

    public static final Action RUN_FDS_ACTION = new RunAction(Intl.intl("Run FDS") + "...", "run_fds16.png", Kind.SERIAL, false);
    public static final Action RESUME_FDS_ACTION = new RunAction(Intl.intl("Resume FDS") + "...", null, Kind.SERIAL, true);
    public static final Action RUN_FDS_MPI_ACTION = new RunAction(Intl.intl("Run FDS Parallel") + "...", "run_fds_mpi16.png", Kind.MPI, false);
    public static final Action RESUME_FDS_MPI_ACTION = new RunAction(Intl.intl("Resume FDS Parallel") + "...", null, Kind.MPI, true);
    public static final Action RUN_FDS_CLUSTER_ACTION = new RunAction(Intl.intl("Run FDS Cluster") + "...", "run_fds_cluster16.png", Kind.CLUSTER, false);
    public static final Action RESUME_FDS_CLUSTER_ACTION = new RunAction(Intl.intl("Resume FDS Cluster") + "...", null, Kind.CLUSTER, true);
    public static final Action RUN_FDS_CLOUD_ACTION = new guiAction(Intl.intl("Run FDS in the Cloud") + "...") {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            runCloud();
        }
    };

    /**
     * Tells the file writer and the validator which kind of run asked for the input file. The
     * switch must cover every Kind, so a new kind also needs a case here and in mode.
     */
    private static FDSRenderer.RENDER_ORIGIN origin(Kind kind) {
        return switch (kind) {
            case SERIAL -> FDSRenderer.RENDER_ORIGIN.RUN_FDS;
            case MPI -> FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI;
            case CLUSTER -> FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLUSTER;
        };
    }

    /**
     * Run mode stored on the model as its last run.
     */
    private static FDSRun.Mode mode(Kind kind) {
        return switch (kind) {
            case SERIAL -> FDSRun.Mode.SERIAL;
            case MPI -> FDSRun.Mode.PARALLEL;
            case CLUSTER -> FDSRun.Mode.CLUSTER;
        };
    }

    /** The input file the run uses (beside the model file); null if the user would not save the model. */
    private static File inputFile(EltaBex app, PyroMod mod) {
        // An unsaved model has no folder for the input file. The user is told, and is offered a
        // save; null results if the save is cancelled or still leaves no file name.
        if (app.getFilename() == null) {
            JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("The model must be saved before FDS can run it."),
                    Intl.intl("Run FDS"), JOptionPane.INFORMATION_MESSAGE);
            if (!app.doSave(false) || app.getFilename() == null)
                return null;
        }
        return FdsIoUtil.getDefaultFDSInputFile(mod, new File(app.getFilename()),
                FDSRenderer.getDefaultScenarioNameForChid(mod.getScenarios()));
    }

    /**
     * The CHID is the file name without its last extension: "room.fds" gives "room". Because dot
     * must be above zero, a name like ".fds" is kept whole.
     */
    private static String chidOf(File fds) {
        String n = fds.getName();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    /**
     * Passes only for an existing regular file. A null path or a folder shows an error dialog that
     * names the tool and the path.
     */
    private static boolean checkExe(EltaBex app, String path, String what) {
        if (path != null && new File(path).isFile())
            return true;
        JOptionPane.showMessageDialog(app.getMainFrame(),
                String.format(Intl.intl("%s was not found at \"%s\". Set its location in the preferences."), what, path),
                Intl.intl("Run FDS"), JOptionPane.ERROR_MESSAGE);
        return false;
    }

    static void run(Kind kind, boolean resume) {
        EltaBex app = EltaBex.getApp();
        PyroMod mod = app.getMediator();
        File fds = inputFile(app, mod);
        if (fds == null)
            return;
        // The folder and CHID locate both the running-run check and the restart files.
        File dir = fds.getParentFile();
        String chid = chidOf(fds);
        if (FDSRunMonitor.isRunningIn(dir)) {
            JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("This model is already running in FDS."),
                    Intl.intl("Run FDS"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Checked before anything is written, so a resume with no restart files leaves the folder
        // untouched.
        if (resume && !hasRestartFiles(dir, chid)) {
            JOptionPane.showMessageDialog(app.getMainFrame(),
                    Intl.intl("No restart files were found. A run writes them when it is stopped with Stop, or at its restart interval."),
                    Intl.intl("Resume FDS"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String fdsExe = PyroPrefs.getFDSLocation();
        if (!checkExe(app, fdsExe, "FDS"))
            return;
        String mpiExe = PyroPrefs.getMPIExecLocation();
        // mpiexec is required only for MPI and cluster runs.
        if (kind != Kind.SERIAL && !checkExe(app, mpiExe, "mpiexec"))
            return;
        if (kind == Kind.CLUSTER) {
            // Cluster settings are asked for on every cluster run, starting from the stored ones.
            // They are stored back only when changed, and cancelling stops the run.
            FDSClusterOptions opts = editClusterOptions(app, mod.getClusterOptions());
            if (opts == null)
                return;
            if (!opts.equals(mod.getClusterOptions()))
                mod.setClusterOptions(opts);
        }
        // Autosave happens only when the preference is on and the model already has a file name.
        if (PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS) && app.getFilename() != null)
            app.doSave(false);
        // Validation comes before the folder or the file is written; a false result stops the run
        // with nothing written.
        if (!FdsIoUtil.validateModel(app, mod, origin(kind)))
            return;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            JOptionPane.showMessageDialog(app.getMainFrame(), String.format(Intl.intl("Unable to create the folder %s"), dir),
                    Intl.intl("Run FDS"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The input file is rewritten from the model on each run, so the restart flag can only be
        // added after this write.
        if (!app.writeFDSFile(fds, false, origin(kind)))
            return;
        if (resume) {
            try {
                markRestart(fds);
            }
            catch (IOException ex) {
                JOptionPane.showMessageDialog(app.getMainFrame(), ex.getLocalizedMessage(), Intl.intl("Resume FDS"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // The OpenMP settings become environment variables. A serial run uses the plain thread
        // count, while MPI and cluster runs use the MPI thread count through ompOptions.
        SimParams.OpenMp omp = mod.getSimParams().getOpenMp();
        List<String> cmd = new ArrayList<>();
        Map<String, String> env = new LinkedHashMap<>();
        switch (kind) {
            case SERIAL -> {
                // A variable is set only when its flag is on and its value is not blank, and the
                // value is trimmed: " 4 " becomes "4".
                if (omp.getOmpNumThreadsFlag() && omp.getOmpNumThreads() != null && !omp.getOmpNumThreads().isBlank())
                    env.put("OMP_NUM_THREADS", omp.getOmpNumThreads().trim());
                if (omp.getOmpStacksizeFlag() && omp.getOmpStacksize() != null && !omp.getOmpStacksize().isBlank())
                    env.put("OMP_STACKSIZE", omp.getOmpStacksize().trim());
                cmd.add(fdsExe);
            }
            case MPI -> {
                env.putAll(MpiUtil.getMpiEnvEx(ompOptions(omp)));
                // The process count comes from the number of leaf meshes and the MPI process rule
                // in the render properties.
                int meshes = (int) mod.getRefinementResults().streamLeaves().count();
                int procs = MpiUtil.getNumProcs(app.getFDSRenderProps().getMPIProcessRule(), meshes);
                cmd.add(mpiExe);
                cmd.add("-n");
                cmd.add(Integer.toString(procs));
                // -localonly keeps every process on this computer.
                cmd.add("-localonly");
                cmd.add(fdsExe);
            }
            case CLUSTER -> {
                FDSClusterOptions opts = mod.getClusterOptions();
                env.putAll(MpiUtil.getMpiEnvEx(ompOptions(omp)));
                cmd.add(mpiExe);
                cmd.add("-hosts");
                // Hosts are joined with commas, for example "mpiexec -hosts a,b -ppn 4 -n N fds
                // file.fds", with N taken from getTotalProcesses.
                cmd.add(String.join(",", opts.getHosts()));
                cmd.add("-ppn");
                cmd.add(Integer.toString(opts.getProcessesPerHost()));
                cmd.add("-n");
                cmd.add(Integer.toString(opts.getTotalProcesses()));
                cmd.add(fdsExe);
            }
        }
        // The input file is passed by bare name, so it resolves only because the monitor runs in
        // dir, the file's own folder.
        cmd.add(fds.getName());

        // The run mode is recorded before the process starts.
        mod.setLastFDSRun(new FDSRun(mode(kind)));
        String title = String.format(resume ? Intl.intl("FDS (resumed): %s") : Intl.intl("FDS: %s"), chid);
        FDSRunMonitor monitor = new FDSRunMonitor(app.getMainFrame(), title, cmd, dir, env, chid);
        // When the model sets an end time, it is given to the monitor in seconds.
        if (mod.getSimParams().getTime().getEnd() != null)
            monitor.setEndTime(mod.getSimParams().getTime().getEnd().getValue(SI.SECOND));
        // Results are opened only after exit code 0 and only when the preference is on. The
        // Smokeview file is derived from the input file.
        monitor.setOnFinish(code -> {
            if (code == 0 && PyroPrefs.getBoolean(PyroPrefs.PREF_RUNSV))
                showResults(FdsIoUtil.getFDSFiles(fds)[FdsIoUtil.FDSFILE_SMOKEVIEW]);
        });
        monitor.start();
    }

    /** Opens finished results in the results viewer, or in Smokeview when there is no viewer. */
    private static void showResults(File smv) {
        // Does nothing if FDS wrote no Smokeview file.
        if (!smv.isFile())
            return;
        String exe;
        try {
            // An AssertionError from this lookup is treated as having no results viewer.
            exe = PyroPrefs.getResultsLocation();
        }
        catch (AssertionError notFound) {
            exe = null;
        }
        // Falls back to Smokeview; if neither path is an existing file, it returns without a
        // message.
        if (exe == null || !new File(exe).isFile())
            exe = PyroPrefs.getSmokeviewLocation();
        if (exe == null || !new File(exe).isFile())
            return;
        try {
            // Starts the viewer with the .smv file's folder as working directory and does not wait
            // for it to exit.
            new ProcessBuilder(exe, smv.getName()).directory(smv.getParentFile()).start();
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), ex.getLocalizedMessage(), Intl.intl("Results"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Asks for the computers of a cluster run (one host name per line) and the processes each runs; null if cancelled. */
    private static FDSClusterOptions editClusterOptions(EltaBex app, FDSClusterOptions current) {
        JTextArea hosts = new JTextArea(6, 30);
        if (current != null)
            hosts.setText(String.join("\n", current.getHosts()));
        // The spinner allows 1 to 4096 processes and starts at the stored value, or 1 when nothing
        // is stored.
        JSpinner perHost = new JSpinner(new SpinnerNumberModel(current == null ? 1 : current.getProcessesPerHost(), 1, 4096, 1));
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.add(new JLabel(Intl.intl("Computers (one host name or address per line):")), BorderLayout.NORTH);
        panel.add(new JScrollPane(hosts), BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout(6, 6));
        south.add(new JLabel(Intl.intl("Processes per computer:")), BorderLayout.WEST);
        south.add(perHost, BorderLayout.CENTER);
        panel.add(south, BorderLayout.SOUTH);
        // Repeats until OK is pressed with at least one host, or returns null on cancel; the panel
        // keeps what was typed between rounds.
        while (true) {
            if (JOptionPane.showConfirmDialog(app.getMainFrame(), panel, Intl.intl("Run FDS Cluster"), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
                return null;
            List<String> names = new ArrayList<>();
            // Splits on line breaks, commas or semicolons, so "a, b;c" gives a, b and c; pieces
            // are trimmed and blank ones dropped.
            for (String line : hosts.getText().split("[\\r\\n,;]+"))
                if (!line.isBlank())
                    names.add(line.trim());
            if (!names.isEmpty())
                return new FDSClusterOptions(names, (Integer) perHost.getValue());
            JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("Enter at least one computer."), Intl.intl("Run FDS Cluster"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Pairs the MPI thread count flag and value with the shared stack size settings for MpiUtil.
     */
    private static FDSRunMonitor.OpenMpOptions ompOptions(SimParams.OpenMp omp) {
        return new FDSRunMonitor.OpenMpOptions(omp.getOmpNumThreadsMPIFlag(), omp.getOmpNumThreadsMPI(), omp.getOmpStacksizeFlag(),
                omp.getOmpStacksize());
    }

    /** FDS writes CHID_n.restart (one per mesh) when a run stops cleanly. */
    private static boolean hasRestartFiles(File dir, String chid) {
        // For CHID "room", matches files such as "room_1.restart". A null from listFiles, as for a
        // missing folder, counts as no files.
        File[] files = dir.listFiles((d, n) -> n.startsWith(chid + "_") && n.endsWith(".restart"));
        return files != null && files.length > 0;
    }

    /**
     * Matches the first "&MISC" token in any case; the \b stops "&MISCX" from matching.
     */
    private static final Pattern MISC = Pattern.compile("&MISC\\b", Pattern.CASE_INSENSITIVE);
    /**
     * MULTILINE makes ^ and $ line bounds, so this matches the whole line that begins with &HEAD.
     */
    private static final Pattern HEAD = Pattern.compile("^&HEAD\\b.*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /** Makes the input file continue from the restart files: RESTART=.TRUE. on its MISC line (added if missing). */
    static void markRestart(File fds) throws IOException {
        String text = Files.readString(fds.toPath(), StandardCharsets.UTF_8);
        Matcher misc = MISC.matcher(text);
        // Inserts right after the first &MISC: "&MISC TMPA=20. /" becomes "&MISC RESTART=.TRUE.,
        // TMPA=20. /".
        if (misc.find())
            text = text.substring(0, misc.end()) + " RESTART=.TRUE.," + text.substring(misc.end());
        else {
            // With no MISC record, a new one goes on the line after the HEAD line, or at the top
            // of the file when there is no HEAD.
            Matcher head = HEAD.matcher(text);
            String line = "&MISC RESTART=.TRUE. /";
            if (head.find())
                text = text.substring(0, head.end()) + System.lineSeparator() + line + text.substring(head.end());
            else
                text = line + System.lineSeparator() + text;
        }
        // Overwrites the input file in place, in UTF-8, the encoding used to read it.
        Files.writeString(fds.toPath(), text, StandardCharsets.UTF_8);
    }

    /** Asks for the cloud settings, then writes, uploads and starts the run in the background. */
    private static void runCloud() {
        EltaBex app = EltaBex.getApp();
        PyroMod mod = app.getMediator();
        File fds = inputFile(app, mod);
        // The cloud path saves and validates first, but skips the running check, the executable
        // checks and the autosave that run performs.
        if (fds == null || !FdsIoUtil.validateModel(app, mod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLOUD))
            return;
        CloudFDSDlg dlg = new CloudFDSDlg(app.getMainFrame());
        // Any dialog result other than 1 ends the action before the file is written.
        if (dlg.doModal() != 1)
            return;
        CloudFDSDlg.CFD_FEA_Params params = dlg.getParams();
        File dir = fds.getParentFile();
        // Unlike run, a folder that cannot be created ends the action without a message.
        if (!dir.isDirectory() && !dir.mkdirs())
            return;
        if (!app.writeFDSFile(fds, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLOUD))
            return;
        mod.setLastFDSRun(new FDSRun(FDSRun.Mode.CLOUD));
        // Upload and start run off the event thread; done runs back on it and shows either the job
        // id or the error.
        new SwingWorker<Long, Void>() {
            @Override
            protected Long doInBackground() throws Exception {
                // Steps in order: choose the folder name, get the upload location, upload the
                // file, then start the job, whose id is the result.
                String folder = CloudFDSUtil.getFolderName(fds);
                String url = CloudFDSUtil.getUploadLocation(fds, folder, params);
                CloudFDSUtil.uploadFile(url, fds);
                return CloudFDSUtil.startSim(folder, params);
            }

            @Override
            protected void done() {
                try {
                    long id = get();
                    JOptionPane.showMessageDialog(app.getMainFrame(), String.format(Intl.intl("The simulation was started in the cloud (job %d)."), id),
                            Intl.intl("Run FDS in the Cloud"), JOptionPane.INFORMATION_MESSAGE);
                }
                catch (Exception ex) {
                    // get wraps a failure thrown in doInBackground in an ExecutionException;
                    // unwrapping it shows the original message.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    JOptionPane.showMessageDialog(app.getMainFrame(), cause.getLocalizedMessage(),
                            Intl.intl("Run FDS in the Cloud"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
