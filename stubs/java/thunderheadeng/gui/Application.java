// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import thunderheadeng.Intl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * The single desktop application of the process: its main frame, its directories, its
 * preference file and its document. A subclass supplies the document (createDocument), the menu
 * bar (createMenuBar) and the native libraries (loadLibraries).
 */
public abstract class Application {

    public static final TypedProp<Boolean> PROP_SHOWSPLASH =
            TypedProps.newProp("Application.ShowSplash", true, new Object[0]);
    private static final String PREF_FRAME_BOUNDS = "Application.FrameBounds";
    private static final String PREF_WORKING_DIR = "Application.WorkingDir";
    private static final String PREF_THEME = "Theme.LaFPackageName";

    private static Application s_app;

    protected TeciProps d_props = new TeciProps();

    private final String d_appName;
    private final String d_installDir;
    private final String[] d_args;
    private final File d_prefsFile;
    private final ResourcePaths d_resourcePaths = new ResourcePaths();
    private final List<JComponent> d_horizontalToolbars = new ArrayList<>();
    private JFrame d_mainFrame;
    private JWindow d_splash;
    private int d_waitDepth;

    /** Directories searched, in order, for resource files. */
    public static class ResourcePaths {
        private final List<File> d_dirs = new ArrayList<>();

        public void addDir(String dir) {
            if (dir != null) {
                d_dirs.add(new File(dir));
            }
        }

        public List<File> getDirs() {
            return Collections.unmodifiableList(d_dirs);
        }

        /** @return the first existing file of that name in the directories, or null */
        public File find(String name) {
            for (File dir : d_dirs) {
                File f = new File(dir, name);
                if (f.exists()) {
                    return f;
                }
            }
            return null;
        }
    }

    /**
     * GUI application: reads the preferences, shows the splash, loads the native libraries,
     * builds the main frame and the first document.
     *
     * @param splashSeconds the least time the splash image stays on screen
     */
    protected Application(String appName, String[] args, URL splashImage, int splashSeconds) {
        s_app = this;
        d_appName = appName;
        d_args = args == null ? new String[0] : args.clone();
        d_installDir = findInstallDir(null);
        d_prefsFile = new File(getAppDataDir(), appName + ".properties");

        OutputLog.install(new File(getAppDataDir()));
        readPreferences();
        if (Arrays.asList(d_args).contains("-safemode")) {
            loadSafeModeProps(d_props);
        }
        applyTheme();

        if (splashImage != null && d_props.getBoolean(PROP_SHOWSPLASH)) {
            showSplash(splashImage, splashSeconds);
        }

        loadLibraries();

        d_mainFrame = new JFrame(appName);
        d_mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        d_mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                quit(true);
            }

