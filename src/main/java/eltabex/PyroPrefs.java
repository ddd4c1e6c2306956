package eltabex;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.domain.GridProcessUtil;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Prefs;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Global program preferences.
 */
public class PyroPrefs extends Prefs {
    /**
     * Current EltaBex preferences version.<br>
     * This is used to upgrade preferences when they are lifted from a previous version.
     */
    public static enum Version {
        /**
         * Ordinals are persisted through VERSION, so constants may only be appended; reordering or
         * removing one changes how stored values are read back.
         */
        VER_0000,
        VER_0001,
        VER_0002,
        VER_0003;

        /**
         * The last declared constant is always the current version, so adding a new constant at
         * the end is enough to raise it.
         */
        static Version curr() {
            return Version.values()[Version.values().length-1];
        }
    }

    /**
     * Version of the stored preferences.
     */
    public static final TypedProp<Integer> VERSION =
            TypedProps.newProp("EltaBex.version",
                    Version.VER_0000.ordinal(),
                    new Object[0]);
    /**
     * Whether to check for the latest version of EltaBex.
     */
    public static final TypedProp<Boolean> PREF_CHECKLATEST =
            TypedProps.newProp("CheckLatest",
                    true,
                    new Object[0]);
    /**
     * The location of the last property library file accessed.
     */
    public static final TypedProp<String> PREF_LASTLIBRARY =
            TypedProps.newProp("LastLib", defDatabase(),
                    new Object[0]);
    /**
     * If true, mpiexec will be called for parallel runs.
     */
    public static final TypedProp<Boolean> PREF_FDSPARALLEL_USEMPI =
            TypedProps.newProp("FDSParallelUseMpi",
                    true,
                    new Object[0]);
    /**
     * The FDS compatibility mode.
     */
    public static final TypedProp<String> PREF_FDSCOMPABILITY =
            TypedProps.newProp("FDS.Compability",
                    eltabex.Version.FDS_DESIGN.toString(),
                    new Object[0]);
    /**
     * The location of the MegaPOV executable.  Needed by the screen shot command.
     */
    public static final TypedProp<String> PREF_MPOVLOCATION =
            TypedProps.newProp("MPOVLocation",
                    "C:\\Documents and Settings\\jdoe\\My Documents\\megapov-1.2.1-windows\\bin\\megapov.exe",
                    new Object[0]);
    /**
     * The location of the dxf2fds conversion utility.
     */
    public static final TypedProp<String> PREF_DXFLOCATION =
            TypedProps.newProp("DXFLocation",
                    Application.getApp().getInstallDir() + File.separator + "dxf2fds"
                            + File.separator + "DXF2FDS.exe",
                    new Object[0]);
    /**
     * Whether to run Smokeview.
     */
    public static final TypedProp<Boolean> PREF_RUNSV =
            TypedProps.newProp("RunSV",
                    true,
                    new Object[0]);
    /**
     * Whether the display cuts holes out of obstructions.
     */
    public static final TypedProp<Boolean> PREF_CUT_HOLES =
            TypedProps.newProp("Display.cutHoles",
                    true,
                    new Object[0]);
    /**
     * How FDS processes are assigned to the grid.
     */
    public static final TypedProp<String> PREF_OPTIMIZE_FDS_PROCS =
        TypedProps.newProp("FDS.gridProcesses",
                GridProcessUtil.PREF.BASIC.getPropName(),
                new Object[0]);
    /**
     * How the MPI process count is determined.
     */
    public static final TypedProp<String> PREF_MPI_PROC_COUNT =
            TypedProps.newProp("FDS.mpiProcCount",
                    GridProcessUtil.PROC_COUNT.PER_CORE.getPropName(),
                    new Object[0]);

    public static final TypedProp<Boolean> PREF_USEAUTOSAVE =
            TypedProps.newProp("UseAutosave",
                    true,
                    new Object[0]);
    /**
     * When set, EltaBex will automatically create backup copies upon opening new files.
     */
    public static final TypedProp<Boolean> PREF_CREATE_BACKUP_ON_OPEN =
            TypedProps.newProp("CreateBackupOnOpen",
                    true,
                    new Object[0]);

