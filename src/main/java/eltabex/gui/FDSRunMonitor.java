package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import eltabex.Intl;

/**
 * Runs one FDS simulation as a separate process and shows its console output as it arrives.
 * "Stop" asks FDS to end cleanly (it checks for a CHID.stop file and then writes its restart
 * files); "Kill" ends the process at once. Every open run is known to {@link #isFDSRunning()}.
 * Progress is the last "Simulation Time: t s" that FDS reports, on its console or in CHID.out,
 * against the end time. Runs still going when the program exits are ended.
 */
public class FDSRunMonitor extends JDialog
{
    private static final long serialVersionUID = 1L;

    /** The OpenMP settings of a run: threads per process and the thread stack size. */
    public record OpenMpOptions(boolean numThreadsFlag, String numThreads, boolean stacksizeFlag, String stacksize) {
    }

    /**
     * Iterated by the shutdown hook and the event thread while runs are added and removed. A
     * copy-on-write set lets terminateAll and isFDSRunning loop without a
     * ConcurrentModificationException.
     */
    private static final Set<FDSRunMonitor> s_running = new CopyOnWriteArraySet<>();
    /**
     * The console pane keeps at most this many characters; append drops the oldest text beyond it.
     */
    private static final int MAX_CHARS = 2_000_000;
    /**
     * The exponent may be written Fortran style, e.g. "1.5D+01"; progress turns D into E before
     * parsing.
     */
    private static final Pattern SIM_TIME = Pattern.compile("Simulation Time:\\s*([-+0-9.EeDd]+)");

    static {
        // Registered once, when the class loads. Runs still alive at exit are killed outright, so
        // they write no restart files.
        Runtime.getRuntime().addShutdownHook(new Thread(FDSRunMonitor::terminateAll, "End FDS runs"));
    }

    private final List<String> d_command;
    private final File d_workDir;
    private final Map<String, String> d_env;
    private final String d_chid;
    private final JTextArea d_out = new JTextArea(30, 100);
    private final JLabel d_status = new JLabel();
    private final JButton d_stop = new JButton(Intl.intl("Stop"));
    private final JButton d_kill = new JButton(Intl.intl("Kill"));
    private final JProgressBar d_progress = new JProgressBar(0, 1000);
    /**
     * Fires on the event thread every 1000 ms. Progress also comes from CHID.out, not only from
     * the console.
     */
    private final Timer d_outPoll = new Timer(1000, e -> pollOutFile());
    private double d_endTime = Double.NaN;
    private double d_simTime = Double.NaN;
    private IntConsumer d_onFinish;
    /**
     * Written by the reader thread and read from others, hence volatile.
     */
    private volatile Integer d_exitCode;
    private transient Process d_process;

