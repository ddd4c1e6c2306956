/*
 * Builds and runs the Swing main window of the EltaBex modelling application, around one PyroMod
 * mediator whose event bus most parts observe. The full constructor loads preferences, the unit
 * system, recent-file lists, colors and the actions; showApp then builds the frame: floor view and
 * tree on the left, a tabbed 3D/2D/record area on the right, menus and a toolbar. finishInit runs
 * only once the 3D view's render resources are ready, and handles licensing, update checks and FDS
 * version settings. Inner observers track unsaved changes, the window title, view-mode switches
 * and autosave settings. Saving goes through doSave, which writes the model and then raises a
 * filename-changed event that clears the modified state.
 */
package eltabex;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eltabex.domain.Composite;
import eltabex.domain.FDSRun;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.scenario.EditScenariosAction;
import eltabex.domain.scenario.ExportScenariosAction;
import eltabex.domain.scenario.ScenarioGui;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMode;
import eltabex.domain.view.Viewpoint;
import eltabex.event.EventUtil;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.PreferencesDialog;
import eltabex.gui.PromptingFDSRenderProps;
import eltabex.gui.PyroCheckForUpdatesDlg;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.SnapshotDialog;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.ContextRenameAction;
import eltabex.gui.actions.ConvertDisplayOnlyToObst;
import eltabex.gui.actions.ConvertToDisplayOnlyAction;
import eltabex.gui.actions.ExportIFCFileAction;
import eltabex.gui.actions.ExportPyroFloorsAction;
import eltabex.gui.actions.ExportPyroViewsAction;
import eltabex.gui.actions.ExportSmokeINIFileAction;
import eltabex.gui.actions.FdsIoUtil;
import eltabex.gui.actions.PyroActionMap;
import eltabex.gui.actions.RunFdsActions;
import eltabex.gui.actions.SelectNonGroupChildren;
import eltabex.gui.actions.Undo;
import eltabex.gui.actions.UndoActions;
import eltabex.gui.actions.UnitsAction;
import eltabex.gui.floorview.FloorView;
import eltabex.io.ImportFDSFile;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.mv.ModelView;
import eltabex.recordview.RecordView;
import eltabex.treeview.PyroTreeView;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.Document;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.MRUListener;
import thunderheadeng.gui.MRUMenu;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.MutuallyExclusiveAction;
import thunderheadeng.gui.OutputLog;
import thunderheadeng.gui.SelectableActionListener;
import thunderheadeng.gui.ThemeChooserMenu;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.colorscheme.ColorMgrMenu;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiExceptionError;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiURLLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.IOUtil;
import thunderheadeng.io.KeyboardAcceleratorIO;
import thunderheadeng.io.MRUFileList;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.license3.ActivationDlg;
import thunderheadeng.license3.LicensePrompt;
import thunderheadeng.license3.TopBanner;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.util.Disposable;
import thunderheadeng.util.DisposableCounter;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LicenseUtil;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.VersionUtil;
import thunderheadeng.util.WebUrls;
import thunderheadeng.util.theUtil;

/**
 * The EltaBex GUI
 *
 */

public class EltaBex extends Application implements Disposable {

    /**
     * True whenever the JVM was started with a FDS7.debug system property of any value, even an
     * empty one; it is read once, when the class loads.
     */
    public static final boolean FDS7_DEBUG = System.getProperty("FDS7.debug") != null;

    /**
     * Lowest OpenGL version asked for; getDefaultOpenGLContextRequest passes it to the superclass
     * when building the default context request.
     */
    public static final IRenderSurface.Version GL_MIN_VERSION = new IRenderSurface.Version(3, 2, 0);

    private static final Logger LOGGER = Logger.getLogger(EltaBex.class.getSimpleName());

    // event listeners
    private final Undo.StackSizePrefObserver d_undoStackSize;

    // license manager
    private EltaBexLM d_licenseMgr;

    // attributes
    private PyroMod d_mediator;
    /**
     * Path of the current model file, or null for an untitled model; getPromptOnNextSave treats
     * null as "ask for a file", and updateTitle shows it as Untitled.
     */
    private String d_filename;

    // to force user prompt on a save
    private boolean d_forceSavePrompt;

    // MRU menu
    private MRUFileList d_mruModelFiles;
    /**
     * Built in createFileMenu; doSave records every successfully saved path in it through
     * usedFile.
     */
    private MRUMenu d_mruModelMenu;
    /**
     * Given its own entry prefix in the constructor, so that it and the model list can both load
     * from and store to the same d_props without their keys overlapping.
     */
    private MRUFileList d_mruFDSFiles;
    private MRUMenu d_mruFDSMenu;
    /**
     * Both recent-undo and recent-redo actions are created against the mediator in createEditMenu
     * and supply the submenus shown in the Edit menu.
     */
    private UndoActions.RecentUndosAction d_recentUndoMenu;
    private UndoActions.RecentRedosAction d_recentRedoMenu;
    /**
     * Replaced by a new instance each time updateViewMenu rebuilds the View menu.
     */
    private ThemeChooserMenu d_themeMenu;

    // color manager
    private EltaBexColors d_colorManager;
    /**
     * Created only when the selected view mode is a model view; in other modes the View menu has
     * no color scheme entry.
     */
    private ColorMgrMenu d_colorMenu;

    // the modified listener
    private ModifiedDomainListener d_modifiedTracker;

    // tree view
    private PyroTreeView d_treeView;
    /**
     * Placed above the tree in the left panel; it is built on the 3D view's render component, so
     * it can only be created after d_3dView.
     */
    private FloorView d_floorView;

    // 3d view (multiple view interface)
    private ModelView d_3dView;
    /**
     * Third tab of d_mainView and a target of the modified tracker, so its own unsaved state
     * counts when deciding whether to prompt for a save.
     */
    private RecordView d_recordView;
    /**
     * Tabbed pane whose tab indices follow VIEW_3D, VIEW_2D and VIEW_RECORD; ViewChangeListener
     * keeps its selection and the active view mode in step.
     */
    private JTabbedPane d_mainView;

    // These are the indeces of the view panes,
    // be sure to update these if adding new view panes.
    private static final int VIEW_3D = 0;
    /**
     * The tabs are added in this order in createViewModes; stateChanged maps any index other than
     * VIEW_3D and VIEW_2D to record mode.
     */
    private static final int VIEW_2D = 1;
    private static final int VIEW_RECORD = 2;

    /**
     * The ModelView's component, shown under the 3D tab; updateViewLayout hides it in record mode,
     * and the context actions are registered on it in finishInit.
     */
    private JPanel d_3DPanel;
    private JPanel d_recordPanel;
    /**
     * Created in createViewModes; setMode, initActiveView and setView all go through it, so they
     * need createViewModes to have run.
     */
    private ViewChangeListener d_viewChangeListener;

    // actions
    private NewAction d_newAction;
    /**
     * Each action below is created once in the constructor and the same instance is reused by the
     * menus and the toolbar whenever these are rebuilt.
     */
    private OpenAction d_openAction;
    private SaveAction d_saveAction;
    private SaveAsAction d_saveAsAction;
    private PreferencesAction d_prefsAction;
    private ScreenShotAction d_screenShotAction;
    private ExportFDSFileAction d_writeFDSFileAction;
    private ExportIFCFileAction d_exportIFCFileAction;
    private ExportSmokeINIFileAction d_writeSmokeviewINIFileAction;
    private ExportPyroViewsAction d_exportPyroViewsAction;
    private ExportPyroFloorsAction d_exportPyroFloorsAction;
    private ExportSurfaceDatabaseFileAction  d_exportMatDBFileAction;
    private ExportReactionDatabaseFileAction  d_exportReacDBFileAction;
    /**
     * Null until the first updateToolbar, which fills it from the plugins folder; after that it is
     * never reloaded, so later toolbar rebuilds reuse the same script actions.
     */
    private Collection<Action> d_customActions;

    // View menu view radio buttons
    JRadioButtonMenuItem d_show3DViewItem;
    /**
     * The three radio items are made once in the constructor; updateViewMenu puts them into a new
     * button group and menu on every rebuild, and getSelectViewActionForMode reads their actions
     * back.
     */
    JRadioButtonMenuItem d_show2DViewItem;
    JRadioButtonMenuItem d_showRecordViewItem;

    // menus
    private JMenuBar d_mainMenuBar;
    /**
     * The View menu is replaced on every updateViewMenu call, while the Analysis menu object is
     * kept and only emptied and refilled by updateFDSMenu.
     */
    private guiMenu d_fileMenu;
    private guiMenu d_editMenu;
    private guiMenu d_modelMenu;
    private guiMenu d_deviceMenu;
    private guiMenu d_outputMenu;
    private guiMenu d_fdsMenu;
    private guiMenu d_resultsMenu;
    private guiMenu d_viewMenu;
    private guiMenu d_helpMenu;

    // toolbar
    private JToolBar d_mainToolbar;
    /**
     * Replaced on every updateToolbar call; setFDSRunMode always acts on the instance currently in
     * the toolbar, so it needs createToolbar to have run.
     */
    private DropDownButton d_fdsRunDropdown;

    // unit system
    private UnitSystem d_unitSystem;

    // special reserved grid names
    public static final String SKETCH_GRID_NAME = Intl.intl( "Sketch Grid" );

    /**
     * Width and height taken from a -sz argument by procArgs and applied to the frame in showApp;
     * null leaves the frame's own size.
     */
    private Pair<Integer, Integer> size = null;
    /**
     * Screen position from a -loc argument; like size, only the first such argument is used.
     */
    private Pair<Integer, Integer> location = null;
    /**
     * Static path of the first existing, non-option command-line argument; main queues an open of
     * it after the window is shown.
     */
    private static String file = null;

    // trial variables
    private static final int TRIAL_VER = 8;
    private static final int DATE_LEVEL = 24;

    /**
     * acquire and release delegate their reference counting on this object to it.
     */
    private DisposableCounter d_dc = new DisposableCounter();

    /**
     * Autosave and backup helper that uses the psm extension; updateBackup feeds it the filename
     * and autosave settings, and the modified tracker sets its modified flag.
     */
    private final ModelBackup d_backup = new ModelBackup("EltaBex", "psm", new PSMBackupHandler());
    /**
     * Set only when the full constructor is called with autosave true; the test constructor leaves
     * it null, which initSharedTestInstance asserts.
     */
    private BackupEvtListener d_autosaveListener;

    /**
     * The one render-props object used for FDS export; synchronizeRenderProps fills it from
     * preferences and savePreferences writes its decimal formatter back.
     */
    private final FDSRenderProps d_fdsRenderProps = new FDSRenderProps();
    /**
     * Final, so both constructors must assign it: the test one with a default manager, the full
     * one with the closest existing working directory.
     */
    private final FilenameManager d_filenames;

    // the length of the model part of the fds menu
    private int d_fdsFullLength;

    /**
     * Entry point for EltaBex. The splash screen is enabled.
     *
     * @param args The command line arguments
     */
    public static void main(String[] args) {
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        javax.swing.SwingUtilities.invokeLater(() -> {
            // Runs on the event dispatch thread because of invokeLater, with autosave and the
            // crash catcher switched on.
            EltaBex app = new EltaBex(args, true, true);
            // Arguments are processed one at a time; a failing one shows a dialog and the loop
            // goes on. For example "-sz800" has a single token, so the second nextToken throws
            // NoSuchElementException, which is reported while later arguments are still handled.
            for (int i = 0; i < args.length; i++) {
                try {
                    app.procArgs(args[i]);
                }
                catch (Throwable t) {
                    // The message names the failing argument and the exception's simple class
                    // name, adding "- message" only when the throwable has a message.
                    String msg = Intl.intl("Error processing command line parameter:\n") + args[i] +
                            "\n" + String.format("%s%s", t.getClass().getSimpleName(),
                                    ((t.getMessage() == null) ? "" : "- " + t.getMessage()));

                    JOptionPane.showMessageDialog(null, msg);
                    t.printStackTrace();
                }
            }

            // Shown only after all arguments are read, so -sz and -loc values are already stored
            // when showApp sizes and places the frame.
            app.showApp();

            // file is static and set by procArgs only for an argument that names an existing file.
            if (file != null) {
                Runnable openArgFile = () -> {
                    PyroMod pyMod = app.getMediator();
                    OpenModelTask tsk = new OpenModelTask(app, pyMod, file);
                    pyMod.getTaskManager().exec(tsk, 10);
                };

                // Posted as a further invokeLater, so the open starts only after this runnable,
                // and the events already queued by showApp, have been handled.
                SwingUtilities.invokeLater(openArgFile);
            }
        });
    }


    /**
     * Creates a headless instance once, for unit tests, with the test constructor; createDocument
     * supplies the mediator, and touching both unit systems creates their singletons.
     */
    public static void initSharedTestInstance() {
        if (null == getApp()) {
            EltaBex testApp = new EltaBex("EltaBex", null, null);
            TeciLogging.init();
            testApp.loadLibraries();
            testApp.createDocument();
            EnglishUS.getInstance();
            SIUS.getInstance();
        }

        // With assertions on, these checks fail when getApp is not an EltaBex, when the running
        // instance has an autosave listener, or when a default uncaught exception handler is
        // installed; such an instance was not set up by this test path.
        assert getApp() != null : "Unable to initialize application instance.";
        assert getApp().d_autosaveListener == null : "An incompatible application instance already exists.";
        assert null == Thread.getDefaultUncaughtExceptionHandler() : "An incompatible application instance already exists.";
    }

    /**
     * Test version (non gui stub) of the EltaBex instance for unit tests.
     */
    public EltaBex(String appName, String installDir, JFrame mainFrame) {
        // Only the filename manager is set here; the mediator, actions, views and menus stay null,
        // so a caller must run createDocument before using getMediator, as initSharedTestInstance
        // does.
        super(appName, installDir, mainFrame);

        d_filenames = new FilenameManager();

        // set up event listeners
        d_undoStackSize = null;
    }

    @Override
    public boolean isInstallFolder(File folder) {
        // A folder is taken as the install folder only if it contains all three of lib, fds and
        // third-party.
        return IOUtil.testFolderContainsAll(folder, "lib", "fds", "third-party");
    }

    public RenderComponent.ContextRequest getDefaultOpenGLContextRequest() {
        // Asks the superclass for a context request of at least GL_MIN_VERSION.
        return super.getDefaultOpenGLContextRequest(GL_MIN_VERSION);
    }

    /**
     * These natives must be bound before the full constructor calls them right after super;
     * loadLibraries loads the library named EltaBex through loadLib.
     */
    private static native void setNativeInstallDir(String installDir);
    private static native void addNativeResourceDir(String dir);

    /**
     * Returns false and fires nothing when the new value equals the stored one by Objects.equals,
     * so null equals null. Otherwise it stores the value and fires EVT_PREFS_CHANGED on the
     * mediator, to which BackupEvtListener reacts by refreshing the autosave settings. It needs an
     * EltaBex application instance.
     */
    public static <T> boolean setPref(TypedProp<T> prop, T val, boolean saveFile) {
        TeciProps prefs = getApp().getPrefs();
        T existing = prefs.get(prop);
        if (Objects.equals(val, existing)) {
            return false;
        }

        PyroPrefs.set(prop, val, saveFile);
        PyroMod mod = getApp().getMediator();
        mod.getEvents().changed(mod, PyroMod.EVT_PREFS_CHANGED);
        return true;
    }

    /**
     * Copies every entry of the given props into PyroPrefs and fires EVT_PREFS_CHANGED at most
     * once, however many values changed.
     */
    public static <T> void setPrefs(TeciProps prefs, boolean saveFile) {
        boolean modified = false;
        // The flag stays true once any entry differs; with three entries where only the second
        // differs, one event is fired after the loop.
        for (Map.Entry<Object, Object> entry : prefs.entrySet()) {
            Object oldVal = PyroPrefs.instance().put(entry.getKey(), entry.getValue());
            modified = modified || !Objects.equals(oldVal, entry.getValue());
        }
        EltaBex app = getApp();
        if (modified) {
            PyroMod mod = app.getMediator();

            mod.getEvents().changed(mod, PyroMod.EVT_PREFS_CHANGED);
        }

        if (saveFile) {
            // Goes through superSavePreferences, so this class's savePreferences override (recent
            // files, colors, unit system, 3D view) is not run by this path.
            app.superSavePreferences();
        }
    }

    @Override
    public String getInstallDir() {
        return super.getInstallDir();
    }

    /**
     * updateTitle appends " - ", an optional modified mark and the file name to this base.
     */
    private static String getFrameTitleBase() {
        return "EltaBex 2026.1.0526";
    }