    /**
     * The interval time to autosave a model.
     */
    public static final UDProp PREF_AUTOSAVE_INTERVAL =
            new UDProp("AutosaveInterval",
                    ModelBackup.DEF_AUTOSAVE_PERIOD,
                    NonSI.MINUTE);

    /**
     * When set, EltaBex will automatically create backup copies
     * upon a RunFDS call.
     */
    public static final TypedProp<Boolean> AUTOSAVE_ON_RUN_FDS =
            TypedProps.newProp("AutosaveOnRunFDS",
                    false,
                    new Object[0]);
    /**
     * When set, any list selection dialogs that are closed via the 'OK' button
     * are checked for dirty list fields, and the user is prompted to save the data if so.
     */
    public static final TypedProp<Boolean> LIST_EDITORS_PROMPT_TO_SAVE =
            TypedProps.newProp("listEditorsPromptToSave",
                    true,
                    new Object[0]);

    /**
     * Flag to indicate that an update can be skipped
     */
    public static final TypedProp<Boolean> SKIP_UPDATE =
            TypedProps.newProp("Update.skip",
                    false,
                    new Object[0]);

    /**
     * Version we can safely skip
     */
    public static final TypedProp<String> SKIP_UPDATE_VERSION =
            TypedProps.newProp("Update.skipVersion",
                    "",
                    new Object[0]);

    /**
     * Address Help > Check for Updates asks for the latest version (a plain-text version number);
     * empty: the built-in source, which knows no latest version on this machine.
     */
    public static final TypedProp<String> UPDATE_SOURCE_URL =
            TypedProps.newProp("Update.sourceUrl",
                    "",
                    new Object[0]);

    public static final TypedProp<Boolean> PROP_ENABLE_FDS_GEOM =
            TypedProps.newProp("FDSGeomEnabled",
                    false,
                    new Object[0]);

    public static final TypedProp<Boolean> VALIDATE_GEOM =
            TypedProps.newProp("PyroPrefs.ValidateGeom",
                    true,
                    new Object[0]);

    /**
     * Enables the record preview.
     */
    public static final TypedProp<Boolean> PREF_RECORD_PREVIEW =
            TypedProps.newProp("EnableRecordPreview",
                    true,
                    new Object[0]);

    /**
     * Number of hosts used for cluster processing
     */
    public static final TypedProp<Integer> PREF_CLUSTER_NUMHOSTS =
            TypedProps.newProp("NumHosts", 0, new Object[0]);

    public static final TypedProp<Integer> UNDO_STACK_SIZE =
            TypedProps.newProp("UndoStackSize", 50, new Object[0]);

    /**
     * When true the 3D view will show the grid.
     */
    public static final TypedProp<Boolean> ShowGridProp =
            TypedProps.newProp("3D.showGrid",
                    true,
                    new Object[0]);

    /**
     * When true the 3D view will show the problem domain boundary.
     */
    public static final TypedProp<Boolean> ShowBoundaryProp =
            TypedProps.newProp("3D.showBoundary",
                    true,
                    new Object[0]);

    /**
     * When true the 3D view will show the problem domain boundary as lines.
     */
    public static final TypedProp<Boolean> ShowBoundaryLinesProp =
            TypedProps.newProp("3D.showBoundaryLines",
                    false,
                    new Object[0]);

    /**
     * When true the 3D view will display refinement previews.
     */
    public static final TypedProp<Boolean> ShowRefinementPreviewProp =
            TypedProps.newProp("3D.showRefinementPreview",
                    true,
                    new Object[0]);

    /**
     * When true the 3D view navigation will attempt to mimic smokeview's navigation of the viewing volume.
     */
    public static final TypedProp<Boolean> UseSVNavProp =
            TypedProps.newProp("3D.useSVNav",
                    false,
                    new Object[0]);

    public static final TypedProp<Double> DefaultSnapSpacing =
            TypedProps.newProp("FPE.snap.defaultSpacing",
                    1.0,
                    new Object[0]);

    /**
     * Tells the views to show the default mouse cursor.
     */
    public static final TypedProp<Boolean> ShowSystemMouseProp =
            TypedProps.newProp("FPE.mouse.showSystem",
                    true,
                    new Object[0]);