    /**
     * @param command the program and its arguments
     * @param workDir the folder of the input file (FDS writes its output there)
     * @param env extra environment variables
     * @param chid the case name, used for the stop file
     */
    public FDSRunMonitor(Window owner, String title, List<String> command, File workDir, Map<String, String> env, String chid) {
        // Modeless, so the main window stays usable while the run goes on.
        super(owner, title, ModalityType.MODELESS);
        // Copied so that later changes by the caller cannot alter the run. List.copyOf and
        // Map.copyOf reject null elements, keys and values.
        d_command = List.copyOf(command);
        d_workDir = workDir;
        d_env = Map.copyOf(env);
        d_chid = chid;
        // Closing goes through closeMonitor, which asks first while the process is alive.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        d_out.setEditable(false);
        d_out.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JButton close = new JButton(Intl.intl("Close"));
        d_stop.addActionListener(e -> requestStop());
        d_kill.addActionListener(e -> kill());
        close.addActionListener(e -> closeMonitor());
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeMonitor();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(d_stop);
        buttons.add(d_kill);
        buttons.add(close);
        d_progress.setStringPainted(true);
        d_progress.setString("");
        JPanel south = new JPanel(new BorderLayout());
        south.add(d_status, BorderLayout.WEST);
        south.add(d_progress, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);
        getContentPane().add(new JScrollPane(d_out), BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /** The simulated end time (s), so that progress can be shown as a fraction. */
    public void setEndTime(double seconds) {
        d_endTime = seconds;
    }

    /** Called on the event thread with the exit code when the process has ended. */
    public void setOnFinish(IntConsumer onFinish) {
        d_onFinish = onFinish;
    }

    /** The exit code, or null while the process runs (or before it starts). */
    public Integer getExitCode() {
        return d_exitCode;
    }

    /** The last simulation time (s) FDS reported; NaN before the first time step. */
    public double getSimulationTime() {
        return d_simTime;
    }

    /** Ends every run still going (used when the program exits). */
    public static void terminateAll() {
        for (FDSRunMonitor m : s_running) {
            Process p = m.d_process;
            if (p != null && p.isAlive()) {
                // Children are listed and killed before the parent. Once the parent is gone they
                // are no longer its descendants and would keep running.
                p.descendants().forEach(ProcessHandle::destroyForcibly);
                p.destroyForcibly();
            }
        }
    }

    /** True while any simulation started from this program is still running. */
    public static boolean isFDSRunning() {
        for (FDSRunMonitor m : s_running)
            if (m.isRunning())
                return true;
        return false;
    }

    /** True while a run in the given folder is still going. */
    public static boolean isRunningIn(File workDir) {
        for (FDSRunMonitor m : s_running)
            if (m.isRunning() && m.d_workDir.equals(workDir))
                return true;
        return false;
    }

    public boolean isRunning() {
        return d_process != null && d_process.isAlive();
    }

    /** Starts the process and shows the window; false (after telling the user) if it could not start. */
    public boolean start() {
        // Stderr is merged into stdout so one reader thread drains both. An unread pipe could fill
        // and block FDS.
        ProcessBuilder pb = new ProcessBuilder(d_command).directory(d_workDir).redirectErrorStream(true);
        // Added over the inherited environment; a name already set is replaced.
        pb.environment().putAll(d_env);
        append(String.join(" ", d_command) + "\n\n");
        try {
            d_process = pb.start();
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(getOwner(), String.format(Intl.intl("FDS could not be started:\n%s"), ex.getLocalizedMessage()),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            dispose();
            return false;
        }
        // Added only after a successful start, so a failed start never counts as running.
        s_running.add(this);
        setStatus(Intl.intl("Running"));
        Thread reader = new Thread(this::pump, "FDS output: " + d_chid);
        // Daemon, so a read still blocked cannot keep the program from exiting.
        reader.setDaemon(true);
        reader.start();
        d_outPoll.start();
        setVisible(true);
        return true;
    }

    private void pump() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(d_process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String l = line;
                // Every UI change happens on the event thread. invokeLater keeps the lines in
                // order.
                SwingUtilities.invokeLater(() -> {
                    append(l + "\n");
                    progress(l);
                });
            }
        }
        catch (IOException ex) {
            // The stream closes when the process is killed; the exit code below says how it ended.
        }
        int code;
        try {
            // End of stream does not give the exit code, so wait for the process itself.
            code = d_process.waitFor();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // On interrupt d_exitCode stays null and finished never runs.
            return;
        }
        d_exitCode = code;
        // Queued after all the line updates, so the final status follows the last output.
        SwingUtilities.invokeLater(() -> finished(code));
    }

    private void finished(int code) {
        d_outPoll.stop();
        // One last read after the timer stops catches the final time step.
        pollOutFile();
        d_stop.setEnabled(false);
        d_kill.setEnabled(false);
        setStatus(code == 0 ? Intl.intl("Finished") : String.format(Intl.intl("Ended with exit code %d"), code));
        // Snaps to full only on a clean exit that reached the end time, within 1e-6 s of it.
        if (code == 0 && !Double.isNaN(d_endTime) && d_simTime >= d_endTime - 1e-6)
            d_progress.setValue(d_progress.getMaximum());
        // A leftover stop file would make the next run in this folder stop at once.
        new File(d_workDir, d_chid + ".stop").delete();
        // A window closed while the run went on stays registered until here; closeMonitor removes
        // one that is still shown.
        if (!isDisplayable())
            s_running.remove(this);
        if (d_onFinish != null)
            d_onFinish.accept(code);
    }

    /** Takes the last simulation time in the text, if any, as the progress. */
    private void progress(String text) {
        Matcher m = SIM_TIME.matcher(text);
        String last = null;
        // A block of CHID.out holds many lines; only the newest time counts.
        while (m.find())
            last = m.group(1);
        if (last == null)
            return;
        try {
            double t = Double.parseDouble(last.replace('D', 'E').replace('d', 'e'));
            // Never goes backwards. A file tail read later may hold an older time than the console
            // already gave.
            if (!Double.isNaN(d_simTime) && t < d_simTime)
                return;
            d_simTime = t;
        }
        catch (NumberFormatException ex) {
            return;
        }
        if (!Double.isNaN(d_endTime) && d_endTime > 0) {
            // Clamped to 0..1. For example t = 37.5 and end = 150 give 0.25, so 250 of 1000.
            double frac = Math.max(0, Math.min(1, d_simTime / d_endTime));
            d_progress.setValue((int) Math.round(frac * d_progress.getMaximum()));
            d_progress.setString(String.format("%.1f / %.1f s", d_simTime, d_endTime));
        }
        else
            d_progress.setString(String.format("%.1f s", d_simTime));
    }

    /** Reads the end of CHID.out for the latest progress line. */
    private void pollOutFile() {
        File out = new File(d_workDir, d_chid + ".out");
        if (!out.isFile())
            return;
        try (RandomAccessFile f = new RandomAccessFile(out, "r")) {
            long len = f.length();
            // Only the last 8192 bytes are read. A line cut at the start simply does not match.
            int n = (int) Math.min(len, 8192);
            byte[] buf = new byte[n];
            // For files shorter than 8192 bytes, n equals len and reading starts at 0.
            f.seek(len - n);
            f.readFully(buf);
            progress(new String(buf, StandardCharsets.UTF_8));
        }
        catch (IOException ex) {
            // FDS may be rewriting the file; the next poll tries again.
        }
    }

    private void append(String text) {
        d_out.append(text);
        int len = d_out.getDocument().getLength();
        if (len > MAX_CHARS)
            d_out.replaceRange("", 0, len - MAX_CHARS);
        // Moving the caret to the end keeps the newest output in view.
        d_out.setCaretPosition(d_out.getDocument().getLength());
    }

    private void setStatus(String s) {
        d_status.setText("  " + s);
    }

    /** Writes CHID.stop: FDS then finishes the current step, writes restart files and ends. */
    private void requestStop() {
        if (!isRunning())
            return;
        try {
            // If the file already exists createNewFile returns false, which does no harm.
            new File(d_workDir, d_chid + ".stop").createNewFile();
            setStatus(Intl.intl("Stopping..."));
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void kill() {
        if (!isRunning())
            return;
        if (JOptionPane.showConfirmDialog(this, Intl.intl("End the simulation now? No restart files will be written."),
                getTitle(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        d_process.descendants().forEach(ProcessHandle::destroyForcibly);
        d_process.destroyForcibly();
    }

    private void closeMonitor() {
        if (isRunning() && JOptionPane.showConfirmDialog(this,
                Intl.intl("The simulation is still running. Close this window and let it run in the background?"),
                getTitle(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        // A run left going stays in s_running, so isFDSRunning and terminateAll still see it;
        // finished removes it later.
        if (!isRunning())
            s_running.remove(this);
        setVisible(false);
        dispose();
    }
}