    /**
     * @param cmdLineArgs          Standard command line arguments.
     * @param autosave             Enable or disable autosaving.
     * @param enableCrashCatcher   Enable or disable the automatic crash catcher.
     */
    public EltaBex(String[] cmdLineArgs, boolean autosave, boolean enableCrashCatcher) {
        // The superclass gets the application name, the arguments and the splash image resource.
        super("EltaBex", cmdLineArgs, EltaBex.class.getResource("eltabex-splash.png"), 3);
        // The native side learns the install folder before initResourcePaths passes extra resource
        // folders to it.
        setNativeInstallDir(getInstallDir());
        initResourcePaths();

        // Starts with the bare base title; FrameDomainListener sets the full title once showApp
        // registers it.
        getMainFrame().setTitle(getFrameTitleBase());

        // English units are chosen only when the stored name exactly matches the EnglishUS system
        // name; any other stored value gives SI.
        String unitSystemPref = PyroPrefs.getString(PyroPrefs.UnitSystemProp);
        if (unitSystemPref.equals(EnglishUS.getInstance().getSystemName())) {
            d_unitSystem = EnglishUS.getInstance();
        }
        else {
            d_unitSystem = SIUS.getInstance();
        }

        // Both recent-file lists load from d_props, the same properties savePreferences stores
        // them back into.
        d_mruModelFiles = new MRUFileList();
        d_mruModelFiles.load(d_props);
        d_mruFDSFiles = new MRUFileList();
        d_mruFDSFiles.setEntryPrefix("MRU_FDS.");
        d_mruFDSFiles.load(d_props);

        // Assigned here because the field is final; the test constructor sets it to null instead.
        d_undoStackSize = new Undo.StackSizePrefObserver(this);

        // use the closest existing ancestor of the working directory
        String strWorkingDir = getWorkingDir();
        // Climbs to the nearest folder that exists: for a working directory /a/b/c where only /a
        // exists, the manager gets /a. With no working directory, or no existing ancestor, it gets
        // null.
        File workingDir = (strWorkingDir != null) ? new File(strWorkingDir) : null;
        while (workingDir != null && !workingDir.exists()) {
            workingDir = workingDir.getParentFile();
        }
        d_filenames = new FilenameManager(workingDir);

        // The color manager is loaded from the same d_props that savePreferences later stores it
        // into.
        d_colorManager = new EltaBexColors();
        d_colorManager.load(d_props);

        // d_mediator is used here without being set by this constructor, so it must already exist;
        // createDocument is the method here that assigns it.
        d_modifiedTracker = new ModifiedDomainListener();
        d_mediator.getEvents().addObserver(d_modifiedTracker);

        // setup the actions for the shortcut key manager
        Actions.init(d_mediator);

        // create the actions
        d_newAction = new NewAction();
        d_openAction = new OpenAction();
        d_saveAction = new SaveAction();
        d_saveAsAction = new SaveAsAction();
        d_prefsAction = new PreferencesAction();
        d_screenShotAction = new ScreenShotAction();
        d_writeFDSFileAction = new ExportFDSFileAction();
        d_exportIFCFileAction = new ExportIFCFileAction();
        d_exportPyroViewsAction = new ExportPyroViewsAction();
        d_exportPyroFloorsAction = new ExportPyroFloorsAction();
        d_writeSmokeviewINIFileAction = new ExportSmokeINIFileAction();
        // The surface and reaction export actions register themselves with the mediator's events
        // in their constructors, another reason d_mediator must be set before this point.
        d_exportMatDBFileAction = new ExportSurfaceDatabaseFileAction();
        d_exportReacDBFileAction = new ExportReactionDatabaseFileAction();

        // Each radio item wraps a SelectViewModeAction, so picking it calls setMode for its mode.
        d_show3DViewItem = new SelectViewModeAction(Intl.intl("Show 3D View"), ViewMode.MV_3D).createRadioMenuItem();
        d_show2DViewItem = new SelectViewModeAction(Intl.intl("Show 2D View"), ViewMode.MV_2D).createRadioMenuItem();
        d_showRecordViewItem = new SelectViewModeAction(Intl.intl("Show Record View"), ViewMode.RECORD).createRadioMenuItem();

        // Null marks the plugin actions as not yet loaded; updateToolbar loads them on its first
        // run.
        d_customActions = null;

        // Copies the decimal formatter, grid process setting and MPI process rule from preferences
        // into d_fdsRenderProps.
        synchronizeRenderProps();

        // Called once now and again on every activation of the main frame through the listener
        // below.
        Actions.applicationActivated(this);

        // re-activate the actions whenever the main frame is activated
        getMainFrame().addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                // windowActivated re-runs Actions.applicationActivated for this application.
                EltaBex.this.windowActivated(e);
            }
        });

        // updateBackup runs at once so the backup has the current autosave settings before any
        // event arrives; after that BackupEvtListener refreshes them.
        if (autosave) {
            d_autosaveListener = new BackupEvtListener();
            d_mediator.getEvents().addObserver(d_autosaveListener);
            updateBackup();
        }

        // Skipped in dev builds; the version label pairs the release string with x64 or x86 as
        // reported by is64Bit.
        if (enableCrashCatcher && !Application.isDev()) {
            String version = String.format("%s %s", "2026.1.0526", is64Bit() ? "x64" : "x86");
            CrashCatcher.install("EltaBex", version, CrashHandler.INSTANCE, AdditionalLogParams.INSTANCE, 2);
        }

        try {
            // When the stored preferences version is 2 or lower, the look and feel is switched to
            // FlatLightLaf and stored as the theme preference, so later starts keep it. Any
            // exception is logged and construction carries on.
            Integer pref = getPrefs().get(PyroPrefs.VERSION);
            if (pref.intValue() <= 2) {
                CrashCatcher.logAction("Changing theme to default Light theme");
                UIManager.setLookAndFeel(FlatLightLaf.class.getName());
                ThemeChooserMenu.updateUIKeys(FlatLightLaf.class.getName());
                // updateUI refreshes the components that already exist so they pick up the new
                // look and feel.
                FlatLaf.updateUI();
                setPreference("Theme.LaFPackageName", FlatLightLaf.class.getName());
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }

    }

    /**
     * Three folders are registered: two relative paths and one under the EXTLIBS environment
     * variable.
     */
    protected void initResourcePaths() {
        Stream.of("../Results/lib",
                "../thunderheadeng/lib",
                getEnvironmentVar("EXTLIBS") + "/etc"
                ).forEach(d -> {
                    // Each folder is registered both with the Java resource paths and with the
                    // native side.
                    getResourcePaths().addDir(d);
                    addNativeResourceDir(d);
                });
    }

    /** Get an environment variable.
     * @param var       The OS environment var name
     * @return          The value string
     */
    private static String getEnvironmentVar(String var) {
        return System.getenv(var);
    }


    /**
     * Pulls the three FDS output settings out of the global preferences into the shared render
     * props; the constructor calls it once.
     */
    public void synchronizeRenderProps() {
        d_fdsRenderProps.setDecimalFormatter(getFormatterFromProps());
        d_fdsRenderProps.setGridProcessSetting(getGridProcessPrefFromProps());
        d_fdsRenderProps.setMPIProcessRule(getMPIProcessRuleFromProps());
    }


    /**
     * Helper function to fetch the FDS process setting from the
     * global preferences.
     * @return fds process setting
     */
    private static GridProcessUtil.PREF getGridProcessPrefFromProps() {
        // The stored string is turned into the enum by GridProcessUtil.getPrefForString.
        String fromProps = PyroPrefs.getString(PyroPrefs.PREF_OPTIMIZE_FDS_PROCS);
        return GridProcessUtil.getPrefForString(fromProps);
    }

    /**
     * Helper function to fetch the MPI process rule from the
     * global preferences.
     * @return fds process setting
     */
    private static GridProcessUtil.PROC_COUNT getMPIProcessRuleFromProps() {
        // Same pattern as the grid process setting, for the MPI process count rule.
        String fromProps = PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT);
        return GridProcessUtil.getProcCountForString(fromProps);
    }


    /**
     * Helper function to fetch the default formatter from the
     * global preferences.
     * @return formatter prop
     */
    private static FDSRenderProps.IDecimalFormatter getFormatterFromProps() {
        // Picks the formatter from the stored type, falling back to scientific whenever the
        // settings fail the checks. Aligned width 10 with 4 decimals gives a minimum width of 7,
        // so an aligned formatter (10, 4) is made; width 5 with 4 decimals falls through to
        // scientific. General precision 2 fails the strict check and gives scientific, while 3
        // gives a general formatter.
        int formatterType = PyroPrefs.getInt(PyroPrefs.FDSFormatProp);
        if (formatterType == PyroPrefs.FDSFORMAT_ALIGNED) {
            // validate aligned width / decs as sensible values
            int width = PyroPrefs.getInt(PyroPrefs.FDSFormatAlignedWidth);
            int decs = PyroPrefs.getInt(PyroPrefs.FDSFormatAlignedDec);
            final int minDecs = 1;
            // For 4 decimals the width must be at least 7: the decimals plus sign, leading digit
            // and point.
            final int minWidth = decs + 3;   // sign, leading digit and decimal point
            if (width >= minWidth && decs >= minDecs) {
                return new FDSRenderProps.AlignedFormatter(width, decs);
            }
        }
        else if (formatterType == PyroPrefs.FDSFORMAT_GENERAL) {
            // validate precision as sensible
            int precision = PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision);
            final int minPrecision = 2;
            // Strictly greater, so the smallest precision accepted is 3.
            if (precision > minPrecision) {
                return new FDSRenderProps.GeneralFormatter(precision);
            }
        }
        // revert to scientific format by default (a catch fall through)
        return new FDSRenderProps.ScientificFormatter();
    }

    /**
     * Helper function to set the decimal formatter when exiting
     * so that we retain what the user's last preference was.
     *
     * @param formatter format used during in-memory operation
     */
    private static void setFormatterToProps(FDSRenderProps.IDecimalFormatter formatter) {
        // Inverse of getFormatterFromProps, writing without saving to disk; savePreferences then
        // writes the file. The scientific branch stores only the type and leaves the stored
        // aligned and general values as they were.
        if (formatter instanceof FDSRenderProps.AlignedFormatter) {
            FDSRenderProps.AlignedFormatter aligned = (FDSRenderProps.AlignedFormatter) formatter;
            PyroPrefs.set(PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_ALIGNED, false);
            PyroPrefs.set(PyroPrefs.FDSFormatAlignedWidth, aligned.width, false);
            PyroPrefs.set(PyroPrefs.FDSFormatAlignedDec, aligned.numDecimals, false);
        }
        else if (formatter instanceof FDSRenderProps.GeneralFormatter) {
            FDSRenderProps.GeneralFormatter general = (FDSRenderProps.GeneralFormatter) formatter;
            PyroPrefs.set(PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_GENERAL, false);
            PyroPrefs.set(PyroPrefs.FDSFormatGenPrecision, general.precision, false);
        }
        else {
            PyroPrefs.set(PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_SCIENTIFIC, false);
        }
    }

    /**
     * @return true / false based on preferences.
     */
    public static boolean isFDSGeomEnabled() {
        return PyroPrefs.getBoolean(PyroPrefs.PROP_ENABLE_FDS_GEOM);
    }

    @Override
    protected void loadSafeModeProps(TeciProps props) {
        // Superclass defaults first, then the EltaBex and render preference defaults for safe
        // mode.
        super.loadSafeModeProps(props);
        PyroPrefs.loadSafeModeProps(props);
        RenderPrefs.loadSafeModeProps(props);
    }

    /**
     * @return filename manage of the application.
     */
    public FilenameManager getFilenameManager() {
        return d_filenames;
    }

    public static FilenameManager getFilenames() {
        // Needs an EltaBex application instance, since getApp returns null otherwise.
        return getApp().getFilenameManager();
    }


    /**
     * Process an argument from the command line.
     */
    public void procArgs(String arg) {
        // Accepts -szW,H, -locX,Y, one existing file path and -D options; anything else is printed
        // as unused. "-sz1024,768" gives size (1024, 768). A second -sz, with size already set,
        // fails the first test, is not -loc, starts with "-" so is no file, and is not -D, so it
        // is printed as unused.
        if(arg.startsWith("-sz") && size == null) {
            // substring(3) drops the "-sz" prefix; a missing or non-numeric part throws, and main
            // reports that.
            StringTokenizer st = new StringTokenizer(arg.substring(3, arg.length()), ",");
            size = new Pair<>(Integer.parseInt(st.nextToken()),
                    Integer.parseInt(st.nextToken()));
            return;
        }
        else if(arg.startsWith("-loc") && location == null) {
            // substring(4) drops "-loc"; "-loc100,50" places the frame at x 100, y 50.
            StringTokenizer st = new StringTokenizer(arg.substring(4, arg.length()), ",");
            location = new Pair<>(Integer.parseInt(st.nextToken()),
                    Integer.parseInt(st.nextToken()));
            return;
        }
        else if(file == null && !arg.startsWith("-")) {
            // Only the first non-option argument is checked; a missing path is printed and
            // dropped, and a later non-option argument, once file is set, ends as unused.
            File f = new File(arg);
            if (f.exists()) {
                file = arg;
            }
            else {
                System.out.println("Invalid File Name: " + arg);
            }
            return;
        }
        // Arguments starting with -D are accepted silently and have no effect here.
        if (arg.startsWith("-D")) {
            return;
        }

        // this arg was unused
        System.out.println("Unused Parameter: " + arg);
    }

    @Override
    public void acquire() {
        // acquire and release count through d_dc, while dispose releases the mediator and the 3D
        // view through theUtil.release.
        d_dc.acquire(this);
    }

    @Override
    public void release() {
        d_dc.release(this);
    }

    @Override
    public void dispose() {
        theUtil.release(d_mediator);
        theUtil.release(d_3dView);
    }


    /**
     * Get the application, downcasted.
     * @return The EltaBex application instance
     */
    public static EltaBex getApp() {
        Application app = Application.getApp();
        // Returns null when no application exists or it is not a EltaBex.
        return (app instanceof EltaBex) ? (EltaBex)app : null;
    }

    public static Optional<EltaBex> getAppOpt() {
        return Optional.ofNullable(getApp());
    }

    public void setFDSCompability(FDSVersion comp) {
        // Stored as the version's string form; getFDSCompability parses it back.
        getPrefs().set(PyroPrefs.PREF_FDSCOMPABILITY, comp.toString());
    }

    public FDSVersion getFDSCompability() {
        String comp = getPrefs().getString(PyroPrefs.PREF_FDSCOMPABILITY);
        // Any exception while parsing the stored string gives Version.FDS_DESIGN, so callers
        // always get a version.
        try {
            return FDSVersion.parse(comp);
        }
        catch (Exception e) {
            return Version.FDS_DESIGN;
        }
    }

    /**
     * @return the database directory of the application.
     */
    public File getDatabaseDir() {
        // Looks for the fds folder under the install folder; when it is missing a warning is
        // printed and the system temp folder is returned, so callers always get a File.
        String fdsPath = getInstallDir() + "\\" + "fds";
        File fdsFolder = new File(fdsPath);
        if (!fdsFolder.exists()) {
            System.err.println("PyroMod Warning: unable to loacate DB directory: /fds");
            String tempPath = System.getProperty("java.io.tmpdir");
            fdsFolder = new File(tempPath);
        }
        return fdsFolder;
    }

    public File getLegacyTextureDBDir() {
        // The texture.dir preference overrides the location only when it names a readable
        // directory; otherwise it is reported and the database folder is used.
        String dir = getPreference("texture.dir");
        if (dir != null) {
            File altDir = new File(dir);
            if (altDir.isDirectory() && altDir.canRead()) {
                return altDir;
            }

            System.err.println("rejecting invalid texture dir: " + dir);
        }
        return getDatabaseDir();
    }

    /**
     * @return modification backup / autosave helper class.
     */
    public ModelBackup getBackup() {
        return d_backup;
    }

    /**
     * @return fds render props (or a default configuration if null)
     */
    public static FDSRenderProps getFdsRenderPropsNullSafe() {
        // must be protected against a missing application instance
        if (getApp() != null) {
            return getApp().getFDSRenderProps();
        }
        // Without an application a new default props object is returned, not a shared one, so
        // changes to it are not kept.
        return new FDSRenderProps();
    }
    /**
     * @return fds ui props
     */
    public FDSRenderProps getFDSRenderProps() {
        return d_fdsRenderProps;
    }

    /**
     * showApp : This method shows the application to the user, renders all ogl based ui elements.
     */
    public void showApp() {
        // use heavyweight popups
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        // Heavyweight popups get their own native windows, so menus and tool tips can draw over
        // heavyweight components such as a native render surface.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

        // Make the popup tool tips last a while longer
        ToolTipManager.sharedInstance().setDismissDelay(20 * 1000);

        JFrame frame = getMainFrame();
        // Size and location apply only when -sz or -loc were given; otherwise the frame keeps what
        // the superclass gave it.
        if(size != null) {
            Dimension dimension = new Dimension(size.v1.intValue(), size.v2.intValue());
            frame.setSize(dimension);
        }
        if(location != null) {
            Point point = new Point(location.v1.intValue(), location.v2.intValue());
            frame.setLocation(point);
        }
        try {
            // Both icon sizes are set so the platform can pick one; an IOException is printed and
            // start-up goes on.
            frame.setIconImages(Arrays.asList(ImageIO.read(getClass().getResource("/eltabex/icons/EltaBexIcon16.png")),
                ImageIO.read(getClass().getResource("/eltabex/icons/EltaBexIcon32.png"))));
        }
        catch(IOException e) {
            e.printStackTrace();
        }

        //==== add in some handlers of important events ====
        // register the frame domain listener
        d_mediator.getEvents().addObserver(new FrameDomainListener());


        //===== create the views
        // create the views to add
        d_3dView = new ModelView(d_mediator, d_colorManager);
        // finishInit is handed to the render preference handler and is reached only through it, so
        // licensing and the last menu and toolbar refresh wait until the 3D view's resources are
        // set up. The third argument applies preference props the handler passes back and writes
        // them to disk.
        d_3dView.addResourceInitListener(RenderPrefs.getResourceInitHandler(this, () -> this::finishInit, savePrefs -> {
            // The mediator write lock is held while the props are applied and saved, and
            // try-with-resources releases it even if saving throws.
            try (PyroMod.Lock lock = this.getMediator().beginWrite()) {
                setPrefs(savePrefs, false);
                savePrefsToDisk();
            }
        }));
        // The views are created in this order because the floor view needs the 3D view's render
        // component, and the two panel builders below use all four views.
        d_treeView = new PyroTreeView(d_mediator);
        d_floorView = new FloorView(d_mediator, d_3dView.getRenderComp());
        d_recordView = new RecordView(d_mediator);

        // create the left and right sides of the proper split
        Component leftView = createLeftPanel();
        Component rightView = createViewModes();

        // set the hole cutting feature of the 3d View
        d_mediator.updateGeomSearchesEnabled(d_3dView.isHoleCuttingEnabled());

        // add all the gui components to the frame window
        Container framePane = frame.getContentPane();
        framePane.setLayout(new BorderLayout());

        // create the split panes
        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, leftView, rightView);
        // Continuous layout is on, so both sides redraw while the divider is dragged; the tree
        // side starts 250 pixels wide.
        framePane.add(sp, BorderLayout.CENTER);
        sp.setDividerLocation(250);
        sp.setDividerSize(9);

        //==== tool bar ====
        nowCreateMenuBar();
        // createToolbar also fills the toolbar, which is when d_fdsRunDropdown first exists.
        framePane.add(createToolbar(), BorderLayout.NORTH);

        // Turn on visibility so the ogl panel is initalized
        frame.setVisible(true);
        // Runs after the frame is visible and after createViewModes made d_viewChangeListener; it
        // pushes the mediator's active view mode into the tabs and menus.
        initActiveView();

        // Hot keys are loaded only after the menus and actions exist, so the loaded shortcuts have
        // actions to bind to.
        KeyboardAcceleratorIO.loadHotKeys(new PyroActionMap.PyroShortcutIOHelper(this));

        Calendar cal = Calendar.getInstance();
        cal.set(2005, Calendar.NOVEMBER, 1);

        // finishInit and the license actions read this field; RegisterAction checks it for null.
        d_licenseMgr = EltaBexLM.getInstance();
    }

    /**
     * Finish up initialization after graphics contexts have been set up. In particular,
     * initialize the license.
     */
    private void finishInit() {
        // A false start result opens the activation dialog, and a queued license shows a modal
        // wait dialog. Any throwable here is printed and ends the process with exit code -1.
        try {
            boolean status = d_licenseMgr.startFromPrefs(getPrefs(), PyroPrefs.LicenseDirProp,
                    PyroPrefs.LicenseServerProp, PyroPrefs.LicenseServerPwdProp);
            if (!status) {
                showActivationDialog();
            }
            if (d_licenseMgr.inQueue()) {
                FloatingWaitDlg queueDlg = new FloatingWaitDlg(getMainFrame(), d_licenseMgr);
                queueDlg.doModal();
            }
        }
        catch (Throwable everything) {
            everything.printStackTrace();
            System.exit(-1);
        }

        // always particular about who is using the license
        if (!d_licenseMgr.isAuthorized()) {
            // quit(false) cannot be cancelled: the save prompt is still shown, but the application
            // quits whatever the answer.
            quit(false);
        }
        LicensePrompt.checkRenewPrompt(getMainFrame(), d_licenseMgr, "EltaBex", "www.eltabex.example",
                                PyroGuiUtil.loadEltaBexIcon("PyroSplash2.jpg"),
                                new RegisterAction(), 30, getSplash());

        // The last lambda stores the user's check-on-start choice and writes it to disk at once.
        VersionUtil.checkForUpdatesOnStartup("EltaBex", getPrefs(),
                PyroPrefs.PREF_CHECKLATEST, PyroPrefs.SKIP_UPDATE, PyroPrefs.SKIP_UPDATE_VERSION,
                VersionUtil.getVersionSupplier(EltaBexLM.getInstance()),
                versionSource -> new PyroCheckForUpdatesDlg(getApp(), true, CompletableFuture.completedFuture(versionSource)),
                checkOnStartup -> PyroPrefs.set(PyroPrefs.PREF_CHECKLATEST, checkOnStartup, true));

        // The Analysis menu and toolbar are rebuilt after the license steps; showActivationDialog
        // does the same after its dialog closes.
        updateFDSMenu();
        updateToolbar();
        // Runs after licensing so that any prompt about custom FDS executables appears over the
        // ready main window.
        checkFDSVersions();

        // register the context hooks on the 3D panel
        registerContextHooksToModelView(d_3DPanel);
    }


    /**
     * Registers every context action that the 3D panel offers; a new context action shows up there
     * only once a line is added here.
     */
    private void registerContextHooksToModelView(JPanel comp) {
        Actions.EDIT_TAGS_ACTION.registerUIComponent( comp );
        Actions.ADD_TAGS_ACTION.registerUIComponent( comp );
        Actions.REMOVE_TAGS_ACTION.registerUIComponent( comp );
        Actions.SHOW_TAGGED_OBJECTS_ACTION.registerUIComponent( comp );
        Actions.SELECT_REFERENCING_OBJECTS_ACTION.registerUIComponent( comp );
        Actions.SHOW_REFERENCING_OBJECTS_ACTION.registerUIComponent( comp );
        Actions.APPLY_MESH_REFINEMENTS_ACTION.registerUIComponent( comp );
        Actions.DISABLE_NODE_ACTION.registerUIComponent( comp );
        Actions.CONTEXT_ADD_GROUP_ACTION.registerUIComponent( comp );
        Actions.EDIT_SELECTED_NODE_ACTION.registerUIComponent( comp );
        Actions.SORT_ACTION.registerUIComponent(comp);
        ContextRenameAction.s_uiHook.registerUIComponent(comp);
        Actions.ADD_FLOOR_FROM_GEOM_ACTION.registerUIComponent(comp);
        Actions.SET_BACKGROUND_ACTION.registerUIComponent( comp );
        Actions.OPEN_GRIDS_ACTION.registerUIComponent( comp );
        Actions.SPLIT_MESH_ACTION.registerUIComponent( comp );
        Actions.PARTITION_MESH_ACTION.registerUIComponent( comp );
        Actions.REFINE_MESH_ACTION.registerUIComponent( comp );
        Actions.CONTEXT_ADD_VIEW.registerUIComponent( comp );
        Actions.CONTEXT_ADD_SECTION_BOX.registerUIComponent( comp );
        Actions.CONTEXT_RESET_SECTION_BOX.registerUIComponent( comp );
        Actions.CONTEXT_SAVE_VIEW_CAMERA.registerUIComponent( comp );
        Actions.CONTEXT_SHOW_VIEW_CAMERA.registerUIComponent( comp );
        Actions.SELECT_BY_BIM_TYPE_ACTION.registerUIComponent( comp );
        Actions.SELECT_BY_COLOR_ACTION.registerUIComponent( comp );
        SelectNonGroupChildren.s_uiHook.registerUIComponent(comp);
        Actions.SELECT_HVAC_NETWORK.registerUIComponent( comp );
        Actions.ADD_HVAC_VENT_NODES.registerUIComponent( comp );
        Actions.ENABLE_NODE_ACTION.registerUIComponent( comp );
        Actions.TRANSLATE_ACTION.registerUIComponent( comp );
        Actions.MIRROR_ACTION.registerUIComponent( comp );
        Actions.ROTATE_ACTION.registerUIComponent( comp );
        Actions.SCALE_ACTION.registerUIComponent( comp );
        Actions.GROUP_GEOM_ACTION.registerUIComponent( comp );
        Actions.EXPLODE_ACTION.registerUIComponent( comp );
        Actions.RASTERIZE_OBJECTS_ACTION.registerUIComponent( comp );
        Actions.ENABLE_FORCE_TO_WRITE_ACTION.registerUIComponent( comp );
        Actions.CHANGE_GROUP.registerUIComponent( comp );
        Actions.CREATE_SECTION.registerUIComponent( comp );
        Actions.DUPLICATE_VIEW.registerUIComponent( comp );
        Actions.CLEAR_SELECTION.registerUIComponent( comp );
        Actions.SIMPLIFY_GEOM_ACTION_CONTEXT.registerUIComponent(comp);
        ConvertToDisplayOnlyAction.s_uiHook.registerUIComponent(comp);
        ConvertDisplayOnlyToObst.s_uiHook.registerUIComponent(comp);
    }

    /**
     * Runs once per new version: if the last recorded version differs from the current one, custom
     * FDS locations stored for the old version under "location" and "sv.location" are offered for
     * reuse. Either way updateLastVersion runs at the end, so the next start with the same version
     * skips the question.
     */
    private void checkFDSVersions() {
        String lastVersion = PyroPrefs.getLastVersion();
        if (!lastVersion.equals("2026.1.0526")) {
            // check if the custom settings should persist
            String[] fdsLocKeys = new String[] {
                    "location",
                    "sv.location"
            };
            ArrayList<Pair<String, String>> customExes = new ArrayList<>();
            for (String fdsLocKey : fdsLocKeys) {
                // Keys with no stored location for the old version are skipped, so with only
                // "location" set the list holds one pair.
                String lastLoc = PyroPrefs.getFDSLoc(lastVersion, fdsLocKey, false);

                if (lastLoc != null) {
                    customExes.add(new Pair<>(fdsLocKey, lastLoc));
                }
            }

            // No dialog is shown when the old version used no custom executables.
            if (!customExes.isEmpty()) {
                String msg = String.format(Intl.intl("Your previous EltaBex installation (%s) used custom FDS executables.%n" +
                        "Would you like to continue using these?"), lastVersion);

                for (Pair<String, String> customExe : customExes) {
                    // Each path goes on its own tab-indented line under the question.
                    msg += "\n\t" + customExe.v2;
                }

                int option = JOptionPane.showConfirmDialog(getActiveFrame(), msg,
                        Intl.intl("Use Custom FDS Executables?"),
                        JOptionPane.YES_NO_OPTION);
                if (option == JOptionPane.YES_OPTION) {
                    for (Pair<String, String> customExe : customExes) {
                        // On Yes each key's old path is stored for the current version; on No
                        // nothing is copied.
                        PyroPrefs.setFDSLoc(customExe.v1, customExe.v2);
                    }
                }
            }
        }

        PyroPrefs.updateLastVersion();
    }

    /**
     * @param prefName the last dir to retrieve if it exists
     * @return the last directory this particular file type was in
     */
    public File getLastDir(String prefName) {
        // Returns null when the preference is unset; the stored path is not checked for existence.
        String pref = getPreference(prefName);
        if (pref == null) {
            return null;
        }
        return new File(pref);
    }

    /**
     * @param prefName - the pref name for this file's type
     * @param childFile - the last file visited
     */
    public void setLastDir(String prefName, File childFile) {
        // Stores the parent folder of the given file: for /models/a.psm the preference becomes
        // /models. A null file, or one with no parent, leaves the preference as it was.
        if (childFile != null) {
            File parentFile = childFile.getParentFile();

            if (parentFile != null) {
                // only update the preferences if we have successfully found a directory
                setPreference(prefName, parentFile.getAbsolutePath());
            }
        }
    }

    /**
     * @param file - the file visited
     */
    public void setCurrentDir(File file) {
    }

    /**
     *  Window activation handler
     */
    private void windowActivated(WindowEvent e) {
        // Re-runs the application activation of the shared actions each time the main frame gains
        // activation.
        Actions.applicationActivated(this);
    }

    /**
     * Create the toolbar on the top of the frame.
     *
     * @return The toolbar.
     */
    private JToolBar createToolbar() {
        // A zero minimum size lets the split layout shrink the toolbar freely; the field is set
        // before updateToolbar, which works on d_mainToolbar.
        JToolBar tb = new JToolBar();
        tb.setMinimumSize(new Dimension(0, 0));
        tb.setFloatable(false);
        d_mainToolbar = tb;
        updateToolbar();
        return tb;
    }


    /**
     * Updates the toolbar that resides on the main app frame.
     */
    private void updateToolbar() {
        JToolBar tb = d_mainToolbar;
        // Emptied first so repeated rebuilds from createToolbar, finishInit and
        // showActivationDialog do not duplicate buttons.
        tb.removeAll();

        // add toolbar file buttons
        tb.add(getNewAction());
        tb.add(getOpenAction());
        tb.add(getSaveAction());

        // add separator
        tb.addSeparator();

        // add main toolbar items
        tb.add(Actions.IMPORT_ACTION);
        tb.add(getWriteFDSFileAction());

        // add separator
        tb.addSeparator();

        // undo / redo buttons
        tb.add(new UndoActions.UndoDropdownButton(d_mediator));
        // New undo and redo dropdown buttons are created on every rebuild.
        tb.add(new UndoActions.RedoDropdownButton(d_mediator));

        // add separator
        tb.addSeparator();

        // add metric buttons
        guiUtil.addMEToolbarItems( tb, UnitsAction.SI_ACTION, UnitsAction.NON_SI_UNITS_ACTION );

        // add separator
        tb.addSeparator();

        // The scenario action and scenario box are also built anew on every rebuild.
        tb.add(new EditScenariosAction());
        tb.add(ScenarioGui.createScenariosBox(d_mediator));

        // Groups the local, MPI and cluster run actions in one button; setFDSRunMode later picks
        // which one is shown.
        d_fdsRunDropdown = new DropDownButton(
                RunFdsActions.RUN_FDS_ACTION,
                RunFdsActions.RUN_FDS_MPI_ACTION,
                RunFdsActions.RUN_FDS_CLUSTER_ACTION
                );
        d_fdsRunDropdown.setHideActionText(true);
        // A 3-pixel strut separates the run button from the scenario box.
        tb.add(Box.createHorizontalStrut(3));
        tb.add(d_fdsRunDropdown);

        DropDownButton timeHistoryBtn = new DropDownButton(
                Actions.VIEW_HRR_RESULTS_ACTION,
                Actions.VIEW_DEVC_RESULTS_ACTION,
                Actions.VIEW_CTRL_RESULTS_ACTION,
                Actions.TC_PLOTS_ACTION);
        timeHistoryBtn.setHideActionText(true);

        tb.add(timeHistoryBtn);
        tb.add(Actions.VIEW_RESULTS_ACTION);

        // Plugin scripts are read from disk only on the first rebuild.
        if (d_customActions == null) {
            d_customActions = getCustomActions();
        }
        // The separator and plugin buttons are added only when at least one script loaded.
        if (!d_customActions.isEmpty()) {
            // add separator
            tb.addSeparator();

            for (Action custom : d_customActions) {
                tb.add(custom);
            }
        }

        // fix no focus poiniters
        Component[] c = tb.getComponents();
        // Every toolbar component is made non-focusable, and buttons lose any mnemonic they took
        // from their action.
        for (int i = 0 ; i < c.length; i++) {
            // fix for an error with the mnemonic
            c[i].setFocusable(false);
            if (c[i] instanceof JButton) {
                ((JButton) c[i]).setMnemonic(0);
            }
        }
    }

    /**
     * Wraps each .js file in the plugins folder under the install folder in a ScriptAction. A file
     * whose action cannot be built is printed and skipped; a missing folder makes listFiles return
     * null, and an empty list comes back.
     */
    private Collection<Action> getCustomActions() {
        File installDir = new File(getInstallDir());
        File plugins = new File(installDir, "plugins");

        FilenameFilter js = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The match is case-sensitive, so a file ending in .JS is not picked up.
                return name.endsWith(".js");
            }
        };
        Collection<Action> actions = new ArrayList<>();
        File[] files = plugins.listFiles(js);
        if (files == null) {
            return Collections.emptyList();
        }
        for (File f : files) {
            try {
                Action a = new ScriptAction(f);
                actions.add(a);
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
        }
        return actions;
    }


    /**
     * This method should attempt to quit without prompting the user. This
     * should really be considered for debug only.
     */
    public void quitScriptSafe() {
        // do not block the current gui thread since this might have called from progress
        // or other task threads
        EventQueue.invokeLater(()->{
            // reset sets the flag to d_forceSavePrompt and clears the targets, so the save prompt
            // is skipped only while no save is forced; the running-simulation warning can still
            // appear.
            d_modifiedTracker.reset();
            quit(false);
        });
    }

    @Override
    public void quit(boolean allowCancel) {

        // With allowCancel true, a cancelled save prompt short-circuits the check and nothing
        // quits. With false, the save prompt is still shown; if it returns false the running
        // prompt is skipped, yet !allowCancel makes the condition true and the application quits.
        if ((promptSaveIfModified(allowCancel) && promptComfirmIfRunning(allowCancel)) || !allowCancel) {
            // The license manager is closed before the superclass quit.
            d_licenseMgr.closeLM();

            super.quit(allowCancel);
        }
    }

    @Override
    public void savePrefsToDisk() {
        // The current preferences version is stamped before the superclass writes the file.
        PyroPrefs.updateVersion();
        super.savePrefsToDisk();
    }

    public void superSavePreferences() {
        // Lets callers store preferences without running this class's savePreferences override.
        super.savePreferences();
    }


    @Override
    public void savePreferences() {
        // store the mru
        d_mruModelFiles.store( d_props );
        // The recent model and FDS lists are both written into d_props before the file is saved.
        d_mruFDSFiles.store( d_props );

        // store the settings of the color manager
        d_colorManager.store( d_props );

        // set the current unit type
        PyroPrefs.set( PyroPrefs.UnitSystemProp, d_unitSystem.getSystemName(), false );

        // d_3dView is created in showApp, so this override needs the window to have been built.
        d_3dView.savePreferences();

        // save the decimal formatting prefs (Aligned, Scientific Notation, etc)
        setFormatterToProps(d_fdsRenderProps.getDecimalFormatter());

        //==== write the property list to the resource bundle ====
        superSavePreferences();
    }


    @Override
    public void readPreferences() {
        // Migration step: for preferences older than VER_0002, an anisotropic filtering value of
        // exactly 16 is reset to the default, and any other value is kept.
        super.readPreferences();

        // check the current property version
        PyroPrefs.Version ver = PyroPrefs.getVersion();
        if (ver.ordinal() < PyroPrefs.Version.VER_0002.ordinal()) {
            if (d_props.get(RenderPrefs.PREF_ANISOTROPIC_FILTERING).doubleValue() == 16.0) {
                d_props.set(RenderPrefs.PREF_ANISOTROPIC_FILTERING, RenderPrefs.PREF_ANISOTROPIC_FILTERING.defVal);
            }
        }
    }

    @Override
    public void saveKeyboardAccelerators() {
        // Writes the current keyboard shortcuts through the same helper type used to load them in
        // showApp.
        KeyboardAcceleratorIO.exportHotKeys(new PyroActionMap.PyroShortcutIOHelper(this));
    }

    /**
     * Check the frame modified state. If modified prompt the user to save it.
     *
     * @return true if the frame may be closed.
     */
    public boolean promptSaveIfModified(boolean allowCancel) {
        // Returns true when nothing changed, on No, or when a save succeeds; false on Cancel, on
        // closing the dialog, or when the save fails or its chooser is cancelled.
        if (d_modifiedTracker.isModified()) {
            //ask the user to save the file
            int availOptions = allowCancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION;
            int opt = JOptionPane.showConfirmDialog(getMainFrame(), Intl.intl("Save file now") + "?",
                    Intl.intl("File Modified"), availOptions);

            if (opt == JOptionPane.YES_OPTION) {
                // When cancel is not allowed, doSave(true) always shows the file chooser, even for
                // a model that already has a file.
                return doSave(!allowCancel);
            }
            else if (opt == JOptionPane.NO_OPTION) {
                return true;
            }
            else {
                // either cancel was pressed or the dialog was closed
                // either case return false
                return false;
            }
        }
        else {
            return true;
        }
    }


    /**
     * Check the FDS running state. If running prompt the
     * user to kill the FDS run.
     *
     * @return true if the frame may be closed.
     */
    private boolean promptComfirmIfRunning(boolean allowCancel) {
        // Returns false only when the user cancels the OK/Cancel question; without cancel a
        // warning is shown and true is returned.
        if (FDSRunMonitor.isFDSRunning()) {
            String title = Intl.intl("Simulation in Progress");
            if (allowCancel) {
                String msg = Intl.intl("Exit and terminate FDS simulation?");
                int options = JOptionPane.OK_CANCEL_OPTION;
                int choice = JOptionPane.showConfirmDialog(getMainFrame(), msg, title, options);
                if (choice == JOptionPane.OK_OPTION) {
                    return true;
                }

                return false;
            }

            String msg = Intl.intl("FDS Simulation will be terminated.");
            JOptionPane.showMessageDialog(getMainFrame(), msg, title, JOptionPane.WARNING_MESSAGE);

            return true;
        }
        else {
            return true;
        }
    }

    @Override
    public Document createDocument() {
        // tear down the old mediator and setup a new one
        theUtil.release(d_mediator);
        d_mediator = new PyroMod(true);
        File texDBDir = getLegacyTextureDBDir();
        d_mediator.initializeDatabases(texDBDir, new File(getAppDataDir()));

        return null;
    }


    /**
     * getMediatorobject: This method returns the mediator being used.
     *
     * @return The Mediator
     */
    public PyroMod getMediator() {
        return d_mediator;
    }


    /**
     * get3DView: This method returns the 3D Model View.
     *
     * @return The ModelView
     */
    public ModelView get3DView() {
        return d_3dView;
    }


    /**
     * @return the full tree on the left
     */
    public PyroTreeView getTreeView() {
        return d_treeView;
    }


    /** @return the current color scheme */
    public ColorScheme getColorScheme() {
        return d_colorManager.getCurrentColorScheme();
    }


    /** @return the color manager for Eltabex */
    public EltaBexColors getColorManager() {
        return d_colorManager;
    }


    @Override
    public JMenuBar createMenuBar() {
        // The superclass gets an empty bar; the real menus are built by nowCreateMenuBar during
        // showApp.
        return new JMenuBar();
    }

    /**
     * Create the menu.
     *
     * @return The menu bar
     */
    public JMenuBar nowCreateMenuBar() {
        // make menu tops heavyweight
        JPopupMenu.setDefaultLightWeightPopupEnabled( false );

        // create the main menu bar items
        createFileMenu();
        createEditMenu();
        createModelMenu();
        createDeviceMenu();
        createOutputMenu();
        // updateFDSMenu creates the Analysis menu the first time, since d_fdsMenu is still null.
        updateFDSMenu();
        createResultsMenu();

        // A first View menu that updateViewMenu replaces once a view mode is chosen.
        d_viewMenu = new guiMenu(Intl.intl("&View"));
        createHelpMenu();

        return updateMainMenuBar();
    }


    /**
     * Clears and regemerates the main menubar that hangs off the main EltaBex frame.
     * This includes all the top level menu items like file, edit, help.
     */
    private JMenuBar updateMainMenuBar() {
        // A new bar is built each time, so menus that were replaced, such as the View menu, are
        // installed in the fixed order below.
        d_mainMenuBar = new JMenuBar();
        d_mainMenuBar.add( d_fileMenu );
        d_mainMenuBar.add( d_editMenu );

        d_mainMenuBar.add( d_modelMenu );
        d_mainMenuBar.add( d_deviceMenu );
        d_mainMenuBar.add( d_outputMenu );
        d_mainMenuBar.add( d_fdsMenu );
        d_mainMenuBar.add( d_resultsMenu );
        d_mainMenuBar.add( d_viewMenu );
        d_mainMenuBar.add( d_helpMenu );

        JFrame frame = getMainFrame();
        frame.setJMenuBar(d_mainMenuBar);
        // non menu item accelerators are inserted into the inputMap as actions
        BiConsumer<guiAction, KeyStroke> registerHiddenActions = (action, ks) -> {
            frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, action);
            frame.getRootPane().getActionMap().put(action, action);
        };
        // The crash action is bound to its keystroke this way, with no visible menu entry.
        registerHiddenActions.accept(Actions.CRASH_ELTABEX, Accelerators.CRASH);
        frame.setVisible(true);

        return d_mainMenuBar;
    }

    /**
     * Creates the file menu.
     */
    public void createFileMenu() {
        d_fileMenu = new guiMenu(Intl.intl("&File"));

        d_fileMenu.add(d_newAction);
        d_fileMenu.add(d_openAction);
        d_fileMenu.addSeparator();
        d_fileMenu.add(d_saveAction);
        d_fileMenu.add(d_saveAsAction);
        d_fileMenu.addSeparator();

        d_fileMenu.add(Actions.getProtectAction());
        d_fileMenu.add(d_prefsAction);
        d_fileMenu.addSeparator();
        d_fileMenu.add(Actions.IMPORT_ACTION);

        JMenu exportMenu = new guiMenu(Intl.intl("Export"));
        exportMenu.add(d_writeFDSFileAction);
        exportMenu.add(new ExportScenariosAction(this));
        // The IFC export item is added only when its flag is on.
        if (Flags.EXPORT_IFC_ENABLE.getValue().booleanValue()) {
            exportMenu.add(d_exportIFCFileAction);
        }
        exportMenu.add(d_exportPyroViewsAction);
        exportMenu.add(d_exportPyroFloorsAction);
        exportMenu.add(d_writeSmokeviewINIFileAction);
        exportMenu.add(d_exportMatDBFileAction);
        exportMenu.add(d_exportReacDBFileAction);
        d_fileMenu.add(exportMenu);

        d_fileMenu.add(d_screenShotAction);
        d_fileMenu.addSeparator();

        // MRU files
        d_mruModelMenu = new MRUMenu(Intl.intl("Recent EltaBex Files"), d_mruModelFiles, new MRUListener() {
            @Override
            public boolean itemSelected(int index, String filename) {
                // The recent file opens only if the current model may be left; declining the save
                // prompt returns true without opening anything.
                if (promptSaveIfModified(true)) {
                    PyroMod pyMod = getMediator();
                    OpenModelTask tsk = new OpenModelTask(EltaBex.this, pyMod, filename);
                    // The result is read from the task right after exec returns.
                    pyMod.getTaskManager().exec(tsk, 14);
                    return tsk.success();
                }
                return true;
            }
        });
        d_fileMenu.add(d_mruModelMenu);

        // MRU FDS files
        d_mruFDSMenu = new MRUMenu(Intl.intl("Recent FDS Files"), d_mruFDSFiles, new MRUListener() {
            @Override
            public boolean itemSelected(int index, String filename) {
                // Same save check as the model list, but the file is imported as FDS input through
                // ImportFDSFile.
                if (promptSaveIfModified(true)) {
                    PyroMod pyMod = getMediator();
                    ImportFDSFile tsk = new ImportFDSFile(EltaBex.this, pyMod, filename);
                    pyMod.getTaskManager().exec(tsk, 6);

                    return tsk.getSuccess();
                }
                return true;
            }
        });
        d_fileMenu.add(d_mruFDSMenu);

        d_fileMenu.addSeparator();

        // exit
        d_fileMenu.add(new ExitAction());
    }

    public void createEditMenu() {
        d_editMenu = new guiMenu(Intl.intl("&Edit"));

        // undo / redo items
        d_recentUndoMenu = new UndoActions.RecentUndosAction(d_mediator);
        // The recent-undo submenu is taken from the action created just above, so it lists the
        // mediator's undo history.
        d_editMenu.add(d_recentUndoMenu.getMenu());

        d_editMenu.add(UndoActions.UNDO_MAJOR_ACTION);

        d_recentRedoMenu = new UndoActions.RecentRedosAction(d_mediator);
        d_editMenu.add(d_recentRedoMenu.getMenu());

        d_editMenu.add(UndoActions.REDO_MAJOR_ACTION);
        d_editMenu.addSeparator();

        d_editMenu.add(Actions.getCutAction());
        d_editMenu.add(Actions.getCopyAction());
        d_editMenu.add(Actions.getCopyFDSAction());
        d_editMenu.add(Actions.getPasteAction());
        d_editMenu.addSeparator();

        // The delete action adds itself to the menu through addToMenu.
        Actions.getDeleteAction().addToMenu(d_editMenu);
        d_editMenu.addSeparator();

        d_editMenu.add(Actions.getFindAction());

        d_editMenu.add(Actions.getHideNodeAction());
        d_editMenu.add(Actions.getShowNodeAction());
        d_editMenu.add(Actions.getHideUnselectedNodeAction());
        d_editMenu.add(Actions.getShowAllNodesAction());

    }

    /**
     * Generates the main menubar model menu so it can be hung off of the main app
     * menubar
     */
    public void createModelMenu() {
        // The Model menu holds managers first, then object creation, geometry tools, transforms
        // and finally node editing, each group split by separators.
        d_modelMenu = new guiMenu(Intl.intl("&Model"));

        d_modelMenu.add( Actions.EDIT_LIBRARIES_ACTION);
        d_modelMenu.add(Actions.APPEARANCE_MANAGER_ACTION);
        d_modelMenu.addSeparator();

        d_modelMenu.add( Actions.getGridAction() );
        d_modelMenu.add( Actions.ZONES_ACTION );
        d_modelMenu.add( Actions.getExSpecListAction() );
        d_modelMenu.add( Actions.getReactionManagerAction() );
        d_modelMenu.add( Actions.getMaterialManagerAction() );
        d_modelMenu.add( Actions.getSurfaceManagerAction() );
        d_modelMenu.add( Actions.getParticleAction() );
        d_modelMenu.add( Actions.getHvacListAction() );
        d_modelMenu.add( Actions.getModelCheckManagerAction() );
        d_modelMenu.addSeparator();

        d_modelMenu.add( Actions.getAddWallAction() );
        d_modelMenu.add( Actions.getAddHoleAction() );
        d_modelMenu.add( Actions.getAddVentAction() );
        d_modelMenu.add( Actions.getAddSlabAction() );
        d_modelMenu.add( Actions.getAddPartCloudAction() );
        d_modelMenu.add( Actions.ADD_PART_LOC_ACTION );
        d_modelMenu.add( Actions.ADD_INIT_REGION_ACTION );
        d_modelMenu.add( Actions.ADD_HVAC_NODE_ACTION );
        d_modelMenu.add( Actions.ADD_HVAC_DUCT_ACTION );
        d_modelMenu.add( Actions.GLOBAL_ADD_GROUP_ACTION);
        d_modelMenu.addSeparator();

        d_modelMenu.add(Actions.SIMPLIFY_GEOM_ACTION );
        d_modelMenu.add(Actions.MODEL_FROM_BIM_ACTION );
        d_modelMenu.addSeparator();

        d_modelMenu.add(Actions.CHANGE_GROUP);
        d_modelMenu.add( Actions.getTranslateAction() );
        d_modelMenu.add( Actions.getMirrorAction() );
        d_modelMenu.add( Actions.getScaleAction() );
        d_modelMenu.add( Actions.getRotateAction() );
        d_modelMenu.add( Actions.getRasterizeAction() );
        d_modelMenu.addSeparator();

        d_modelMenu.add( Actions.getEditNodeAction() );
    }


    /**
     * Generates the main menubar devices menu so it can be hung off of the main app
     * menubar.
     */
    public void createDeviceMenu() {
        // The Devices menu groups device kinds with separators: controls, measurements, detection,
        // HVAC and mitigation.
        d_deviceMenu = new guiMenu(Intl.intl("&Devices"));

        d_deviceMenu.add( Actions.CONTROLS_ACTION );
        d_deviceMenu.addSeparator();

        d_deviceMenu.add( Actions.NEW_SIMCTRL_ACTION );
        d_deviceMenu.add( Actions.NEW_TIME_DEVC_ACTION );
        d_deviceMenu.addSeparator();

        d_deviceMenu.add( Actions.NEW_ASPIRATOR_SAMPLER_ACTION );
        d_deviceMenu.add( Actions.NEW_ASPIRATOR_ACTION );
        d_deviceMenu.addSeparator();

        // simple "flow and thermal" measurements
        d_deviceMenu.add( Actions.NEW_GAS_POINT_DEVICES_ACTION );
        d_deviceMenu.add( Actions.NEW_SOLID_POINT_DEVICES_ACTION );
        d_deviceMenu.add( Actions.NEW_STATISTICS_DEVICE_ACTION );
        d_deviceMenu.addSeparator();

        // measuring tools
        d_deviceMenu.add( Actions.NEW_THERMOCOUPLE_ACTION );
        d_deviceMenu.add( Actions.NEW_FED_DEVICE_ACTION );
        d_deviceMenu.add( Actions.NEW_FLOW_MEASURER_ACTION );
        d_deviceMenu.add( Actions.NEW_HEAT_RELEASE_RATE_MEASURER_ACTION );
        d_deviceMenu.add( Actions.NEW_LAYER_INFORMATION_MEASURER_ACTION );
        d_deviceMenu.add( Actions.NEW_PATH_OBSCURATION_MEASURER_ACTION );
        d_deviceMenu.addSeparator();

        // detection
        d_deviceMenu.add( Actions.NEW_HEAT_DETECTOR_DEVICE_ACTION );
        d_deviceMenu.add( Actions.getHeatLinkModelManagerAction() );
        d_deviceMenu.add( Actions.NEW_SMOKE_DETECTOR_ACTION );
        d_deviceMenu.add( Actions.getSmokeDetectorModelsAction() );
        d_deviceMenu.addSeparator();

        // HVAC
        d_deviceMenu.add( Actions.NEW_HVAC_DUCT_DEVICE_ACTION );
        d_deviceMenu.add( Actions.NEW_HVAC_NODE_DEVICE_ACTION );
        d_deviceMenu.addSeparator();

        // mitigation
        d_deviceMenu.add( Actions.NEW_SPRINKLER_DEVICE_ACTION );
        d_deviceMenu.add( Actions.NEW_NOZZLE_ACTION );
        d_deviceMenu.add( Actions.NEW_SPRINKLER_LINK_ACTION );
        d_deviceMenu.add( Actions.getSprayModelManagerAction() );
        d_deviceMenu.add( Actions.getSprinklerLinkModelManagerAction() );
        d_deviceMenu.add( Actions.NEW_DRY_PIPE_ACTION );
    }

    /**
     * Generates the main menubar output menu so it can be hung off of the
     * main app menubar.
     */
    public JMenu createOutputMenu() {
        // The Output menu is also returned so callers can use it directly.
        d_outputMenu = new guiMenu(Intl.intl("&Output"));

        d_outputMenu.add( Actions.getProfListAction() );
        d_outputMenu.add( Actions.getSliceAction() );
        d_outputMenu.add( Actions.getSlice3DAction() );
        d_outputMenu.add( Actions.getBoundaryConditionAction() );
        d_outputMenu.add( Actions.getIsosurfaceAction() );
        d_outputMenu.add( Actions.getPlot3DAction() );
        d_outputMenu.add( Actions.getHVACOutputAction() );

        return d_outputMenu;
    }

    /**
     * Updates the FDS menu hanging off of the main menubar.
     */
    public void updateFDSMenu() {
        // The same menu object is kept and refilled, so the one already in the menu bar updates in
        // place.
        if ( d_fdsMenu == null ) {
            d_fdsMenu = new guiMenu(Intl.intl("&Analysis"));
        }
        else {
            d_fdsMenu.removeAll();
        }

        d_fdsMenu.add(Actions.getEditSimulationPropertiesAction());
        d_fdsMenu.add( Actions.getEditOpenMpAction() );
        d_fdsMenu.addSeparator();

        d_fdsMenu.add( RunFdsActions.RUN_FDS_ACTION );
        d_fdsMenu.add( RunFdsActions.RESUME_FDS_ACTION );
        d_fdsMenu.add( RunFdsActions.RUN_FDS_MPI_ACTION );
        d_fdsMenu.add( RunFdsActions.RESUME_FDS_MPI_ACTION );
        d_fdsMenu.addSeparator();
        d_fdsMenu.add( RunFdsActions.RUN_FDS_CLUSTER_ACTION );
        d_fdsMenu.add( RunFdsActions.RESUME_FDS_CLUSTER_ACTION );

        // configure submenu with external links
        JMenu cloudMenu = new guiMenu(Intl.intl("Manage Cloud Simulations"));
        // The cloud submenu holds a single link action to an external site.
        Action openCloudPortalAction = new OpenExternalUrlAction(Intl.intl("CFD FEA"), null, "https://cloud.partner.example/");
        cloudMenu.add(openCloudPortalAction);

        // A popup separator is added as an item here.
        d_fdsMenu.add(new JPopupMenu.Separator());

        d_fdsMenu.add( RunFdsActions.RUN_FDS_CLOUD_ACTION );
        d_fdsMenu.add( Actions.VIEW_FDS_CLOUD_JOBS_ACTION );
        d_fdsMenu.add(cloudMenu);

        d_fdsMenu.addSeparator();

        d_fdsMenu.add( Actions.RUN_MODEL_CHECKS_ACTION );

        // Records how many items the fully built menu holds.
        d_fdsFullLength = d_fdsMenu.getItemCount();
    }


    /**
     * Generates the main menubar results menu so it can be hung off of the main app
     * menubar.
     */
    public void createResultsMenu() {
        // The Results menu holds preview, result tools and archive actions.
        d_resultsMenu = new guiMenu(Intl.intl("&Results"));

        d_resultsMenu.add( Actions.getResultsPreviewAction() );
        d_resultsMenu.add( Actions.RUN_RESULTS_ACTION );
        d_resultsMenu.add( Actions.RUN_SMOKEVIEW_ACTION );
        d_resultsMenu.add( Actions.getTCPlotsAction() );
        d_resultsMenu.add( Actions.OPEN_RESULTS_FOLDER );
        d_resultsMenu.addSeparator();

        d_resultsMenu.add(Actions.ARCHIVE_RESULTS);
        d_resultsMenu.add(Actions.RESTORE_RESULTS);
    }


    /**
     * Rebuilds the view menu for the selected view mode.
     */
    public void updateViewMenu( ViewMode selectedView ) {
        // A new menu is built on every call; updateMainMenuBar must run afterwards to install it,
        // as ViewChangeListener.updateActiveView does.
        d_viewMenu = new guiMenu(Intl.intl("&View"));

            // view mode radio buttons
            ButtonGroup viewGroup = new ButtonGroup();
            // The same three radio items are placed in a new button group on each rebuild, so only
            // one can be selected.
            viewGroup.add( d_show3DViewItem );
            viewGroup.add( d_show2DViewItem );
            viewGroup.add( d_showRecordViewItem );

            d_viewMenu.add( d_show3DViewItem );
            d_viewMenu.add( d_show2DViewItem );
            d_viewMenu.add( d_showRecordViewItem );

            // The radio item matching the mode is selected.
            switch (selectedView) {
            case MV_2D:
                d_show2DViewItem.setSelected( true );
                break;
            case MV_3D:
                d_show3DViewItem.setSelected( true );
                break;
            case RECORD:
                d_showRecordViewItem.setSelected( true );
                break;
            }

            // section
            d_viewMenu.addSeparator();

            // These sections are added only for modes whose isModelView flag is set.
            if (selectedView.isModelView) {
                d_viewMenu.add( Actions.GLOBAL_ADD_VIEW );
                d_viewMenu.add( Actions.GLOBAL_ADD_SECTION_BOX );
                d_viewMenu.add( Actions.GLOBAL_RESET_SECTION_BOX );
                d_viewMenu.add( Actions.GLOBAL_SAVE_VIEW_CAMERA);
                d_viewMenu.add( Actions.GLOBAL_SHOW_VIEW_CAMERA);

                // obst/vent/ooi filters
                d_viewMenu.addSeparator();
                JMenu filterActionsSubMenu = new JMenu(Intl.intl("Show Object Types"));
                // The FDS preview filter goes to the top level, found by comparing names; every
                // other object filter goes into the submenu.
                for (BooleanAction action : d_3dView.getFilterActions()) {
                    BooleanAction fdsPreviewAction = ModelView.Filter.FDSPREVIEW.action.apply(d_3dView);

                    // the FDS preview filter goes directly into the view menu
                    if (action.getName() == fdsPreviewAction.getName()) {
                        d_viewMenu.add(new JCheckBoxMenuItem(action));
                    }
                    else {
                        guiUtil.addSelectableMenuItem(filterActionsSubMenu, action);
                    }
                }
                d_viewMenu.add(filterActionsSubMenu);

                d_viewMenu.addSeparator();

                //auxillary filters
                for (BooleanAction action : d_3dView.getClipFilterActions()) {
                    d_viewMenu.add(new JCheckBoxMenuItem(action));
                }
                d_viewMenu.addSeparator();

            }


            // The navigation style option is offered only in 3D mode.
            if (selectedView == ViewMode.MV_3D) {
                BooleanAction useSVNavAction = d_3dView.getUseSVNavAction();
                JCheckBoxMenuItem smokeViewNavItem = new JCheckBoxMenuItem(useSVNavAction);
                // The listener keeps the check item in step with property changes of the action.
                useSVNavAction.addPropertyChangeListener(new SelectableActionListener(smokeViewNavItem, useSVNavAction));
                d_viewMenu.add(smokeViewNavItem);

                d_viewMenu.addSeparator();
            }

            if (selectedView.isModelView) {
                BooleanAction cutAction = d_3dView.getCutHolesAction();
                JCheckBoxMenuItem cutItem = new JCheckBoxMenuItem(cutAction);
                cutAction.addPropertyChangeListener(new SelectableActionListener(cutItem, cutAction));
                d_viewMenu.add(cutItem);

                d_viewMenu.addSeparator();
            }

            // options: 2D Only
            if (selectedView == ViewMode.MV_2D) {
                // The three grid choices are radio items, each also registered as an item listener
                // on its own action.
                MutuallyExclusiveAction noGridAction = d_3dView.getNoGridAction();
                JRadioButtonMenuItem noGridBtn = new JRadioButtonMenuItem(noGridAction);
                noGridBtn.addItemListener(noGridAction);

                MutuallyExclusiveAction sketchAction = d_3dView.getSketchGridAction();
                JRadioButtonMenuItem sketchBtn = new JRadioButtonMenuItem(sketchAction);
                sketchBtn.addItemListener(sketchAction);

                MutuallyExclusiveAction modelGridAction = d_3dView.getModelGridsAction();
                JRadioButtonMenuItem modelGridsBtn = new JRadioButtonMenuItem(modelGridAction);
                modelGridsBtn.addItemListener(modelGridAction);

                d_viewMenu.add(sketchBtn);
                d_viewMenu.add(modelGridsBtn);
                d_viewMenu.add(noGridBtn);

                // Snap size and show-origin items are only offered in 2D mode.
                d_viewMenu.add( d_3dView.getEditSnapSizeAction() );

                JCheckBoxMenuItem showOrigin = new JCheckBoxMenuItem(d_3dView.getShowOriginAction());
                d_3dView.getShowOriginAction().addPropertyChangeListener(new SelectableActionListener(showOrigin, d_3dView.getShowOriginAction()));
                d_viewMenu.add( showOrigin );
                d_viewMenu.addSeparator();
            }

            if (selectedView.isModelView) {
                // Guides and pointer toggles are shared by both model view modes.
                JCheckBoxMenuItem showGuides = new JCheckBoxMenuItem(d_3dView.getShowGuidesAction());
                d_3dView.getShowGuidesAction().addPropertyChangeListener(new SelectableActionListener(showGuides, d_3dView.getShowGuidesAction()));
                d_viewMenu.add(showGuides);

                JCheckBoxMenuItem showPointer = new JCheckBoxMenuItem(d_3dView.getShowPointerAction());
                d_3dView.getShowPointerAction().addPropertyChangeListener(new SelectableActionListener(showPointer, d_3dView.getShowPointerAction()));
                d_viewMenu.add(showPointer);

                d_viewMenu.addSeparator();
            }

            // options: Record Only
            if (selectedView == ViewMode.RECORD) {
            }

            //  Nested Menus -- place these last before nav
            // theme combo
            d_themeMenu = new ThemeChooserMenu(Intl.intl("Theme"));
            // A new theme menu is added in every mode.
            d_viewMenu.add(d_themeMenu);

            // color scheme combo
            if (selectedView.isModelView) {
                // A new color menu is made on each rebuild, using the shared color manager.
                d_colorMenu = new ColorMgrMenu(Intl.intl("&Color Scheme"), d_colorManager);
                d_viewMenu.add(d_colorMenu);
            }

            // the units menu
            JMenu unitsMenu = new guiMenu(Intl.intl("&Units"));
            // The units menu offers SI and non-SI, the same actions as the toolbar.
            guiUtil.addMEMenuItems( unitsMenu, UnitsAction.SI_ACTION, UnitsAction.NON_SI_UNITS_ACTION );
            d_viewMenu.add( unitsMenu );

            // more options: 2D and 3D
            if (selectedView.isModelView) {
                d_viewMenu.addSeparator();
                // Reset and fill-view actions come last, only for model views.
                d_viewMenu.add(d_3dView.getResetToAllAction());
                d_viewMenu.add(d_3dView.getResetToSelectedAction());
                d_viewMenu.add(d_3dView.getFillViewAction());
            }
    }

    /** Register/Activate menu item */
    private class RegisterAction extends guiAction {
        private static final long serialVersionUID = -223740323501920782L;

        /**
         * Constructor.
         */
        public RegisterAction() {
            // Labelled License and shown in the Help menu; it opens the activation dialog.
            super(Intl.intl("&License") + "...");
        }

        /**
         * Shows the activation dialog.
         *
         * @param e The ActionEvent.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Guards against use before showApp has fetched the license manager.
            if (d_licenseMgr == null) {
                System.err.println("null license manager");
                return;
            }

            showActivationDialog();
        }

    }

    public void showActivationDialog() {
        // Modal; once it closes the Analysis menu and toolbar are rebuilt and the preferences are
        // saved through this class's own override.
        ActivationDlg dlg = new ActivationDlg(getMainFrame(),
                d_licenseMgr, Intl.intl("Licensing and Activation"),
                "EltaBex",
                "EltaBex 2026.1.0526",
                new TopBanner("EltaBex 2026.1.0526", "", Color.getHSBColor(0.0f, 0.65f, 0.60f),
                        PyroGuiUtil.loadEltaBexIcon("EltaBexIcon48.png")),
                getPrefs(), PyroPrefs.LicenseDirProp,
                PyroPrefs.LicenseServerProp, PyroPrefs.LicenseServerPwdProp);
        dlg.doModal();

        updateFDSMenu();
        updateToolbar();
        savePreferences();
    }

    /**
     * createHelpMenu : Constructs the help menu that hangs off of the main menubar for the application.
     */
    public void createHelpMenu() {
        d_helpMenu = new guiMenu(Intl.intl("&Help"));

        // The support version used in the manual links comes from Version.INTVER's year and number
        // fields.
        WebUrls.SupportVersion ver = WebUrls.SupportVersion.get(Version.INTVER.yyyy, Version.INTVER.n);
        Action openManualAction = new OpenExternalUrlAction( Intl.intl("Eltabex &User Manual"), null, WebUrls.getSupportUrl(WebUrls.SupportProduct.EltaBex, WebUrls.SupportDoc.Manual, ver) );
        Action openResultsManual = new OpenExternalUrlAction( Intl.intl("EltaBex &Results Manual"), null, WebUrls.getSupportUrl(WebUrls.SupportProduct.EltaBex, WebUrls.SupportDoc.ResultsManual, ver) );
        Action openWebDocsAction = new OpenExternalUrlAction( Intl.intl("More Help &Online"), null, WebUrls.getSupportUrl(WebUrls.SupportProduct.EltaBex, WebUrls.SupportDoc.None, ver) );

        // The three guide links share one release folder built from the major, minor and
        // maintenance numbers of Version.FDS_DESIGN.
        String urlFdsSlug = String.format(Locale.US, // 7.0.0 => FDS-7.0.0
                "https://github.com/firemodels/fds/releases/download/FDS-%d.%d.%d/",
                Version.FDS_DESIGN.major, Version.FDS_DESIGN.minor, Version.FDS_DESIGN.maintenance);
        String urlFdsGuide = urlFdsSlug + "FDS_User_Guide.pdf";
        String urlFdsTechRef = urlFdsSlug + "FDS_Technical_Reference_Guide.pdf";
        String urlSmvGuide = urlFdsSlug + "SMV_User_Guide.pdf";

        // submenu for related resources
        guiMenu moreHelp = new guiMenu(Intl.intl("More &Help"));
        moreHelp.add(new OpenExternalUrlAction( Intl.intl("&FDS User Guide"), null, urlFdsGuide) );
        moreHelp.add(new OpenExternalUrlAction( Intl.intl("FDS &Technical Reference"), null, urlFdsTechRef) );
        moreHelp.add(new OpenExternalUrlAction( Intl.intl("&Smokeview User Guide"), null, urlSmvGuide) );

        d_helpMenu.add(openManualAction);
        d_helpMenu.add(openResultsManual);
        d_helpMenu.add(openWebDocsAction);
        d_helpMenu.add(moreHelp);

        d_helpMenu.addSeparator(); // Begin local utils
        Action registerItem = new RegisterAction();
        d_helpMenu.add(registerItem);

        d_helpMenu.add( new CheckForUpdatesAction() );
        d_helpMenu.add( new RemoveLicenseAction() );
        // The garbage collector item and its accelerator exist only in dev builds.
        if (isDev()) {
            Action runGC = new guiAction(Intl.intl("Run Java Garbage Collector")) {
                private static final long serialVersionUID = 4614702983731840826L;

                @Override
                @SuppressFBWarnings("DM_GC")
                public void actionPerformed(ActionEvent e) {
                    System.gc();
                }

            };
            runGC.putValue(Action.ACCELERATOR_KEY, Accelerators.GARBAGE_COLLECTOR);

            d_helpMenu.addSeparator();
            d_helpMenu.add( runGC );
        }
        d_helpMenu.addSeparator();
        // Output log saving and About come last, after a separator.
        d_helpMenu.add(new SaveOutputLogAction());
        d_helpMenu.add(new HelpAboutAction());
    }

    private void setMode( ViewMode newMode ) {
        // Both branches update the active view; only model view modes also pass the mode to the 3D
        // view, so record mode leaves the 3D view's own mode unchanged.
        if (newMode == ViewMode.RECORD) {
            d_viewChangeListener.updateActiveView( newMode );
        }
        else {
            d_viewChangeListener.updateActiveView( newMode );
            d_3dView.setMode( newMode );
        }
    }


    /**
     * This tab change listener handles switching between
     * 3D and 2D view when the View tabs are changed
     */
    class ViewChangeListener implements ChangeListener, IEventObserver {
        // guards against nested tab change events
        private final Semaphore d_tabLock = new Semaphore(1);

        @Override
        public void stateChanged(ChangeEvent e) {
            // The semaphore has one permit and stops the two paths from feeding each other. When
            // updateActiveView sets the tab index it holds the permit, so the change event fired
            // by that call returns here at once. When the user clicks a tab, this method holds the
            // permit, so the nested updateActiveView skips setting the index.
            if (!d_tabLock.tryAcquire()) {
                return;
            }

            // Index 0 gives 3D, 1 gives 2D, and any other index gives record mode.
            switch (d_mainView.getSelectedIndex()) {
                case VIEW_3D:
                    setMode( ViewMode.MV_3D );
                    break;
                case VIEW_2D:
                    setMode( ViewMode.MV_2D );
                    break;
                default:
                    setMode(ViewMode.RECORD);
                    break;
            }

            d_tabLock.release();
        }

        @Override
        public void update(Events events) {
            // A model change re-reads the active view, falling back to the default mode; otherwise
            // a camera change applies the active view's mode only if it has one.
            if ( events.getEvents( PyroMod.class ).hasChangedObjs( PyroMod.EVT_MODEL_CHANGED ) ) {
                initActiveView();
            }
            else if ( View.isCamChanged( d_mediator, events ) ) {
                EltaBex.this.updateActiveView();
            }
        }


        /**
         * Incoming command path for a view changed event from a menu, a toggle button etc.
         * @param mode
         */
        public void updateActiveView(ViewMode mode) {
            // Order matters: the View menu is rebuilt, then installed in the bar, then panel
            // visibility set, and only then the tab selected.
            updateViewMenu(mode);
            updateMainMenuBar();
            updateViewLayout(mode);
            // Skipped when the permit is taken, which is the case when a tab click started this
            // call.
            if (d_tabLock.tryAcquire()) {
                switch (mode) {
                    case MV_2D:
                        d_mainView.setSelectedIndex(VIEW_2D);
                        break;
                    case MV_3D:
                        d_mainView.setSelectedIndex(VIEW_3D);
                        break;
                    case RECORD:
                        d_mainView.setSelectedIndex(VIEW_RECORD);
                        break;
                }
                d_tabLock.release();
            }
        }
    }


    /**
     * Update the user interface to reflect the active
     * view in the model. If the database has no active view
     * the default mode is used.
     */
    private void initActiveView() {
        // read active view data from the mediator, push that info to model view.
        ViewMode vm = d_mediator.getViews().getActiveView().getViewMode().orElse(ViewMode.getDefault());
        // A view without a mode gives ViewMode.getDefault().
        d_viewChangeListener.updateActiveView(vm);
    }

    private void updateActiveView() {
        // Does nothing when the active view has no mode.
        d_mediator.getViews().getActiveView().getViewMode().ifPresent(viewMode -> d_viewChangeListener.updateActiveView(viewMode));
    }

    public void setView(Viewpoint cstate, View.NavTool ntool) {
        // The mode is switched before the camera is set on the 3D view.
        d_viewChangeListener.updateActiveView(cstate.getViewMode());
        d_3dView.setView(cstate, ntool);
    }

    /**
     * Create the main left side tree view panel, this includes the toolbar
     */
    public Component createLeftPanel() {
        JScrollPane pane = new JScrollPane( d_treeView );
        // The horizontal scrollbar is always shown.
        pane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );

        JToolBar tbTree = new JToolBar( JToolBar.HORIZONTAL );
        tbTree.add( d_treeView.getAutoExpandButton() );
        tbTree.addSeparator();
        tbTree.add( d_treeView.getCollapseAllButton() );
        tbTree.add( d_treeView.getExpandAllButton() );
        tbTree.setFloatable( false );

        // The tree toolbar buttons take no keyboard focus.
        Utils.noToolBarFocus( tbTree );
        registerHorizontalViewToolbar( d_floorView );

        JPanel northPanel = new JPanel( new BorderLayout() );
        // Floor view on top, then a separator, then the tree toolbar, with the tree's scroll pane
        // filling the rest.
        northPanel.add( d_floorView, BorderLayout.NORTH );
        northPanel.add( new JSeparator( JSeparator.HORIZONTAL ), BorderLayout.CENTER );
        northPanel.add( tbTree, BorderLayout.SOUTH );

        guiPanel panel = new guiPanel();
        panel.add( northPanel, BorderLayout.NORTH );
        panel.add( pane, BorderLayout.CENTER );

        return panel;
    }

    /**
     * Creates the 3D view holding panel, holding a placeholder for the 3D view
     *
     */
    public Component createViewModes() {
        // add the sketch grid to the modified tracker list
        d_modifiedTracker.addTarget( d_3dView.getSketchGrid() );

        // The 3D view supplies the panel that sits under the first tab.
        d_3DPanel = d_3dView.getViewComponent();

        // register the record view on the color change event,
        d_colorManager.addColorChangedListener( d_recordView );

        // add the record view to the modified tracker list
        d_modifiedTracker.addTarget( d_recordView );

        // create the tabbed pane container
        d_mainView = new JTabbedPane( JTabbedPane.BOTTOM );

        // tighten the tab pane border under the Windows look and feel
        final LookAndFeel lnf = UIManager.getLookAndFeel();
        // Under the Windows look and feel, negative empty insets pull the tab pane's border in.
        if (lnf.getClass().getName().equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
            d_mainView.setBorder( BorderFactory.createEmptyBorder( -2, -2, -1, -4 ) );
        }

        // add the three mode views
        // the 2D view tab has no component of its own, it shares the 3D panel
        d_mainView.add( Intl.intl( "3D View" ), d_3DPanel );
        // A Swing component has only one parent, so the 3D panel is added once, under the first
        // tab.
        d_mainView.add( Intl.intl( "2D View" ), null );
        d_mainView.add( Intl.intl( "Record View" ), d_recordView );

        // define the change listener for the panes (3D/2D/Record views)
        d_viewChangeListener = new ViewChangeListener();
        // Registered both as the tab change listener and as a mediator observer; it must exist
        // before initActiveView, setMode or setView run.
        d_mainView.addChangeListener( d_viewChangeListener );
        d_mediator.getEvents().addObserver(d_viewChangeListener);

        return d_mainView;
    }

    /**
     * Simple accessor for record view.
     */
    public RecordView getRecordView() {
        return d_recordView;
    }

    /**
     * Set the unit system.
     *
     * @param system The unit system.
     */
    public void setUnitSystem( UnitSystem system ) {
        // Only stores the unit system; savePreferences writes its name to preferences.
        d_unitSystem = system;
    }


    /**
     * Returns the UnitSystem currently in use for our display.
     *
     * @return The unit system.
     */
    public UnitSystem getUnitSystem() {
        return d_unitSystem;
    }


    /**
     * Returns the LM.
     *
     * @return The LM.
     */
    public static EltaBexLM getLicenseManager() {
        // Throws a ClassCastException when the application is not a EltaBex, unlike getApp, which
        // returns null.
        return ((EltaBex)Application.getApp()).d_licenseMgr;
    }

    /**
     * Check if the current OS+JRE is 64bit or not, this
     * is not intended to check if the system has a 64bit
     * capable processor.
     * @return true if the system is 64bit
     */
    public static boolean is64Bit() {
        // Reads the JVM's data model property; when that is absent, any VM name containing "64"
        // counts as 64-bit.
        String bits = System.getProperty("sun.arch.data.model", null);
        if (bits == null) {
            return System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0;
        }
        // Only the exact value "64" counts as 64-bit.
        return bits.equals("64");
    }

    @Override
    protected void loadLibraries() {
        // Loads the native library that the static native methods rely on.
        loadLib("EltaBex");
    }

    /**
     * Event listener for the domain tree. Updates the frame title
     * when the filename changes.
     */
    class FrameDomainListener implements IEventObserver {

        public FrameDomainListener() {
            // Sets the title at once, so it is right from the moment showApp registers this
            // listener.
            updateTitle();
        }

        @Override
        public void update(Events events)  {
            // The title is updated at most once per batch, however many channels carry a filename
            // change.
            for (EventChannel<?> channel : events.getAffectedChannels(PyroMod.class)) {
                if (channel.containsChange(PyroMod.EVT_FILENAME_CHANGED)) {
                    updateTitle();
                    break;
                }
            }
        }

    }

    /**
     * This method updates the title of the application window, this should get
     * called whenever the filename changes or the modified flag changes.
     */
    private void updateTitle() {
        // For a modified, write-protected model with a file, the title reads base - *path
        // (write-protected); with no file the path part is Untitled. The modified tracker also
        // calls this, so the star follows the modified state.
        String title = getFrameTitleBase() + " - ";

        if (d_modifiedTracker.isModified()) {
            title += "*";
        }

        if (d_filename == null) {
            title += "Untitled";
        }
        else {
            title += d_filename;
        }

        if (d_mediator.isWriteProtected()) {
            title += " " + Intl.intl("(write-protected)");
        }

        getMainFrame().setTitle(title);
    }

    /**
     * ModifiedListener : This is the inner class event listener that
     * watches for changes in the mediator that happen.
     */
    private class ModifiedDomainListener implements IEventObserver {
        /**
         * Own modified flag; d_targets holds other modifiable objects, here the sketch grid and
         * the record view, which also count as unsaved changes.
         */
        private boolean d_modified;
        private Vector<Modifiable> d_targets;

        /**
         * Standard constructor for the ModifiedListener.
         */
        public ModifiedDomainListener() {
            d_modified = false;

            d_targets = new Vector<>();
        }

        /**
         * Additions and removals always count; changes count only when every one passes the
         * acceptOnlyModifying filter, so a batch of only non-modifying changes is ignored.
         */
        private boolean isModifiedEvt(IEventRecord<?> oevts) {
            return oevts.hasAddedObjs() || oevts.hasRemovedObjs()
                    || (oevts.hasChangedObjs() && oevts.allChangesMatch(EventUtil.acceptOnlyModifying()));
        }

        /**
         * Listener method called on the change of an event this handles updating the gui frame and
         * setting the modified flag of the file.
         */
        @Override
        public void update(Events events) {
            // A filename change in the batch wins over any modifying event: a save fires
            // EVT_FILENAME_CHANGED, so the state is reset even though the same batch may carry
            // other changes.
            boolean reset = false;
            boolean modified = false;

            //==== PyroMod events ====
            IEventRecord<PyroMod> pyromodEvts = events.getEvents( PyroMod.class );
            reset = reset || pyromodEvts.containsChange(PyroMod.EVT_FILENAME_CHANGED);
            modified = modified || isModifiedEvt(pyromodEvts);

            //== FDS run ==
            if (pyromodEvts.containsChange(PyroMod.EVT_FDS_RUN_CHANGED) ||
                    pyromodEvts.containsChange(PyroMod.EVT_MODEL_CHANGED)) {
                // The toolbar run button follows the mode of the last FDS run whenever the run or
                // the model changes.
                setFDSRunMode(d_mediator.getLastFDSRun().mode);
            }

            //==== modifying events ====
            IEventRecord<Object> otherEvts = events.getEvents(Object.class, FDSObjectRasterization.class, PyroMod.class,
                    UndoFramework.class);
            // Events from FDSObjectRasterization and PyroMod are left out here; PyroMod events
            // were already checked above. A change of the undo history is no change of the model.
            modified = modified || isModifiedEvt(otherEvts);

            // reset takes priority; a batch that is both reset and modified ends unmodified.
            if (reset) {
                reset();
            }
            else if (modified) {
                setModified();
            }
        }

        /**
         * Reset the modified flag and the flags of all targets. This should be done on open, save, or creation.
         */
        private void reset() {
            // The flag becomes d_forceSavePrompt, not false, so a model loaded with a save
            // scheduled stays marked modified and will prompt on quit.
            d_modified = d_forceSavePrompt;

            for (Modifiable target : d_targets) {
                target.setModified(false);
            }

            updateTitle();
            // The backup is told the model matches the file.
            d_backup.setModified(false);
        }

        /**
         * Set the modified flag to true.
         */
        private void setModified() {
            d_modified = true;

            // The backup is told there are unsaved changes, and the title gains its star.
            d_backup.setModified(true);
            updateTitle();
        }

        /**
         * Adds the target as an additional source to check when deciding
         * if the model is in a modified state. When the modified flag is
         * reset, all targets in the set will be reset.
         */
        public void addTarget(Modifiable target) {
            // Targets are only added, never removed; reset clears their flags and isModified asks
            // each one.
            d_targets.add(target);
        }

        /**
         * This method queries the state of the gui modified flag. If true the document
         * the window is displaying has been changed. If false the document window matches
         * the state of the disk file.
         *
         * @return true if the window and document do not match file
         */
        public boolean isModified() {
            // True when the own flag or any target is modified; false only when none is.
            if (d_modified) {
                return true;
            }
            else {
                for (Modifiable target : d_targets) {
                    if (target.isModified()) {
                        return true;
                    }
                }

                return false;
            }
        }

    } // ModifiedListener

    //******************** NewAction ********************
    public class NewAction extends guiAction {
        private static final long serialVersionUID = -1379000806342902795L;


        /**
        * Constructor for NewAction.
        */
        public NewAction() {
            // Has the New accelerator and icon, and also sits on the toolbar.
            super( Intl.intl( "&New" ), PyroGuiUtil.loadTeciIcon("New16.gif") );
            putValue( ACCELERATOR_KEY, Accelerators.NEW );
            putValue( SHORT_DESCRIPTION, Intl.intl( "New" ) );
        }

        /**
        * Handles the action. Resets everything and starts with a clean
        * mediator. The action handles the saving prompting approiately.
        * @param event The action event.
        */
        @Override
        public void actionPerformed( ActionEvent event ) {
            // Goes ahead only if the current model may be dropped. The view reset runs inside an
            // event pause closed by try-with-resources, and the model itself is reset by a task on
            // the mediator's task manager.
            if ( promptSaveIfModified( true ) ) {
                PyroMod pyMod = getMediator();
                try (IDomainObject.EventPause pause = pyMod.openPause(false)) {
                    resetView();
                }

                ResetModelTask tsk = new ResetModelTask(pyMod);
                pyMod.getTaskManager().exec(tsk, 6);
            }
        }
    } // NewAction