    /**
     * Tells the views to show axes guides for the mouse.
     */
    public static final TypedProp<Boolean> ShowGuidesProp =
            TypedProps.newProp("FPE.mouse.showGuides",
                    true,
                    new Object[0]);

    public static final TypedProp<Boolean> ShowOriginProp =
            TypedProps.newProp("FPE.showOrigin",
                    true,
                    new Object[0]);

    /**
     * Tells FPE window to show bitmap images in texture mapped objects
     */
    public static final TypedProp<Boolean> ShowAppearancesProp2D =
            TypedProps.newProp("FPE.showTextures",
                    true,
                    new Object[0]);

    /**
     * Tells 3D window to show bitmap images in texture mapped objects
     */
    public static final TypedProp<Boolean> ShowAppearancesProp3D =
            TypedProps.newProp("3D.showTextures",
                    true,
                    new Object[0]);

    public static final TypedProp<Boolean> ShowOutlinesProp2D =
            TypedProps.newProp("FPE.showOutlines",
                    true,
                    new Object[0]);

    public static final TypedProp<Boolean> ShowOutlinesProp3D =
            TypedProps.newProp("3D.showOutlines",
                    true,
                    new Object[0]);

    /**
     * Tells FPE window to show polygon edges
     */
    public static final TypedProp<Boolean> DrawWireframeProp2D =
            TypedProps.newProp("FPE.drawWireframe",
                    false,
                    new Object[0]);

    /**
     * Tells 3D window to show polygon edges
     */
    public static final TypedProp<Boolean> DrawWireframeProp3D =
            TypedProps.newProp("3D.drawWireframe",
                    false,
                    new Object[0]);

    public static final TypedProp<Boolean> UseSmoothLightingProp2D =
            TypedProps.newProp("FPE.useSmoothLighting",
                    false,
                    new Object[0]);

    public static final TypedProp<Boolean> UseSmoothLightingProp3D =
            TypedProps.newProp("3D.useSmoothLighting",
                    true,
                    new Object[0]);

    /**
     * RecordView Preferences
     */
    public static final TypedProp<Float> RECORD_VIEW_FONTSIZE =
            TypedProps.newProp("RecordViewFontsize",
                    12.0F,
                    new Object[0]);

    public static final TypedProp<Boolean> SYNTAX_HIGHLIGHT_ENABLE =
            TypedProps.newProp("SyntaxHighlightEnable",
                    Boolean.TRUE,
                    new Object[0]);

    public static final TypedProp<Integer> SYNTAX_HIGHLIGHT_OBSTHOLELIMIT =
            TypedProps.newProp("SyntaxHighlightObstHoleLimit",
                    4000,
                    new Object[0]);

    /**
     * Results Window Preferences
     */
    public static final TypedProp<Boolean> RESULTS_DISPLAYGE1 =
            TypedProps.newProp("InitSmokeViewGE1",
                    false,
                    new Object[0]);

    public static final TypedProp<Boolean> RESULTS_MESHBOUNDS =
            TypedProps.newProp("WriteGE1Meshes",
                    true,
                    new Object[0]);

    public static final TypedProp<Boolean> RESULTS_WRITEGE1 =
            TypedProps.newProp("WriteGE1",
                    false,
                    new Object[0]);

    public static final TypedProp<Boolean> RESULTS_WRITEPYROGEOM =
            TypedProps.newProp("WritePyroGeom",
                    true,
                    new Object[0]);

    public static final TypedProp<Boolean> RESULTS_WRITESMVINI =
            TypedProps.newProp("WriteINI",
                    true,
                    new Object[0]);

    public static final TypedProp<Boolean> RESULTS_WRITEVIEWS =
            TypedProps.newProp("WriteViews",
                    true,
                    new Object[0]);

    public static final TypedProp<Boolean> RESULTS_WRITEFLOORS =
            TypedProps.newProp("WriteFloors",
                    true,
                    new Object[0]);

    //maximum normalized error allowed for any curved edges of display objects
    public static final TypedProp<Double> DISPLAY_EDGE_ERROR =
            TypedProps.newProp("Display.edgeError",
                    0.01,
                    new Object[0]);

