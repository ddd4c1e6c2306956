// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Map;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Catches uncaught exceptions: writes a crash report (application, version, extra parameters,
 * the last logged user actions and the stack trace) to the crash folder of the application data
 * directory and hands it to the application's crash handler.
 */
public final class CrashCatcher {
    /** Preference: whether the user is told about each crash report. */
    public static final TypedProp<Boolean> PROP_INFO_NAG =
            TypedProps.newProp("CrashCatcher.InfoNag", true, new Object[0]);

    private static final int MAX_ACTIONS = 50;
    private static final Deque<String> s_actions = new ArrayDeque<>();

    /** Told about each crash report. */
    public interface ICrashHandler {
        /**
         * @param report the written report file, or null if it could not be written
         * @param notify false once more crashes happened than the handler should show
         */
        void crashed(Thread thread, Throwable error, File report, boolean notify);
    }

    /** Extra name/value lines added to every report. */
    public interface ILogParams {
        Map<String, String> getParams();
    }

    private CrashCatcher() {
    }

    /**
     * Installs the catcher as the default uncaught exception handler.
     *
     * @param maxNotices how many crashes the handler is asked to show; later ones are only written
     */
    public static void install(String appName, String version, ICrashHandler handler, ILogParams params, int maxNotices) {
        int[] count = {0};
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            error.printStackTrace();
            File report = writeReport(appName, version, params, thread, error);
            count[0]++;
            if (handler != null) {
                try {
                    handler.crashed(thread, error, report, count[0] <= maxNotices);
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /** Records a user action; the most recent ones go into crash reports. */
    public static void logAction(String action) {
        synchronized (s_actions) {
            if (s_actions.size() == MAX_ACTIONS) {
                s_actions.removeFirst();
            }
            s_actions.addLast(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + action);
        }
        if (Application.isVerbose()) {
            System.out.println("Action: " + action);
        }
    }

    private static File writeReport(String appName, String version, ILogParams params, Thread thread, Throwable error) {
        StringBuilder sb = new StringBuilder();
        sb.append(appName).append(' ').append(version).append('\n');
        sb.append("Java ").append(System.getProperty("java.version")).append(", ")
                .append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.arch")).append('\n');
        if (params != null) {
            try {
                params.getParams().forEach((k, v) -> sb.append(k).append(": ").append(v).append('\n'));
            }
            catch (Throwable t) {
                sb.append("(parameters unavailable: ").append(t).append(")\n");
            }
        }
        sb.append("\nRecent actions:\n");
        synchronized (s_actions) {
            s_actions.forEach(a -> sb.append("  ").append(a).append('\n'));
        }
        StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        sb.append("\nThread ").append(thread.getName()).append(":\n").append(sw);

        Application app = Application.getApp();
        File dir = new File(app != null ? app.getAppDataDir() : System.getProperty("java.io.tmpdir"), "crash");
        File f = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".txt");
        try {
            dir.mkdirs();
            Files.writeString(f.toPath(), sb.toString(), StandardCharsets.UTF_8);
            return f;
        }
        catch (IOException e) {
            return null;
        }
    }
}