////////////////////////////////////////////////////////////////
///
///
/// RUN FDS MENU
///
////////////////////////////////////////////////////////////////



    //==== run modes ====
    public void setFDSRunMode( FDSRun.Mode type ) {
        Action defAction;
        // Parallel, cluster and cloud modes map to their own actions; any other mode shows the
        // plain run action.
        switch (type) {
            case PARALLEL:
                defAction = RunFdsActions.RUN_FDS_MPI_ACTION;
                break;
            case CLUSTER:
                defAction = RunFdsActions.RUN_FDS_CLUSTER_ACTION;
                break;
            case CLOUD:
                defAction = RunFdsActions.RUN_FDS_CLOUD_ACTION;
                break;
            default:
                defAction = RunFdsActions.RUN_FDS_ACTION;
        }

        d_fdsRunDropdown.setSelectedAction( defAction );
    }

    public DropDownButton getFDSRunDropdown() {
        return d_fdsRunDropdown;
    }

    /**
    * resetView : This method resets the view to its initial state.
    */
    private void  resetView() {
        // The sketch grid returns to the default snap spacing, the filters are reset and the
        // filename is cleared without forcing a save prompt.
        double spacing = PyroPrefs.getDouble(PyroPrefs.DefaultSnapSpacing);

        // reset the services of the 3d View
        d_3dView.setSketchGridSpacing(spacing);
        d_3dView.setActiveSnapper(1);
        d_3dView.resetFilterProps();

        // initialize all other data
        setFilename(null, false);
    }

    /**
    * Sets the filename variable that stores the filename of the file currently loaded.
    * @param fn The filename to set.
    */
    public void setFilename(String fn, boolean scheduleSave) {
        // With scheduleSave true the next save shows the chooser, and a later tracker reset keeps
        // the model marked modified.
        d_filename = fn;
        d_forceSavePrompt = scheduleSave;
        if( d_filename != null ) {
            setCurrentDir( new File( fn ) );
        }
    }

    /**
    * setSnapToSpacing : This sets the spacing of the snap to grid.
    */
    public void setSnapToSpacing(double spacing) {
        d_3dView.setSketchGridSpacing(spacing);
    }

    public ModelView getModelView() {
        return d_3dView;
    }

    /**
    * getMRUMenu : Returns the MRUMenu of the app.
    */
    public MRUMenu getMRUMenu() {
        return d_mruModelMenu;
    }

    public MRUMenu getFDSMRUMenu() {
        return d_mruFDSMenu;
    }

    /**
    * Returns the filename of the file open in this particular window.
    * @return The filename of the file open.
    */
    public String getFilename() {
        return d_filename;
    }

    /**
    * getPromptOnNextSave : Returns whether the next save should prompt.
    */
    public boolean getPromptOnNextSave() {
        // True for an untitled model or when a save prompt was forced by setFilename.
        return (d_filename == null || d_forceSavePrompt);
    }

    //=========================== Screen Shot Action ===================================
    public class ScreenShotAction extends guiAction {
        private static final long serialVersionUID = -4214631769979609605L;

        /**
        * Constructor for ScreenShotAction.
        */
        public ScreenShotAction() {
            // Has no icon; it opens a save chooser and then the snapshot dialog.
            super(Intl.intl( "Screenshot" ) + "...", (Icon)null);
        }

        /**
        * Handles the action. Prompts for a file and shows the snapshot dialog.
        * @param e The action event.
        */
        @Override
        public void actionPerformed(ActionEvent e) {
            // create the file chooser
            guiJFXFileChooser chooser = new guiJFXFileChooser(
               EltaBex.getApp().suggestFile("png").getName(),
                PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF), null,
                true, true, false,
                FileFilters.EXT_FILTER_JPEG_SINGLE, FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_PNG,
                FileFilters.EXT_FILTER_TIFF, FileFilters.EXT_FILTER_TARGA, FileFilters.EXT_FILTER_GIF,
                FileFilters.EXT_FILTER_PPM
            );

            File f = chooser.showSaveDialog();

            // A cancelled chooser ends the action with no dialog.
            if ( f == null ) {
                return;
            }

            // The chosen folder becomes the start folder for later choosers.
            PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());

            // The snapshot dialog gets the 3D view and the chosen file.
            SnapshotDialog dlg = new SnapshotDialog(getActiveFrame(), (EltaBex)EltaBex.getApp(),
                    d_3dView, f);
            dlg.doModal();
        }
    } // ScreenShotAction

    public File suggestFile(String ext) {
        // With no file the name is untitled with the given extension; otherwise the current path
        // with its extension changed, so a psm model path and "png" give the same path with a png
        // extension.
        String fn = d_filename;
        if (fn == null) {
            return new File(String.format(Intl.intl("untitled.%s"), ext));
        }
        else {
            return new File( FilenameManager.changeExtension(fn, ext) );
        }
    }

    /**
     * Generates a suggested file name, prompts the user to replace if it exist.
     * @return The file
     */
    public File getFDSSaveFile() {
        // For a saved model the default name is taken from a CHID derived from the model file's
        // name and the default scenario name, and placed in the model's folder.
        File defFn = suggestFile("fds");
        if (Objects.nonNull(getFilename())) {
            String chid = FDSRenderer.getChidUsAscii(new File(getFilename()).getName(),
                            FDSRenderer.getDefaultScenarioNameForChid(getMediator().getScenarios()));
            defFn = new File(defFn.getParentFile(), String.format("%s.fds", chid));
        }

        guiJFXFileChooser chooser = new guiJFXFileChooser(
            defFn.getName(),
            PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
            Intl.intl("Choose a Location to Save the FDS Data File"),
                    false, false, false, FileFilters.EXT_FILTER_FDS6);
        File f = chooser.showSaveDialog();
        // Null means the chooser was cancelled, and callers stop.
        if ( f == null ) {
            return null;
        }

        PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());

        return f;
    }

    public boolean writeFDSFile(File file, boolean silent, FDSRenderer.RENDER_ORIGIN origin) {
        // The wait cursor is always ended in finally, whether the write succeeds or fails.
        beginWaitCursor();

        try {
            // A file that does not exist must be creatable; otherwise an IOException is thrown and
            // reported like any other failure.
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException( Intl.intl( "Unable to create new file" ) );
            }

            // Silent writes use the shared props directly; otherwise they are wrapped in
            // PromptingFDSRenderProps, which works with the mediator while rendering.
            FDSRenderer writer = FDS.newRenderer( getMediator(), silent ? d_fdsRenderProps : new PromptingFDSRenderProps (d_mediator, d_fdsRenderProps), origin );
            writer.renderFile(file);

            return true;
        }
        catch ( Exception ex ) {
            // Any exception is printed and shown in an error dialog, and false is returned.
            ex.printStackTrace();

            // Display a dialog saying we did not write the file
            JOptionPane.showMessageDialog( getMainFrame(), Intl.intl( "An error occurred creating the file" ) + ":\n" +
            ex.getMessage(), Intl.intl( "File Error" ), JOptionPane.ERROR_MESSAGE );
            return false;
        }
        finally {
            endWaitCursor();
        }
    }

    //******************** OpenAction ********************
    public class OpenAction extends guiAction {
        private static final long serialVersionUID = -314777515582078033L;

        /**
        * Constructor for OpenAction.
        */
        public OpenAction() {
            super(Intl.intl("&Open") + "...", Actions.createIcon("thunderheadeng/gui/graphics/Open16.gif"));
            putValue( ACCELERATOR_KEY, Accelerators.OPEN );
            putValue( SHORT_DESCRIPTION, Intl.intl( "Open" ) );
        }

        /**
        * Handles the action. Prompts for a model file and opens it.
        * @param e The action event.
        */
        @Override
        public void actionPerformed( ActionEvent e ) {
            // Stops if the user cancels the save prompt for the current model.
            if ( !promptSaveIfModified( true ) ) {
                return;
            }

            guiJFXFileChooser chooser = new guiJFXFileChooser(null, PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF), null,
                    false, false, false, FileFilters.EXT_FILTER_ELTABEX);

            // get the file from the dialog and exit if null
            File f = chooser.showOpenDialog();
            if ( f == null ) {
                return;
            }

            // The chosen folder is remembered and the model opens through an OpenModelTask on the
            // mediator's task manager.
            PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());
            PyroMod pyMod = getMediator();
            OpenModelTask tsk = new OpenModelTask(EltaBex.this, pyMod, f.getAbsolutePath());
            pyMod.getTaskManager().exec(tsk, 14);
        }
    } // OpenAction

    public File promptSaveFile() {
        // The chooser starts with the model's current name, or untitled, with the psm extension.
        guiJFXFileChooser chooser = new guiJFXFileChooser(
            suggestFile("psm").getName(),
            PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF), null, false, false, false, FileFilters.EXT_FILTER_ELTABEX);

        File f = chooser.showSaveDialog();
        if ( f == null ) {
            return null;
        }

        PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());

        return f;
    }

    public boolean saveIfModified() {
        // Does nothing for an unchanged model; a changed one is saved in place unless
        // getPromptOnNextSave asks for the chooser.
        if (d_modifiedTracker.isModified()) {
            return doSave(false);
        }

        return true;
    }

    //******************** SaveAction ********************
    public class SaveAction extends guiAction {
        private static final long serialVersionUID = -3394671309391787050L;

        /**
        * Constructor for SaveAction.
        */
        public SaveAction() {
            super(Intl.intl("&Save"), PyroGuiUtil.loadTeciIcon("Save16.gif"));
            putValue( ACCELERATOR_KEY, Accelerators.SAVE );
            putValue( SHORT_DESCRIPTION, Intl.intl( "Save" ) );
        }

        /**
         * Handles the action. Begins a save.
         * @param e The action event.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            doSave( false );
        }
    } // SaveAction

    //******************** SaveAsAction ********************
    public class SaveAsAction extends guiAction {
        private static final long serialVersionUID = -5573502808869847714L;

        /**
        * Constructor for SaveAsAction.
        */
        public SaveAsAction() {
            super(Intl.intl("S&ave As") + "...");
            putValue( SHORT_DESCRIPTION, Intl.intl( "Save As" ) );
        }

        /**
         * Handles the action. Begins a save as.
         * @param e The action event.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            doSave( true );
        }
    } // SaveAsAction


    public boolean doSave(boolean bForcePrompt) {
        File saveFile = null;
        // Saves in place only when no prompt is forced and the model has a file with no forced
        // prompt; otherwise the chooser is shown, and cancelling it returns false.
        if (!bForcePrompt && !getPromptOnNextSave()) {
            // save the file if all is okay
            saveFile = new File(d_filename);
        }
        else {
            saveFile = promptSaveFile();
            if (saveFile == null) {
                return false;
            }
        }

        return doSave(saveFile);
    }

    public boolean doSave(File saveFile) {
        beginWaitCursor();

        // save the currently available changes
        d_recordView.applyChanges();

        // do the save now
        ObjectOutputStream oos = null;
        try {
            // Buffered file output wrapped in the application's object stream.
            oos = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(saveFile)));
            writeModel(d_mediator, oos);
            // oos is cleared before close, so finally does not close it again; a failing close
            // still throws into the catch below and returns false.
            ObjectOutputStream written = oos;
            oos = null;
            written.close();

            // reset the forced save prompt
            d_forceSavePrompt = false;

            // add the filename to the mru
            d_mruModelMenu.usedFile( saveFile.getAbsolutePath() );

            // set the filename
            d_filename = saveFile.getAbsolutePath();
            // d_filename is set before the event, so the listeners see the new name: the modified
            // tracker resets, the title updates and the backup takes the new filename.
            d_mediator.getEvents().changed(d_mediator, PyroMod.EVT_FILENAME_CHANGED);
            return true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            error(new guiExceptionError(ex));
            return false;
        }
        finally {
            // oos is still set only when writing failed before the close above.
            if (oos != null) {
                try {
                    oos.close();
                }
                catch (IOException ex) {
                    // display an error
                    ex.printStackTrace();
                    error( ex.getMessage() );
                    endWaitCursor();
                    // Only a stream whose write failed is closed here; the save returns false.
                    return false;
                }
            }

            endWaitCursor();
        }
    }

    /**
     * Writes the model first, then the sketch grid spacing as a double, the snapper as an int and
     * the filter props as an object; a reader must read them back in this same order.
     */
    public void writeModel(PyroMod pyMod, ObjectOutputStream oos) throws IOException {
        // write the model followed by the 3D view state
        if ( d_3dView == null ) {
            // Without a ModelView nothing is written, so the headless test instance cannot save
            // models.
            throw new IOException("ModelView required for saving model.");
        }

        // model objects
        pyMod.saveModel(oos);

        // 3d view stuff
        oos.writeDouble( d_3dView.getSketchGridSpacing() ); // state in ModelView

        int snapper = d_3dView.getCurrentSnapper();
        oos.writeInt( snapper );    // state in ModelView
        oos.writeObject(d_3dView.getFilterProps());
    }

    /**
     * ExportFDSFileAction : This is the action class that writes out an fds file.
     */
    class ExportFDSFileAction extends guiAction {
        private static final long serialVersionUID = -9165823869304520671L;

        /**
         * Constructor for ExportFDSFileAction.
         */
        public ExportFDSFileAction() {
            super(Intl.intl("FDS File") + "...", PyroGuiUtil.loadTeciIcon("Export16.gif") );
            putValue(SHORT_DESCRIPTION, Intl.intl( "Write FDS File" ) );
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The model is validated first; a failed check or a cancelled chooser ends the export
            // without writing.
            EltaBex app = EltaBex.getApp();
            PyroMod pyMod = app.getMediator();

            // check to see if it is okay to save the model
            if (!FdsIoUtil.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.DEFAULT)) {
                return;
            }

            File outFile = app.getFDSSaveFile();
            if (outFile == null) {
                return;
            }

            // write out the fds file
            EltaBex.this.writeFDSFile(outFile, false, FDSRenderer.RENDER_ORIGIN.DEFAULT);
        }
    }

    class ExportSurfaceDatabaseFileAction extends guiAction implements IEventObserver {
        private static final long serialVersionUID = 8282010341995972716L;

        public ExportSurfaceDatabaseFileAction() {
            super(Intl.intl("Surface Database") + "...", PyroGuiUtil.loadEltaBexIcon("surf2.gif"));
            putValue(SHORT_DESCRIPTION, Intl.intl( "Export Surface Database" ) );
            // Enabled only while the surface manager holds at least one surface once flattened.
            setEnabledUpdator( () -> !d_mediator.getSurfaceMgr().flatten().isEmpty() );

            d_mediator.getEvents().addObserver(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Every surface, flattened from the manager, is exported, starting in the last FDS
            // database folder.
            PyroMod mod = getMediator();
            Composite<Surface> man = mod.getSurfaceMgr();

            // write out the surface database file
            Actions.exportToFile(getMainFrame(), null, mod, man.flatten(),
                    PyroPrefs.LastFDSDatabaseDirProp.key.toString());
        }

        @Override
        public void update(Events events)  {
            // event observation for *action data target* used to update enabled
            if (!events.getAffectedChannels(Surface.class).isEmpty()) {
                // Enablement is re-checked only for event batches that touch Surface channels.
                this.updateEnabled();
            }
        }
    }

    class ExportReactionDatabaseFileAction extends guiAction implements IEventObserver {
        private static final long serialVersionUID = -3794092544985096221L;

        public ExportReactionDatabaseFileAction() {
            super(Intl.intl("Reaction Database") + "...", PyroGuiUtil.loadEltaBexIcon("reaction16.gif"));
            putValue(SHORT_DESCRIPTION, Intl.intl( "Export Reaction Database" ) );
            // Same pattern as the surface export, based on the reaction list.
            setEnabledUpdator( () -> !d_mediator.getReactions().flatten().isEmpty() );

            d_mediator.getEvents().addObserver(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mod = getMediator();
            Composite<Reaction> man = mod.getReactions();

            // write out the reaction database file
            Actions.exportToFile(getMainFrame(), null, mod, man.flatten(),
                    PyroPrefs.LastFDSDatabaseDirProp.key.toString());
        }

        @Override
        public void update(Events events)  {
            // event observation for *action data target* used to update enabled
            if (!events.getAffectedChannels(Reaction.class).isEmpty()) {
                // Enablement is re-checked only when Reaction channels change.
                this.updateEnabled();
            }
        }
    }

    //***** PreferencesAction *****
    class PreferencesAction extends guiAction {
        private static final long serialVersionUID = -4195888250080653592L;

        /**
        * Constructor for PreferencesAction.
        */
        public PreferencesAction() {
            super(Intl.intl( "&Preferences..." ) );
        }

        /**
         * Handles the action. Shows the preferences dialog.
         * @param e The action event.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // The dialog gets the 3D view's render profiles and opens on the EltaBex tab.
            PreferencesDialog dlg = new PreferencesDialog(d_3dView.getRenderProfiles(), PreferencesDialog.Tabs.ELTABEX);
            // Data is saved only when doModal returns 1.
            if (dlg.doModal() == 1) {
                PyroMod md = EltaBex.getApp().getMediator();

                // Saving runs as a task inside one undo session, so all changed parameters undo
                // together; the session is closed by try-with-resources.
                md.getTaskManager().exec(() -> {
                    try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = md.undoStack().begin(Intl.intl("Change Simulation Parameters"))) {
                        dlg.taskSaveData(undo);
                    }
                });
            }
        }
    }

    //******************** RemoveLicenseAction ********************
    private class RemoveLicenseAction extends guiAction{
        private static final long serialVersionUID = 3921008626534333576L;

        /**
        * Constructor for RemoveLicenseAction.
        */
        public RemoveLicenseAction() {
            super(Intl.intl("Clear License Cache..."), Actions.createIcon("eltabex/icons/blank16.gif"));
        }

        /**
         * Handles the action. Clears the license cache and reauthorizes.
         * @param evt The action event.
         */
        @Override
        public void actionPerformed( ActionEvent evt ) {
            // The cache helper gets clearPrefs as a callback; the license manager restarts only
            // when it reports success.
            if(LicenseUtil.clearLicenseCache(EltaBex.this, EltaBex.this.d_licenseMgr, this::clearPrefs)) {
                resetLicenseManagerAndReauthorize();
            }
        }

        /**
         * The license folder, server and server password preferences all return to their defaults.
         */
        private void clearPrefs() {
            getPrefs().set(PyroPrefs.LicenseDirProp, PyroPrefs.LicenseDirProp.defVal);
            getPrefs().set(PyroPrefs.LicenseServerProp, PyroPrefs.LicenseServerProp.defVal);
            getPrefs().set(PyroPrefs.LicenseServerPwdProp, PyroPrefs.LicenseServerPwdProp.defVal);
        }

        private void resetLicenseManagerAndReauthorize() {
            // close then attempt to restart the LM.
            d_licenseMgr.closeLM();
            d_licenseMgr.startFromPrefs(getPrefs(), PyroPrefs.LicenseDirProp,
                    PyroPrefs.LicenseServerProp, PyroPrefs.LicenseServerPwdProp);

            // show the activation dialog
            if (!d_licenseMgr.isAuthorized()) {
                showActivationDialog();
            }

            if (!d_licenseMgr.isAuthorized()) {
                JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
                        Intl.intl("EltaBex is not Licensed and will close."),
                        Intl.intl("EltaBex (Unlicensed)"),
                        JOptionPane.ERROR_MESSAGE);
                quit(false);
            }
        }

    } // RemoveLicenseAction

    //******************** ExitAction ********************
    private class ExitAction extends guiAction {
        private static final long serialVersionUID = 1505224990952234402L;

        /**
        * Constructor for ExitAction.
        */
        public ExitAction() {
            super( Intl.intl( "E&xit" ) );
        }

        /**
         * Handles the action. Exits the program.
         * @param e The action event.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // quit(true) lets the user cancel both the save and the running-simulation prompts.
            quit(true);
        }
    } // ExitAction

    ////////////////////////////////////
    //
    //  The View Change dude
    //
    ////////////////////////////////////

    private void updateViewLayout( ViewMode mode ) {
        // Record mode only hides the 3D panel; any model view mode hides the record view and shows
        // the 3D panel.
        if (mode == ViewMode.RECORD) {
            d_3DPanel.setVisible( false );
            return;
        }
        d_recordView.setVisible( false );
        d_3DPanel.setVisible( true );
    }

    // the ultimate handler on the tab pane
    class SelectViewModeAction extends guiAction {
        private static final long serialVersionUID = 490338083450292036L;
        private final ViewMode d_mode;

        public SelectViewModeAction( String name, ViewMode mode ) {
            super( name );
            d_mode = mode;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Goes through setMode, like the tab clicks, so the menu, bar, layout and tab all
            // follow.
            setMode( d_mode );
        }
    }


    private static class OpenExternalUrlAction extends guiAction {
        private static final long serialVersionUID = 5010076194463905665L;
        private String d_target;

        public OpenExternalUrlAction( String name, Icon icon, String target ) {
            super(name, icon);
            // The tooltip shows the target address.
            putValue( Action.SHORT_DESCRIPTION, target );
            d_target = target;
        }

        @Override
        public void actionPerformed( ActionEvent evt ) {
            try {
                // Any failure, such as an unsupported desktop or a bad address, is printed and
                // shown in a dialog, owned by the main frame when an application exists.
                Desktop.getDesktop().browse( URI.create( d_target ) );
            }
            catch(Exception e) {
                JFrame mainFrame = null;
                if ( EltaBex.getApp() != null ) {
                    mainFrame = EltaBex.getApp().getMainFrame();
                }

                e.printStackTrace();
                JOptionPane.showMessageDialog(mainFrame, e.getLocalizedMessage(), Intl.intl("Error Opening URL"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }


    private static class SaveOutputLogAction extends guiAction {
        private static final long serialVersionUID = 8839198657863594353L;

        public SaveOutputLogAction() {
            super( Intl.intl("Save Output Log...") );
        }

        @Override
        public void actionPerformed( ActionEvent evt ) {
            // Does nothing when no EltaBex application exists.
            if (EltaBex.getApp() == null) {
                return;
            }
            EltaBex pySim = EltaBex.getApp();
            guiJFXFileChooser chooser = new guiJFXFileChooser(
                    "output_log.txt",
                    PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF), null, false, false, true,
                    FileFilters.EXT_FILTER_TEXT);

            File f = chooser.showSaveDialog();
            if (f == null) {
                return;
            }

            PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());

            try {
                System.out.printf("Copying log file to: %s%n", f);
                // The current output log file is copied to the chosen path; an IOException is
                // printed and shown.
                CopyFile.copy(OutputLog.logFile, f);
            }
            catch (IOException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(pySim.getMainFrame(), e.getLocalizedMessage());
            }
        }
    }

    private static class CheckForUpdatesAction extends guiAction {
        private static final long serialVersionUID = -7743518332575962275L;

        public CheckForUpdatesAction() {
            super( Intl.intl("Check for Updates...") );
        }

        @Override
        public void actionPerformed( ActionEvent evt ) {
            EltaBex pySim = EltaBex.getApp();
            // The version source is fetched as a future before the dialog opens.
            CompletableFuture<? extends VersionUtil.IVersionSource> versionSource = PyroCheckForUpdatesDlg.versionSource();

            PyroCheckForUpdatesDlg dlg = new PyroCheckForUpdatesDlg(pySim, PyroPrefs.getBoolean(PyroPrefs.PREF_CHECKLATEST), versionSource);

            if (dlg.doModal() == 1) {
                // The check-on-start choice is saved to disk only when doModal returns 1.
                PyroPrefs.set(PyroPrefs.PREF_CHECKLATEST, dlg.isCheckOnStart(), true);
            }
        }
    }

    /**
     * Shows the about dialog.
     * Also includes a legal disclaimer.
     */
    private static class HelpAboutAction extends guiAction {
        private static final long serialVersionUID = 7878803891449394855L;

        public HelpAboutAction() {
            super(Intl.intl("About..."));
        }

        private static void addEmptyRow(GridBagHelper gb) {
            // A 12-pixel vertical gap row.
            gb.addRow( Box.createVerticalStrut(12), 0 );
        }

        private static JComponent lbl(String msg) {
            // manual word wrap limitations by swing
            msg = "<html>" + msg.replaceAll( "[\n]", "<br>" );
            return new guiLabel(msg);
        }

        private static <T extends Component> T init(T comp) {
            // A fully transparent background lets the white canvas show through.
            comp.setBackground(new Color(1f, 1f, 1f, 0f));
            return comp;
        }

        /**
         * A white panel with a black line border; indentBorder adds 6 pixels of padding inside it.
         */
        private static guiPanel newCanvas(boolean indentBorder) {
            guiPanel overlay = new guiPanel();
            overlay.setBackground(Color.WHITE);
            Border border = BorderFactory.createLineBorder(Color.BLACK);
            if (indentBorder) {
                border = BorderFactory.createCompoundBorder(
                        border,
                        BorderFactory.createEmptyBorder(6, 6, 6, 6));
            }
            overlay.setBorder(border);

            return overlay;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex pySim = EltaBex.getApp();
            guiDialog dlg = new guiDialog(
                    pySim.getMainFrame(),
                    "EltaBex 2026.1.0526",
                    1
            );

            guiPanel overlay = newCanvas(false);

            guiPanel contentPnl = new guiPanel();
            // A transparent content panel lets the white overlay show behind the rows.
            contentPnl.setBackground(new Color(0x0, true));
            overlay.add(contentPnl);

            GridBagHelper gb = new GridBagHelper(contentPnl, true);
            gb.rowSpace = 0;

            gb.addRow(Intl.intl("Revision:  ") + "2026.1.0526", 0);
            addEmptyRow(gb);
            JLabel bgImage = new JLabel(PyroGuiUtil.loadEltaBexIcon("EltaBexLogo60.png"));
            gb.addRow( bgImage, 0 );
            addEmptyRow(gb);

            gb.addRow( String.format(Intl.intl("EltaBex is a preprocessor for FDS %s and later."),
                               Version.FDS_DESIGN), 0 );
            addEmptyRow(gb);

            gb.addRow( Intl.intl("Developed by Thunderhead Engineering Consultants, Inc."), 0 );
            gb.addRow( init(new guiURLLabel("http://www.acme-modeling.example")), 0);

            addEmptyRow(gb);
            String localizationCredit = Intl.intl("Localization Credit");
            // The credit row appears only when a translation supplies text different from its key.
            if (!localizationCredit.equals("Localization Credit")) {
                gb.addFilledRow(lbl(localizationCredit));
                addEmptyRow(gb);
            }


            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            gb.addRow( String.format(Intl.intl("Copyright (c) 2002-%d All Rights Reserved."), thisYear), 0 );

            gb.addFilledRow(lbl(getLicenseManager().getDescription()));

            // small box
            addEmptyRow(gb);
            // memory statistics
            Runtime rt = Runtime.getRuntime();
            // Byte counts are divided down to whole megabytes: 536870912 bytes shows as 512 MB.
            // The limit line shows totalMemory and the max line maxMemory.
            String rtLbl = String.format(Intl.intl("Free Java Memory:  %d MB\nJava Memory Limit: %d MB\nJava Max Memory:   %d MB"),
                rt.freeMemory() / (1024 * 1024), rt.totalMemory() / (1024 * 1024), rt.maxMemory() / (1024 * 1024));
            gb.addFilledRow(lbl(rtLbl));

            // small box
            addEmptyRow(gb);

            gb.addTitle(Intl.intl("GPU Information"));
            addEmptyRow(gb);
            // The supplier asks the 3D view's render component for its OpenGL info when the panel
            // needs it.
            Supplier<IRenderSurface.OpenGLInfo> getRenderInfo = () -> (getApp().get3DView().getRenderComp().getOpenGLInfo());
            GPUInfoPnl gpuPnl = new GPUInfoPnl(getRenderInfo, true);
            gb.addIdentRow(gpuPnl, 0, 1.0);
            addEmptyRow(gb);
            gb.addRow(new guiLabel(guiUtil.loadTeciIcon("teci_logo.png")), 0);

            dlg.getDialogPane().add(overlay, BorderLayout.CENTER);
            JButton ok = dlg.getButton(1);
            JButton legal = new JButton(Intl.intl("Disclaimer"));
            legal.addActionListener(evt -> {
                String msg = "Acme Modeling makes no warranty, expressed or implied, to \n"
                        + "users of EltaBex, and accepts no responsibility for its use. Users of EltaBex\n"
                        + "assume sole responsibility under Federal law for determining the appropriateness\n"
                        + "of its use in any particular application, for any conclusions drawn from the\n"
                        + "results of its use, and for any actions taken or not taken as a result of\n"
                        + "analyses performed using these tools.\n"
                        + "\n"
                        + "The US Department of Commerce makes no warranty, expressed or \n"
                        + "implied, to users of the Fire Dynamics Simulator (FDS), and accepts no \n"
                        + "responsibility for its use. Users of FDS assume sole responsibility under\n"
                        + "Federal law for determining the appropriateness of its use in any \n"
                        + "particular application; for any conclusions drawn from the results of \n"
                        + "its use; and for any actions taken or not taken as a result of analyses \n"
                        + "performed using these tools.";
                JOptionPane.showMessageDialog(
                    dlg,
                    msg,
                    Intl.intl("Disclaimer"),
                    JOptionPane.INFORMATION_MESSAGE
                );
            });
            JButton credits = new JButton(Intl.intl("Credits"));
            credits.addActionListener(e1 -> {
                String[] libs = new String[] {
                        "FreeType v2.2.1",
                        "FTGL v2.15",
                        "DirectXTex 2025-10-27",
                        "DirectXMath 2025-04-03",
                        "OpenEXR 3.4.4",
                        "OpenJPH 0.26.0",
                        "Imath 3.2.2",
                        "libdeflate 1.25",
                        "libmagic 5.46",
                        "Dirent 1.26",
                        "tre 0.8.0",
                        "JSON.simple v1.1.1",
                        "meshoptimizer 0.25",
                };
                StringBuilder libStr = new StringBuilder(Intl.intl("EltaBex uses the following open source libraries:\n"));
                for (String lib : libs) {
                    libStr.append('\n');
                    libStr.append("        ");
                    libStr.append(lib);
                }
                JOptionPane.showMessageDialog(
                        dlg,
                        libStr.toString(),
                        Intl.intl("Credits"),
                        JOptionPane.INFORMATION_MESSAGE
                );
            });
            // Buttons appear in the order Disclaimer, Credits, OK, and OK is the default button.
            dlg.setButtons(legal, credits, ok);
            dlg.getRootPane().setDefaultButton(ok);

            dlg.pack();
            dlg.doModal();
        }
    }

    public NewAction getNewAction() {
        return d_newAction;
    }

    public OpenAction getOpenAction() {
        return d_openAction;
    }



    public SaveAction getSaveAction() {
        return d_saveAction;
    }

    public ScreenShotAction getScreenShotAction() {
        return d_screenShotAction;
    }

    public SaveAsAction getSaveAsAction() {
        return d_saveAsAction;
    }

    public ExportFDSFileAction getWriteFDSFileAction() {
        return d_writeFDSFileAction;
    }


    public Action getSelectViewActionForMode(ViewMode mode) {
        Action action;
        // Returns the action behind the radio item for the mode, the same action that runs setMode
        // for it.
        switch (mode) {
            case MV_2D:
                action = d_show2DViewItem.getAction();
                break;
            case MV_3D:
                action = d_show3DViewItem.getAction();
                break;
            case RECORD:
                action = d_showRecordViewItem.getAction();
                break;
            default:
                throw new MatchException(null, null);
        }
        return action;
    }

    private class BackupEvtListener implements IEventObserver {
        @Override
        public void update(Events events)  {
            // Autosave settings are refreshed on model, filename or preference change events.
            if (events.getEvents( PyroMod.class).hasChangedObjs(
                    PyroMod.EVT_MODEL_CHANGED,
                    PyroMod.EVT_FILENAME_CHANGED,
                    PyroMod.EVT_PREFS_CHANGED
            ) ) {
                updateBackup();
            }
        }
    }

    private void updateBackup() {
        TeciProps prefs = getPrefs();
        // The current filename and the autosave, interval and backup-on-open preferences are
        // copied into the backup helper.
        d_backup.setFilename(d_filename);
        d_backup.setAutosaveEnabled(prefs.getBoolean(PyroPrefs.PREF_USEAUTOSAVE));
        d_backup.setAutosavePeriod(PyroPrefs.getUnitDouble(PyroPrefs.PREF_AUTOSAVE_INTERVAL));
        d_backup.setBackupEnabled(PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
    }

}