    //maximum normalized error allowed for any curved surfaces of display objects
    public static final TypedProp<Double> DISPLAY_FACE_ERROR =
            TypedProps.newProp("Display.faceError",
                    0.1,
                    new Object[0]);

    /**
     * Dialog location and size preferences
     */
    public static final TypedProp<Integer> LastSlcfDlgSizeX =
            TypedProps.newProp("Dialog.size.x.slcf",
                    -1,
                    new Object[0]);

    public static final TypedProp<Integer> LastSlcfDlgSizeY =
            TypedProps.newProp("Dialog.size.y.slcf",
                    -1,
                    new Object[0]);

    public static final TypedProp<Integer> LastPl3dDlgSizeX =
            TypedProps.newProp("Dialog.size.x.pl3d",
                    -1,
                    new Object[0]);

    public static final TypedProp<Integer> LastPl3dDlgSizeY =
            TypedProps.newProp("Dialog.size.y.pl3d",
                    -1,
                    new Object[0]);

    public static final TypedProp<Integer> LastBndfDlgSizeX =
            TypedProps.newProp("Dialog.size.x.bndf",
                    -1,
                    new Object[0]);

    public static final TypedProp<Integer> LastBndfDlgSizeY =
            TypedProps.newProp("Dialog.size.y.bndf",
                    -1,
                    new Object[0]);

    public static final TypedProp<Integer> LastIsofDlgSizeX =
            TypedProps.newProp("Dialog.size.x.isof",
                    -1,
                    new Object[0]);

    public static final TypedProp<Integer> LastIsofDlgSizeY =
            TypedProps.newProp("Dialog.size.y.isof",
                    -1,
                    new Object[0]);

    public static final TypedProp<Integer> LastRampDlgSizeX =
            TypedProps.newProp("Dialog.size.x.ramp",
                    -1,
                    new Object[0]);

    public static final TypedProp<Integer> LastRampDlgSizeY =
            TypedProps.newProp("Dialog.size.y.ramp",
                    -1,
                    new Object[0]);

    public static final TypedProp<Integer> LastManageFloorsDlgSizeX =
            TypedProps.newProp("Dialog.size.x.manageFloors",
                    -1,
                    new Object[0]);

    public static final TypedProp<Integer> LastManageFloorsDlgSizeY =
            TypedProps.newProp("Dialog.size.y.manageFloors",
                    -1,
                    new Object[0]);

    public static final TypedProp<Integer> LastHotkeyDlgSizeX = TypedProps.newProp("", -1, new Object[0]);
    public static final TypedProp<Integer> LastHotkeyDlgSizeY = TypedProps.newProp("", -1, new Object[0]);

    /**
     * Format preferences
     */
    public static final int FDSFORMAT_SCIENTIFIC = 0;
    public static final int FDSFORMAT_ALIGNED = 1;
    public static final int FDSFORMAT_GENERAL = 2;
    public static final TypedProp<Integer> FDSFormatProp =
            TypedProps.newProp("FDS.format",
                    FDSFORMAT_GENERAL,
                    new Object[0]);

    public static final TypedProp<Integer> FDSFormatGenPrecision =
            TypedProps.newProp("FDS.format.general.precision",
                    6,
                    new Object[0]);

    public static final TypedProp<Integer> FDSFormatAlignedDec =
            TypedProps.newProp("FDS.format.aligned.numDecimals",
                    2,
                    new Object[0]);

    public static final TypedProp<Integer> FDSFormatAlignedWidth =
            TypedProps.newProp("FDS.format.aligned.width",
                    10,
                    new Object[0]);

    /**
     * Unit system preferences
     */
    public static final TypedProp<String> UnitSystemProp =
            TypedProps.newProp("EltaBex.UnitSystem",
                    SIUS.getInstance().getSystemName(),
                    new Object[0]);