            @Override
            public void windowOpened(WindowEvent e) {
                hideSplash();
            }
        });
        d_mainFrame.getContentPane().setLayout(new BorderLayout());
        d_mainFrame.setBounds(readFrameBounds());

        createDocument();
        d_mainFrame.setJMenuBar(createMenuBar());
    }

    /**
     * Non-GUI instance for tests: no frame unless one is given, no preference file, no splash,
     * no libraries and no document (the caller asks for those).
     *
     * @param installDir the install directory, or null for the working directory
     */
    protected Application(String appName, String installDir, JFrame mainFrame) {
        s_app = this;
        d_appName = appName;
        d_args = new String[0];
        d_installDir = findInstallDir(installDir);
        d_prefsFile = null;
        d_mainFrame = mainFrame;
    }

    public static Application getApp() {
        return s_app;
    }

    public static boolean isDev() {
        return Boolean.getBoolean("app.dev") || System.getProperty("dev") != null;
    }

    public static boolean isDebug() {
        return Boolean.getBoolean("app.debug") || System.getProperty("debug") != null;
    }

    public static boolean isVerbose() {
        return Boolean.getBoolean("app.verbose") || System.getProperty("verbose") != null;
    }

    public String getAppName() {
        return d_appName;
    }

    public String[] getArgs() {
        return d_args.clone();
    }

    //==== hooks ====

    public abstract Document createDocument();

    public JMenuBar createMenuBar() {
        return new JMenuBar();
    }

    protected void loadLibraries() {
    }

    /** @return true if the folder looks like this application's install folder */
    public boolean isInstallFolder(File folder) {
        return false;
    }

    /** Replaces preferences that could stop the program from starting with safe values. */
    protected void loadSafeModeProps(TeciProps props) {
        props.setProperty(PREF_THEME, UIManager.getCrossPlatformLookAndFeelClassName());
        props.remove(PREF_FRAME_BOUNDS);
    }

    public void saveKeyboardAccelerators() {
    }

    //==== frames ====

    public JFrame getMainFrame() {
        return d_mainFrame;
    }

    /** @return the focused frame if it is a JFrame, else the main frame */
    public JFrame getActiveFrame() {
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        while (w != null && !(w instanceof JFrame)) {
            w = w.getOwner();
        }
        return w != null ? (JFrame) w : d_mainFrame;
    }

    /** @return the splash window while it is shown, else null */
    public JWindow getSplash() {
        return d_splash;
    }

    /** Keeps a horizontal view toolbar in step with theme changes of the main frame. */
    public void registerHorizontalViewToolbar(JComponent toolbar) {
        d_horizontalToolbars.add(toolbar);
    }

    public void beginWaitCursor() {
        if (d_waitDepth++ == 0 && d_mainFrame != null) {
            d_mainFrame.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            d_mainFrame.getGlassPane().setVisible(true);
        }
    }

    public void endWaitCursor() {
        if (d_waitDepth > 0 && --d_waitDepth == 0 && d_mainFrame != null) {
            d_mainFrame.getGlassPane().setCursor(Cursor.getDefaultCursor());
            d_mainFrame.getGlassPane().setVisible(false);
        }
    }

    public void error(String msg) {
        System.err.println(msg);
        if (d_mainFrame != null) {
            JOptionPane.showMessageDialog(getActiveFrame(), msg, Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    public void error(guiExceptionError err) {
        System.err.println(err.getDetails());
        if (d_mainFrame != null) {
            JTextArea details = new JTextArea(err.getDetails(), 12, 60);
            details.setEditable(false);
            Object[] content = {err.getMessage(), new JScrollPane(details)};
            JOptionPane.showMessageDialog(getActiveFrame(), content, Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    //==== directories ====

    public String getInstallDir() {
        return d_installDir;
    }

    /** @return the per-user data directory, created if missing */
    public String getAppDataDir() {
        String base = System.getenv("APPDATA");
        File dir = base != null ? new File(base, d_appName)
                : new File(System.getProperty("user.home"), "." + d_appName.toLowerCase());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = new File(System.getProperty("java.io.tmpdir"), d_appName);
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** @return the last directory the user worked in, else the process working directory */
    public String getWorkingDir() {
        String dir = d_props.getProperty(PREF_WORKING_DIR);
        return dir != null ? dir : System.getProperty("user.dir");
    }

    public void setWorkingDir(String dir) {
        setPreference(PREF_WORKING_DIR, dir);
    }

    public ResourcePaths getResourcePaths() {
        return d_resourcePaths;
    }

    private String findInstallDir(String given) {
        if (given != null) {
            return new File(given).getAbsolutePath();
        }
        String prop = System.getProperty(d_appName.toLowerCase() + ".install.dir");
        if (prop != null) {
            return new File(prop).getAbsolutePath();
        }
        List<File> starts = new ArrayList<>();
        try {
            starts.add(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()));
        }
        catch (URISyntaxException | RuntimeException e) {
            // no code location: only the working directory is searched
        }
        File work = new File(System.getProperty("user.dir")).getAbsoluteFile();
        starts.add(work);
        for (File start : starts) {
            for (File f = start; f != null; f = f.getParentFile()) {
                if (f.isDirectory() && isInstallFolder(f)) {
                    return f.getAbsolutePath();
                }
            }
        }
        return work.getAbsolutePath();
    }

    //==== preferences ====

    public TeciProps getPrefs() {
        return d_props;
    }

    public String getPreference(String key) {
        return d_props.getProperty(key);
    }

    public void setPreference(String key, String value) {
        if (value == null) {
            d_props.remove(key);
        }
        else {
            d_props.setProperty(key, value);
        }
    }

    /** Loads the preference file, if there is one, over the current values. */
    public void readPreferences() {
        if (d_prefsFile == null || !d_prefsFile.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(d_prefsFile)) {
            d_props.load(in);
        }
        catch (IOException e) {
            System.err.println("Unable to read preferences " + d_prefsFile + ": " + e);
        }
    }

    /** Records the frame state in the preferences and writes them to disk. */
    public void savePreferences() {
        if (d_mainFrame != null && d_mainFrame.isShowing()
                && (d_mainFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == 0) {
            Rectangle r = d_mainFrame.getBounds();
            setPreference(PREF_FRAME_BOUNDS, r.x + "," + r.y + "," + r.width + "," + r.height);
        }
        savePrefsToDisk();
    }

    /** Writes the preferences to the preference file; the test instance has none. */
    public void savePrefsToDisk() {
        if (d_prefsFile == null) {
            return;
        }
        File dir = d_prefsFile.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(d_prefsFile)) {
            d_props.store(out, d_appName + " preferences");
        }
        catch (IOException e) {
            System.err.println("Unable to write preferences " + d_prefsFile + ": " + e);
        }
    }

    private Rectangle readFrameBounds() {
        String b = getPreference(PREF_FRAME_BOUNDS);
        if (b != null) {
            try {
                String[] p = b.split(",");
                Rectangle r = new Rectangle(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                        Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
                if (r.width > 100 && r.height > 100) {
                    return r;
                }
            }
            catch (RuntimeException e) {
                // malformed value: fall back to the default placement
            }
        }
        Rectangle screen = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        int w = Math.min(1280, screen.width), h = Math.min(860, screen.height);
        return new Rectangle(screen.x + (screen.width - w) / 2, screen.y + (screen.height - h) / 2, w, h);
    }

    private void applyTheme() {
        String laf = getPreference(PREF_THEME);
        if (laf == null) {
            laf = "com.formdev.flatlaf.FlatLightLaf";
        }
        try {
            UIManager.setLookAndFeel(laf);
            ThemeChooserMenu.updateUIKeys(laf);
        }
        catch (Exception e) {
            System.err.println("Unable to set look and feel " + laf + ": " + e);
        }
    }

    void themeChanged() {
        if (d_mainFrame != null) {
            SwingUtilities.updateComponentTreeUI(d_mainFrame);
        }
        for (JComponent tb : d_horizontalToolbars) {
            if (tb.getParent() == null) {
                SwingUtilities.updateComponentTreeUI(tb);
            }
        }
    }

    private void showSplash(URL image, int seconds) {
        ImageIcon icon = new ImageIcon(image);
        if (icon.getImageLoadStatus() != java.awt.MediaTracker.COMPLETE) {
            return;
        }
        d_splash = new JWindow();
        d_splash.getContentPane().add(new JLabel(icon));
        d_splash.pack();
        d_splash.setLocationRelativeTo(null);
        d_splash.setVisible(true);
        long shownAt = System.currentTimeMillis();
        d_splashHideAfter = shownAt + Math.max(0, seconds) * 1000L;
    }

    private long d_splashHideAfter;

    private void hideSplash() {
        if (d_splash == null) {
            return;
        }
        int wait = (int) Math.max(0, d_splashHideAfter - System.currentTimeMillis());
        Timer t = new Timer(wait, e -> {
            if (d_splash != null) {
                d_splash.dispose();
                d_splash = null;
            }
        });
        t.setRepeats(false);
        t.start();
    }

    //==== native ====

    /** @return the OpenGL context the views ask for: at least the given version */
    public RenderComponent.ContextRequest getDefaultOpenGLContextRequest(IRenderSurface.Version minVersion) {
        return new RenderComponent.ContextRequest(minVersion);
    }

    /**
     * Loads a JNI library from java.library.path, else from the lib folder of the install
     * directory.
     */
    public void loadLib(String name) {
        try {
            System.loadLibrary(name);
        }
        catch (UnsatisfiedLinkError e) {
            File f = new File(new File(d_installDir, "lib"), System.mapLibraryName(name));
            if (!f.isFile()) {
                throw e;
            }
            System.load(f.getAbsolutePath());
        }
    }

    //==== ending ====

    /**
     * Saves the preferences and ends the program. Subclasses ask the user first and call this
     * only when the quit goes ahead.
     */
    public void quit(boolean allowCancel) {
        try {
            saveKeyboardAccelerators();
            savePreferences();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if (d_mainFrame != null) {
                d_mainFrame.dispose();
            }
            System.exit(0);
        }
    }
}