    /**
     * License directory
     */
    public static final TypedProp<String> LicenseDirProp =
            TypedProps.newProp("EltaBex.licenseDir",
                    defLicenseDir(),
                    new Object[0]);
    /**
     * The network path of the floating license server
     * TODO: perhaps this should be encrypted at some point
     */
    public static final TypedProp<String> LicenseServerProp =
            TypedProps.newProp("EltaBex.licenseServer",
                    "",
                    new Object[0]);
    /**
     * The password required to access the floating license server
     * TODO: perhaps this should be encrypted at some point
     */
    public static final TypedProp<String> LicenseServerPwdProp =
            TypedProps.newProp("EltaBex.licenseServerPwd",
                    "",
                    new Object[0]);

    public static final TypedProp<String> LastFDSDatabaseDirProp =
            TypedProps.newProp("File.lastDir.FDSDatabase",
                    Application.getApp().getAppDataDir() + File.separator + "fds",
                    new Object[0]);

    public static final TypedProp<Integer> LastScreenShotWidth =
            TypedProps.newProp("File.screenShot.width",
                    1024,
                    new Object[0]);

    public static final TypedProp<Integer> LastScreenShotHeight =
            TypedProps.newProp("File.screenShot.height",
                    768,
                    new Object[0]);

    public static final TypedProp<Boolean> LastScreenShotPyroButton =
            TypedProps.newProp("File.screenShot.pyroButton",
                    true,
                    new Object[0]);

    public static final TypedProp<Boolean> POVScreenShotAntiAlias =
            TypedProps.newProp("File.screenShot.AntiAlias",
                    true,
                    new Object[0]);

    public static final TypedProp<Boolean> POVScreenShotShadows =
            TypedProps.newProp("File.screenShot.Shadows",
                    true,
                    new Object[0]);
    public static final TypedProp<Boolean> POVScreenShotPOVFile =
            TypedProps.newProp("File.screenShot.POVFile",
                    false,
                    new Object[0]);

    public static final TypedProp<Boolean> GL_TRANSFER_TO_RESULTS =
            TypedProps.newProp("gl.TransferToResults",
                    true,
                    new Object[0]);

    public static final TypedProp<String> FDSFEA_ApiKey =
            TypedProps.newProp("FDS.FEA.apiKey",
                    "",
                    new Object[0]);

    public static final String FDS_SINGLE = "location";
    public static final String FDS_OPENMP = "openMPLocation";
    public static final String FDS_RUNFDS = "runFDSLocation";
    public static final String FDS_MPIEXEC = "mpiExecLocation";
    /**
     * The location of the Smokeview executable.
     */
    public static final String FDS_SMOKEVIEW = "sv.location";
    /**
     * Sets the prefered port number used by FDS SMPD
     */
    public static final String FDS_SMPDPORT = "SMPDPort";
    /**
     * Sets the preferred port number used for the hostlist
     */
    public static final String FDS_CLUSTERPORT = "clusterPort";

    public static final TypedProp<Boolean> RESULTS_OPEN_THROUGH_SOCKET =
            TypedProps.newProp("Results.openThroughSocket",
                    true,
                    new Object[0]);

    public static final TypedProp<String> OPEN_DIR_PREF =
            TypedProps.newProp("LastDir.Open", String.class,
                    new Object[0]);

    /**
     * Built-in tool paths keyed by the full revision/bitness key, used both as the fallback when
     * no location is stored and to decide whether a location equals the default.
     */
    private static final Map<String, String> s_fdsLocPrefs;

    static {
        // Both 32- and 64-bit keys map to the same path so a default exists whichever bitness is
        // running.
        s_fdsLocPrefs = new HashMap<String, String>();

        s_fdsLocPrefs.put(fdsKey(FDS_SINGLE, false), installRootPath("fds", "fds.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_SINGLE, true), installRootPath("fds", "fds.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_RUNFDS, false), installRootPath("fds", "runfds.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_RUNFDS, true), installRootPath("fds", "runfds.exe"));
        // The subfolder contains a forward slash; java.io.File accepts it as a separator, so the
        // path resolves under the install directory on either platform.
        s_fdsLocPrefs.put(fdsKey(FDS_MPIEXEC, false), installRootPath("fds/mpi", "mpiexec.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_MPIEXEC, true), installRootPath("fds/mpi", "mpiexec.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_SMOKEVIEW, false), installRootPath("fds", "smokeview.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_SMOKEVIEW, true), installRootPath("fds", "smokeview.exe"));
    }

    /**
     * Resolves a file under the install directory's subfolder and returns it as an absolute path.
     */
    private static String installRootPath(String subFolder, String name) {
        File parent = new File(Application.getApp().getInstallDir(), subFolder);
        return new File(parent, name).getAbsolutePath();
    }


    /**
     * Returns the default property library file.
     */
    private static String defDatabase() {
        String defDatabaseFilename = "property_library.fds";
        String installDir = Application.getApp().getInstallDir();
        StringBuffer sb = new StringBuffer(installDir);
        sb.append(File.separator);
        sb.append(defDatabaseFilename);
        // Normalizes any forward slashes from the install directory to the platform separator;
        // quoteReplacement keeps a backslash separator from being read as a regex escape.
        return sb.toString().replaceAll("/", Matcher.quoteReplacement(File.separator));
    }

    /**
     * Returns a default license directory.
     */
    private static String defLicenseDir() {
        String dirSep = File.separator;
        // If ALLUSERSPROFILE is unset, getenv returns null and the path starts with the text
        // "null".
        String programData = System.getenv("ALLUSERSPROFILE");
        return programData + dirSep + "Application Data" + dirSep +
                "EltaBex" + dirSep + "license";
    }


    /**
     * Inits the specified properties with values suitable to SafeMode.
     */
    public static void loadSafeModeProps(IPropertySet target) {
        Prefs.loadSafeModeProps(PyroPrefs.class, target);
    }

    /**
     * Returns the preference value in its store unit.
     */
    public static UnitDouble getUnitDouble(UDProp prop) {
        // The stored number has no unit of its own; it is interpreted in the property's store
        // unit.
        return new UnitDouble(instance().getDouble(prop), prop.d_storeUnit);
    }

    /**
     * Sets a new value to the preference.
     *
     * @param saveOnComplete if true, we save preferences immediately afterwards.
     */
    public static <T> void set(TypedProp<T> prop, T val, boolean saveOnComplete) {
        EltaBex psm = EltaBex.getApp();
        psm.getPrefs().set(prop, val);
        if (saveOnComplete) {
            psm.superSavePreferences();
        }
    }

    /**
     * Converts to the store unit before storing, so a value given in another unit stays consistent
     * with getUnitDouble.
     */
    public static void set(UDProp prop, UnitDouble val, boolean saveOnComplete) {
        set(prop, val.getValue(prop.d_storeUnit), saveOnComplete);
    }

    public static String getLastVersion() {
        // Separate keys per bitness let 32- and 64-bit installs track their last run version
        // independently.
        String key = EltaBex.is64Bit() ? "LastVersion.64" : "LastVersion.32";
        return instance().getString(key, "2026.1.0526");
    }

    public static void updateLastVersion() {
        String key = EltaBex.is64Bit() ? "LastVersion.64" : "LastVersion.32";
        instance().set(key, "2026.1.0526");
    }

    /**
     * Picks the 64-bit or 32-bit property according to the running build.
     */
    private static String getToolPref(TypedProp<String> key32, TypedProp<String> key64) {
        TypedProp<String> key = getToolPrefKey(key32, key64);
        return getString(key);
    }

    private static <T> TypedProp<T> getToolPrefKey(TypedProp<T> key32, TypedProp<T> key64) {
        return EltaBex.is64Bit() ? key64 : key32;
    }

    public static String getFDSLocation() {
        return getFDSLoc(FDS_SINGLE, true);
    }

    public static String getRunFDSLocation() {
        return getFDSLoc(FDS_RUNFDS, true);
    }

    public static String getMPIExecLocation() {
        return getFDSLoc(FDS_MPIEXEC, true);
    }

    public static String getSmokeviewLocation() {
        return getFDSLoc(FDS_SMOKEVIEW, true);
    }

    /**
     * Returns the location of the results executable, or null if none is found.
     */
    public static String getResultsLocation() {
        // Falls back to the working directory when no install directory is known.
        String installDir = Application.getApp().getInstallDir();
        String resultsLoc = ".";
        if (installDir != null) {
            resultsLoc = installDir;
        }

        // Candidates are tried in order and the first existing file wins, so the debug build, if
        // enabled, takes precedence over the release build and the installed name.
        List<String> resultsNames = new ArrayList<String>();
        boolean debug = thunderheadeng.gui.Application.isDebug();
        if (debug) {
            resultsNames.add("bin/x64/Debug/EltaBexResults/EltaBexResults64_d.exe");
        }
        resultsNames.add("bin/x64/Release/EltaBexResults/EltaBexResults64.exe");
        resultsNames.add("EltaBexResults.exe");
        for (String behemothName : resultsNames) {
            File f = new File(resultsLoc, behemothName);
            if (f.exists()) {
                System.out.println("Results Loc: " + f.getAbsolutePath());
                return f.getAbsolutePath();
            }
        }
        // Reaching here means no candidate exists; the assert only fires with assertions enabled,
        // otherwise null is returned.
        assert false;
        return null;
    }

    /**
     * @param getDefaultIfUnset if true, we get the default FDS location if the pref has not been explicitly set
     */
    public static String getFDSLoc(String locKey, boolean getDefaultIfUnset) {
        return getFDSLoc("2026.1.0526", locKey, getDefaultIfUnset);
    }

    /**
     * Keys include the revision and bitness, so a location saved under one revision is not seen
     * when a different revision is requested.
     */
    public static String getFDSLoc(String pyroRevision, String locKey, boolean getDefaultIfUnset) {
        String key = fdsKey(pyroRevision, locKey, EltaBex.is64Bit());
        String value = instance().getString(key, null);
        // A stored value always takes priority; the default is looked up only when nothing is
        // stored and the caller asked for it.
        if (value == null && getDefaultIfUnset) {
            value = s_fdsLocPrefs.get(key);
            // Defaults exist only for the current revision, so with an older revision this lookup
            // yields null.
            assert value != null;
        }
        return value;
    }

    public static void setFDSLoc(String locKey, String value) {
        setFDSLoc("2026.1.0526", locKey, value);
    }

    /**
     * @param pyroRevision optionally specify a specific revision rather than the current revision
     */
    public static void setFDSLoc(String pyroRevision, String locKey, String value) {
        String key = fdsKey(pyroRevision, locKey, EltaBex.is64Bit());
        // Storing null or a value equal to the default removes the key, so later reads keep
        // following the built-in default instead of a frozen copy.
        if (value == null || value.equals(s_fdsLocPrefs.get(key))) {
            instance().remove(key);
        } else {
            instance().set(key, value);
        }
    }

    private static String fdsKey(String key, boolean is64Bit) {
        return fdsKey("2026.1.0526", key, is64Bit);
    }

    /**
     * For example, revision "2026.1.0526", 64-bit and "location" give
     * "EltaBex_2026.1.0526.FDS.64.location".
     */
    private static String fdsKey(String pyroRevision, String fdsKey, boolean is64Bit) {
        String bit = is64Bit ? "64" : "32";
        String key = "EltaBex_" + pyroRevision + ".FDS." + bit + "." + fdsKey;
        return key;
    }

    /**
     * Returns the stored preferences version, or VER_0000 if the stored value is out of range.
     */
    public static Version getVersion() {
        int ver = instance().getInt(VERSION);
        // A negative value or one beyond the last constant, such as a value saved by a newer
        // build, is treated as VER_0000.
        return (ver < Version.values().length && ver >= 0)
                ? Version.values()[ver] : Version.VER_0000;
    }

    /**
     * Stores the current preferences version.
     */
    public static void updateVersion() {
        // Records the newest version so the next read of preferences matches the current enum.
        instance().set(VERSION, Version.curr().ordinal());
    }

    @SuppressWarnings("serial")
    public static class UDProp extends TypedProp<Double> {
        public final Unit d_storeUnit;

        public UDProp(String key, UnitDouble defVal, Unit storeUnit) {
            // The default is converted to the store unit at construction; for example a default in
            // hours with MINUTE as the store unit becomes minutes.
            super(key, Double.class, defVal.getValue(storeUnit), Set.of());
            d_storeUnit = storeUnit;
        }
    }
}
