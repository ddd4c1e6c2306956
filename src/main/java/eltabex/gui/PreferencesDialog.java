/*
 * Builds a modal, tabbed preferences editor with five panels: General, Record View, FDS, Results
 * and Rendering. Each panel is a PrefsPanel that copies stored settings into its controls in
 * loadData and writes them back in taskSaveData. The constructor registers every panel through one
 * helper, which records both the panel order and each tab's index. It then loads all panels and
 * selects the requested tab. Saving walks the panels in tab order with a shared undo session, then
 * calls superSavePreferences once. Most writes go through the static setPref wrappers, which pass
 * a save flag of false.
 */
package eltabex.gui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.NonSI;

import eltabex.FDSVersion;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.Version;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.PyroActionMap;
import eltabex.gui.actions.Undo;
import eltabex.io.fds.FDSRenderProps;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.gui.ToolPrefsPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * Hosts the tab pane inside the dialog's content pane. It keeps the panels in insertion order so
 * that loading and saving visit them in the same order as the tabs.
 */
public class PreferencesDialog extends guiDialog {

    private static final long serialVersionUID = -6104217703945371899L;

    /**
     * Contract shared by every tab. loadData overwrites the controls from the stored preferences.
     * taskSaveData pushes the controls back and may record model edits in the given undo session.
     * The dialog calls both methods on every panel, in tab order.
     */
    private abstract static class PrefsPanel extends guiPanel {

        private static final long serialVersionUID = 1906931603730818333L;

        public PrefsPanel(LayoutManager lmgr) {
            super(lmgr);
        }

        public abstract void loadData();
        public abstract void taskSaveData(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo);
    }

    /**
     * Each constant's desc is the localized title given to JTabbedPane. The tab index is looked up
     * in the constructor's tabMap, not taken from the ordinal.
     */
    public enum Tabs {
        ELTABEX(Intl.intl("General")),
        RECORDVIEW(Intl.intl("Record View")),
        FDS(Intl.intl("FDS")),
        RESULTS(Intl.intl("Results")),
        RENDERING(Intl.intl("Rendering"));

        public final String desc;

        Tabs(String desc) {
            this.desc = desc;
        }
    }

    /**
     * Tab name -> prefs panel
     */
    private final Map<Tabs, PrefsPanel> d_tabPanels;
    /**
     * Mediator taken from the running EltaBex application. It is handed to FDSPanel so that panel
     * can change model options through the undo session.
     */
    private final PyroMod d_pyroMod;

    /**
     * Opens on the General tab.
     */
    public PreferencesDialog(RenderPrefs.Profiles renderProfiles) {
        this(renderProfiles, Tabs.ELTABEX);
    }

    /**
     * @param defTab Identifier for the tab to open by default
     */
    public PreferencesDialog(RenderPrefs.Profiles renderProfiles, Tabs defTab) {
        // The owner is the application's active frame. The trailing argument is passed through to
        // guiDialog unchanged.
        super(Application.getApp().getActiveFrame(), Intl.intl("Preferences"),
                9);
        // The cast assumes the running Application is an EltaBex. Any other subclass makes it
        // throw ClassCastException before any tab is built.
        final EltaBex pySim = (EltaBex)Application.getApp();
        d_pyroMod = pySim.getMediator();

        final JTabbedPane tabs = new JTabbedPane();
        // Maps each tab to the index it actually received, so a tab can be selected by identity.
        // Example: ELTABEX is added first and gets 0; RENDERING is added fifth and gets 4.
        final Map<Tabs, Integer> tabMap = new HashMap<>();
        // LinkedHashMap keeps insertion order, so loadValues and taskSaveData visit the panels in
        // the same order as the visible tabs.
        d_tabPanels = new LinkedHashMap<>();

        // Reads the tab count before adding, so the stored index is the new tab's position. It
        // also gives each panel a 12-pixel empty border on every side.
        BiConsumer<Tabs, PrefsPanel> addTab = (tab, panel) -> {
            d_tabPanels.put(tab, panel);
            panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            int tabIx = tabs.getTabCount();
            tabs.add(tab.desc, panel);
            tabMap.put(tab, tabIx);
        };

        addTab.accept(Tabs.ELTABEX, new EltaBexPanel());
        addTab.accept(Tabs.RECORDVIEW, new RecordViewPanel());
        addTab.accept(Tabs.FDS, new FDSPanel(d_pyroMod));
        addTab.accept(Tabs.RESULTS, new ResultsPanel());

        EltaBex app = EltaBex.getApp();
        // The supplier is not evaluated here. GPUInfoPnl calls it later, and each call walks from
        // the app to the current 3D view's render component for its OpenGL info.
        Supplier<IRenderSurface.OpenGLInfo> getRenderInfo = () -> app.get3DView().getRenderComp().getOpenGLInfo();
        addTab.accept(Tabs.RENDERING, new DisplayPanel(renderProfiles, getRenderInfo));

        guiPanel dlgPanel = getDialogPane();
        dlgPanel.add(tabs, "Center");

        // Fills every panel before any tab is shown, so the first visible tab already holds the
        // stored values.
        loadValues();
        // All five Tabs constants are registered above, so any non-null defTab has an index. A
        // null defTab makes get return null, and unboxing it throws NullPointerException.
        tabs.setSelectedIndex(tabMap.get(defTab));
    }

    /**
     * Can be called again at any time to throw away unsaved edits and re-read every panel from the
     * stored preferences.
     */
    public void loadValues() {
        for (PrefsPanel p: d_tabPanels.values())
            p.loadData();
    }

    /**
     * Panels save in tab order, and each may add steps to the same undo session. The single
     * superSavePreferences call comes only after the last panel has written.
     */
    public void taskSaveData(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo) {
        for (PrefsPanel p: d_tabPanels.values())
            p.taskSaveData(undo);

        EltaBex.getApp().superSavePreferences();
    }

    /** Just a wrapper for {@link EltaBex#setPref(TypedProp, Object, boolean)}, using default save value of {@code false}*/
    public static <T> boolean setPref(TypedProp<T> prop, T value) {
        return EltaBex.setPref(prop, value, false);
    }
    /**
     * Converts the UnitDouble to a plain number in the property's own store unit before writing.
     * For example, a value entered in seconds is saved as its equivalent in d_storeUnit. The
     * returned flag is what FDSPanel tests before changing the model's GEOM option.
     */
    public static boolean setPref(PyroPrefs.UDProp prop, UnitDouble value) {
        return EltaBex.setPref(prop, value.getValue(prop.d_storeUnit), false);
    }

    /**
     * Rendering tab. It shows GPU details plus the shared render-preference controls, and
     * delegates loading, saving and validation to a RenderPrefs.PrefsUI.
     */
    private static class DisplayPanel extends PrefsPanel {
        private static final long serialVersionUID = -1830210112889756964L;

        /**
         * The render-preference editor, constructed with the "EltaBex" identifier string.
         */
        private final RenderPrefs.PrefsUI d_rprefs = new RenderPrefs.PrefsUI("EltaBex");

        public DisplayPanel(RenderPrefs.Profiles renderProfiles, Supplier<IRenderSurface.OpenGLInfo> getRenderInfo) {
            super(new GridBagLayout());

            // Handler for the profile buttons. It loads a chosen profile's property set with flags
            // true, false, while loadData() reads the full stored preferences with false, true.
            Consumer<IPropertySet> loadPrefs = prefs -> loadData(prefs, true, false);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addTitle(Intl.intl("GPU Information"));
            gb.addIdentRow(new GPUInfoPnl(getRenderInfo, true), 1.0, 0);
            gb.addSeparator();

            // The profile buttons sit on their own centered row above the indented render controls
            // that they reload.
            gb.addRow(RenderPrefs.getRenderPrefsBtns(renderProfiles, loadPrefs), 1.0, 0, GridBagHelper.Anchor.CENTER);
            gb.indent();
            d_rprefs.addTo(gb);
            gb.finalizeRows();
        }

        @Override
        public void loadData() {
            // Reads from the PyroPrefs singleton, not from a profile.
            loadData(PyroPrefs.instance(), false, true);
        }
        private void loadData(IPropertySet props, boolean onlyIfDefined, boolean clearRestart) {
            d_rprefs.loadData(props, onlyIfDefined, clearRestart);
        }

        @Override
        public void taskSaveData(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo) {
            // The render settings are gathered into a fresh TeciProps, so they can be handed to
            // EltaBex.setPrefs as one batch with a save flag of false.
            TeciProps tprops = new TeciProps();
            d_rprefs.saveData(tprops);
            EltaBex.setPrefs(tprops, false);
        }

        /**
         * Both checks must pass. The base check runs first and short-circuits, so the render
         * validation and its warnings do not run when it fails.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
           if (!super.validateData(showWarn, allowModify))
               return false;

           return d_rprefs.validateData(showWarn, allowModify);
        }
    }

    /**
     * General tab. It covers FDS number formatting, recent files, undo depth, autosave, startup
     * and crash prompts, keyboard shortcuts and tool preferences.
     */
    private static class EltaBexPanel extends PrefsPanel {

        private static final long serialVersionUID = 2460256735511807191L;

        private final guiCheckBox d_easyReadFormatBox;
        private final ValueField<Integer> d_easyReadPrecision;

        private final ValueField<Integer> d_numMRUFiles;
        private final ValueField<Integer> d_maxUndoHistory;

        private final guiCheckBox d_autosave,
            d_createBackupOnOpen,
            d_recordPreview,
            d_showSplash,
            d_listEditorsPromptToSave;
        private final guiCheckBox d_crashCatcherNag;
        private final ValueField<UnitDouble> d_autosaveInterval;

        private final ToolPrefsPnl d_toolPrefs;

        public EltaBexPanel() {
            super(new GridBagLayout());

            TitleSeparator fileFormatLabel = new TitleSeparator(Intl.intl("FDS File Format"));
            d_easyReadFormatBox = new guiCheckBox(Intl.intl("Format FDS file for easy reading"));
            // Precision accepts values from the range built by IntVR.above(2, true).
            d_easyReadPrecision = ValueFields.intFld(IntVR.above(2, true));
            guiLabel precisionLbl = new guiLabel(Intl.intl("Max precision:"));
            // Ties the precision field and its label to the easy-reading checkbox.
            LinkStatus.link(d_easyReadFormatBox, d_easyReadPrecision, precisionLbl);

            TitleSeparator autosaveLabel = new TitleSeparator(Intl.intl("Options"));

            d_numMRUFiles = ValueFields.intFld(IntVR.between(1, 30, true, true));
            d_maxUndoHistory = ValueFields.intFld(IntVR.between(0, 200, false, true));

            d_autosave = new guiCheckBox(Intl.intl("Autosave:"));
            // A ten-minute starting value. loadData replaces it with the stored interval.
            UnitDouble tenMin = new UnitDouble(10, NonSI.MINUTE);
            // The interval must lie above zero minutes, with the bound's flag set to false.
            UnitDoubleVR aboveOneMin = UnitDoubleVR.above(new UnitDouble(0, NonSI.MINUTE), false);
            // The field is shown using the unit system source selected by UnitSystem.getSource(2).
            d_autosaveInterval = ValueFields.udFld(tenMin, aboveOneMin, UnitSystem.getSource(2));
            LinkStatus.link(d_autosave, d_autosaveInterval);

            d_createBackupOnOpen = new guiCheckBox(Intl.intl("Create Backup on Open"));
            d_recordPreview = new guiCheckBox(Intl.intl("Record Preview"));
            d_showSplash = new guiCheckBox(Intl.intl("Show Splash Screen on Startup"));
            d_crashCatcherNag = new guiCheckBox(Intl.intl("Always Prompt for Additional Info on Crash"));
            d_listEditorsPromptToSave = new guiCheckBox(Intl.intl("List Editors Prompt to Save"));
            guiLabel editHotkeyLbl = new guiLabel(Intl.intl("Keyboard Shortcuts:"));
            JButton editHotkeys = new JButton(Intl.intl("Edit..."));
            // The shortcut editor opens modally. Its edits are applied and the accelerators
            // persisted only when doModal returns 1; any other result drops them.
            editHotkeys.addActionListener(e -> {
                CustomKeyAcceleratorDlg dlg = new CustomKeyAcceleratorDlg(Application.getApp().getActiveFrame(),
                        new PyroActionMap.PyroShortcutUIHelper());
                if (dlg.doModal() == 1) {
                    dlg.saveData();
                    Application.getApp().saveKeyboardAccelerators();
                }
            });

            d_toolPrefs = new ToolPrefsPnl();

            GridBagHelper gb = new GridBagHelper(this);
            gb.addFilledRow(fileFormatLabel);
            gb.addIdentRow(d_easyReadFormatBox, 0);
            gb.indent();
            gb.addIdentRow(precisionLbl, d_easyReadPrecision);
            gb.unindent();

            gb.addFilledRow(autosaveLabel);
            gb.addIdentRow(new guiLabel(Intl.intl("Number of Recent Files:")), d_numMRUFiles);
            gb.addIdentRow(guiUtil.lbl(Intl.intl("Undo/Redo History:"),
                    "<html>" + Intl.intl("Sets the maximum number of actions to remember for <b>Undo</b> and <b>Redo</b>.")),
                    d_maxUndoHistory);
            gb.addIdentRow(d_autosave, d_autosaveInterval);

            gb.addIdentRow(d_createBackupOnOpen, 0);
            gb.addIdentRow(d_recordPreview, 0);
            gb.addIdentRow(d_showSplash, 0);
            gb.addIdentRow(d_crashCatcherNag, 0);
            gb.addIdentRow(d_listEditorsPromptToSave, 0);
            gb.addIdentRow(editHotkeyLbl, editHotkeys);
            gb.addFilledRow(d_toolPrefs);
            gb.finalizeRows();
        }

        @Override
        public void loadData() {
            EltaBex pySim = EltaBex.getApp();

            FDSRenderProps props = pySim.getFDSRenderProps();
            FDSRenderProps.IDecimalFormatter formatter = props.getDecimalFormatter();
            // The box is checked exactly when the current formatter is a GeneralFormatter.
            d_easyReadFormatBox.setSelected(formatter instanceof FDSRenderProps.GeneralFormatter);
            // When easy reading is on, the precision comes from the live formatter. Otherwise it
            // falls back to the stored FDSFormatGenPrecision, so turning the box on shows a
            // sensible starting value.
            if (formatter instanceof FDSRenderProps.GeneralFormatter) {
                d_easyReadPrecision.setValue(((FDSRenderProps.GeneralFormatter)formatter).precision);
            } else {
                d_easyReadPrecision.setValue(PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision));
            }

            // The recent-file count is read from and written to the MRU menu itself rather than
            // through PyroPrefs.
            // The test instance has no MRU menu.
            if (pySim.getMRUMenu() != null)
                d_numMRUFiles.setValue(pySim.getMRUMenu().getNumMenuItems());
            // Reads the undo-stack size through the generic get, matching the typed setPref used
            // when saving.
            d_maxUndoHistory.setValue(PyroPrefs.get(PyroPrefs.UNDO_STACK_SIZE));
            d_autosave.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_USEAUTOSAVE));
            d_autosaveInterval.setValue(PyroPrefs.getUnitDouble(PyroPrefs.PREF_AUTOSAVE_INTERVAL));
            d_createBackupOnOpen.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
            d_recordPreview.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW));
            // The splash flag is read from the application's own preference store, not from
            // PyroPrefs. It is written back through the same setPref wrapper as the other
            // settings.
            d_showSplash.setSelected(pySim.getPrefs().getBoolean(Application.PROP_SHOWSPLASH));
            // The crash-report prompt flag also comes from the application's preference store.
            d_crashCatcherNag.setSelected(Application.getApp().getPrefs().getBoolean(CrashCatcher.PROP_INFO_NAG));
            d_listEditorsPromptToSave.setSelected(PyroPrefs.getBoolean(PyroPrefs.LIST_EDITORS_PROMPT_TO_SAVE));

            // Tool preferences load from the full PyroPrefs instance. They save into a separate
            // batch below.
            d_toolPrefs.load(PyroPrefs.instance());
        }

        @Override
        public void taskSaveData(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo) {
            EltaBex pySim = EltaBex.getApp();

            // Only the tool preferences are staged in this batch; every other setting is written
            // one at a time.
            TeciProps tempPrefs = new TeciProps();

            FDSRenderProps props = pySim.getFDSRenderProps();
            FDSRenderProps.IDecimalFormatter formatter;
            // Unchecking switches to ScientificFormatter. The precision field's value is used only
            // when the box is checked.
            if (d_easyReadFormatBox.isSelected()) {
                formatter = new FDSRenderProps.GeneralFormatter(d_easyReadPrecision.getValue());
            } else {
                formatter = new FDSRenderProps.ScientificFormatter();
            }
            // The formatter goes straight onto the application's FDS render properties, not
            // through setPref.
            props.setDecimalFormatter(formatter);

            // Skipped when there is no MRU menu, matching the guard in loadData.
            if (pySim.getMRUMenu() != null)
                pySim.getMRUMenu().setNumMenuItems(d_numMRUFiles.getValue());
            PreferencesDialog.setPref(PyroPrefs.UNDO_STACK_SIZE, d_maxUndoHistory.getValue());
            PreferencesDialog.setPref(PyroPrefs.PREF_USEAUTOSAVE, d_autosave.isSelected());
            PreferencesDialog.setPref(PyroPrefs.PREF_AUTOSAVE_INTERVAL, d_autosaveInterval.getValue());
            PreferencesDialog.setPref(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, d_createBackupOnOpen.isSelected());
            PreferencesDialog.setPref(PyroPrefs.PREF_RECORD_PREVIEW, d_recordPreview.isSelected());
            PreferencesDialog.setPref(Application.PROP_SHOWSPLASH, d_showSplash.isSelected());
            PreferencesDialog.setPref(CrashCatcher.PROP_INFO_NAG, d_crashCatcherNag.isSelected());
            PreferencesDialog.setPref(PyroPrefs.LIST_EDITORS_PROMPT_TO_SAVE, d_listEditorsPromptToSave.isSelected());

            // Tool preferences land in tempPrefs and are then applied together with a save flag of
            // false.
            d_toolPrefs.save(tempPrefs);
            EltaBex.setPrefs(tempPrefs, false);
        }
    }

    /**
     * Record View tab. It covers font size, syntax highlighting and a count limit for highlighting
     * HOLE and OBST records.
     */
    private static class RecordViewPanel extends PrefsPanel {
        private static final long serialVersionUID = -6926992930099772676L;

        private guiComboBox d_fontSizeCombo;
        private guiCheckBox d_enableSyntaxHi;
        private ValueField<Integer> d_obstSyntaxLimit;

        public RecordViewPanel() {
            super(new GridBagLayout());

            // Build dialog
            GridBagHelper gbh = new GridBagHelper(this);
            guiLabel fontSizeLabel = new guiLabel(Intl.intl("Font Size:"));
            guiLabel obstSyntaxLimitLabel = new guiLabel(
                    Intl.intl("Set Limit for Highlighting HOLE and OBST records:"));

            // Font size setup
            String[] sizes = new String[] { "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36" };
            // Editable combo, so sizes outside the preset list can be typed. The override decides
            // validity only from whether the entry parses as a number of at least 1.
            d_fontSizeCombo = new guiComboBox(Arrays.asList(sizes)) {
                private static final long serialVersionUID = -3857544167298911010L;

                @Override
                public boolean validateData(boolean showWarn, boolean allowModify) {
                    // The base check's result is not used; the parse below decides.
                    super.validateData(showWarn, allowModify);
                    try {
                        // "" + item turns the selection into text, so a null selection becomes
                        // "null" and fails parsing. Examples: "12" passes; "0.5" parses but is
                        // below 1 and is rejected; "abc" throws NumberFormatException. Every
                        // failure lands in the catch and returns false.
                        float f = Float.parseFloat("" + getSelectedItem());
                        if (f < 1)
                            throw new Exception("Invalid font size.");
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (showWarn) {
                            String msg = String.format(Intl.intl("Invalid font size."));
                            showMessageBox(msg);
                            // After the warning, focus goes back to the combo so the user can
                            // correct the size.
                            requestFocusHack();
                        }
                        return false;
                    }
                    return true;
                }
            };
            d_fontSizeCombo.setEditable(true);
            gbh.addRow(fontSizeLabel, 2, d_fontSizeCombo);

            d_enableSyntaxHi = new guiCheckBox(Intl.intl("Enable Syntax Highlighting"));
            gbh.addRow(d_enableSyntaxHi, 3);

            d_obstSyntaxLimit = ValueFields.intFld(4000);
            gbh.addRow(obstSyntaxLimitLabel, 2, d_obstSyntaxLimit);

            gbh.finalizeRows();
        }

        @Override
        public void loadData() {
            // The stored size is a float and is placed in the combo as a Float object, not as one
            // of the preset strings.
            float fontSize = PyroPrefs.getFloat(PyroPrefs.RECORD_VIEW_FONTSIZE);
            d_fontSizeCombo.setSelectedItem(fontSize);

            boolean enableSyntaxHiFlag = PyroPrefs.getBoolean(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE);
            d_enableSyntaxHi.setSelected(enableSyntaxHiFlag);

            int obstLimit = PyroPrefs.getInt(PyroPrefs.SYNTAX_HIGHLIGHT_OBSTHOLELIMIT);
            d_obstSyntaxLimit.setValue(obstLimit);
        }

        @Override
        public void taskSaveData(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo) {
            // Float.parseFloat throws NumberFormatException on non-numeric text, so this write
            // depends on the combo holding a parseable value.
            PreferencesDialog.setPref(PyroPrefs.RECORD_VIEW_FONTSIZE, Float.parseFloat("" + d_fontSizeCombo.getSelectedItem()));
            PreferencesDialog.setPref(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE, d_enableSyntaxHi.isSelected());
            PreferencesDialog.setPref(PyroPrefs.SYNTAX_HIGHLIGHT_OBSTHOLELIMIT, d_obstSyntaxLimit.getValue());
        }
    }

    /**
     * FDS tab. It covers executable locations, FDS compatibility, processor use, MPI process count
     * and GEOM options. Saving can also turn on GEOM in the current model through the undo
     * session.
     */
    private static class FDSPanel extends PrefsPanel {
        /**
         * These localized labels are both the combo's items and the strings stored under
         * PREF_OPTIMIZE_FDS_PROCS. They are turned back into a GridProcessUtil.PREF with
         * getPrefForString.
         */
        private static final String GRID_OPTIMIZE_PREF_NONE = Intl.intl("None");
        private static final String GRID_OPTIMIZE_PREF_BASIC = Intl.intl("Basic");

        private static final long serialVersionUID = 2220889344058346621L;

        private final guiComboBox<FDSVersion> d_fdsCompCB;

        private final ExeFileChooserPanel d_svExe;
        private final ExeFileChooserPanel d_fdsExe;

        private final guiCheckBox d_autosaveFileOnRun;
        private final guiCheckBox d_runSV;

        private final guiComboBox<String> d_optimizeProcessorsCB;

        private final guiRadioButton d_procPerMeshRB;
        private final guiRadioButton d_procPerLogicalRB;

        private final guiCheckBox d_validateGEOM;
        private final guiCheckBox d_enableFDSGEOM;

        private final PyroMod d_pyroMod;

        public FDSPanel(PyroMod pyroMod) {
            super(new GridBagLayout());

            d_pyroMod = pyroMod;

            // FDS Compatibility
            guiLabel fdsCompLbl = new guiLabel(Intl.intl("FDS Compatibility:"));
            // The combo lists the versions returned by FDSVersion.getSupported().
            d_fdsCompCB = new guiComboBox<>(FDSVersion.getSupported());

            // FDS Executables Panel
            boolean x64 = EltaBex.is64Bit();
            // Adds " (x64)" to the section title when EltaBex.is64Bit() is true.
            TitleSeparator fdsExecutablesLbl = new TitleSeparator(Intl.intl("Executable Locations") + (x64 ? " (x64)" : ""));

            TitleSeparator fdsExecutionLbl = new TitleSeparator(Intl.intl("Execution"));
            TitleSeparator fdsGeomLbl = new TitleSeparator(Intl.intl("FDS GEOM"));

            guiLabel parallelSettingsLbl = new guiLabel(Intl.intl("Parallel Execution Settings"));
            d_autosaveFileOnRun = new guiCheckBox(Intl.intl("Auto-Save EltaBex Model Before Running FDS"), false);
            d_runSV = new guiCheckBox(Intl.intl("Run Results When FDS Simulation Completes"), true);

            guiLabel optimizeLabel = new guiLabel(Intl.intl("Optimize Processor Utilization:"));
            d_optimizeProcessorsCB = new guiComboBox<>(
                    new String[] {GRID_OPTIMIZE_PREF_NONE, GRID_OPTIMIZE_PREF_BASIC});

            guiLabel compatibilityLbl = new guiLabel(String.format(Intl.intl("NOTE: EltaBex is designed to work with FDS %s and later."), Version.FDS_DESIGN));
            // deriveFont with an int argument sets the style, and 1 equals Font.BOLD.
            compatibilityLbl.setFont(compatibilityLbl.getFont().deriveFont(1));

            GridBagHelper gb = new GridBagHelper(this);
            gb.addFilledRow(fdsExecutablesLbl);

            // The two choosers use the preference keys "sv.location" and "location". Only the FDS
            // chooser detects versions. The FDS row is added to the grid first, even though the
            // Smokeview chooser is built first.
            d_svExe = new ExeFileChooserPanel(this, "sv.location", Intl.intl("Smokeview:"));
            d_fdsExe = new ExeFileChooserPanel(this, "location", Intl.intl("FDS:"), true);
            d_fdsExe.addToPanel(gb);
            d_svExe.addToPanel(gb);

            d_procPerLogicalRB = new guiRadioButton(Intl.intl("Limit Processes Based on Logical Processor Count"));
            d_procPerMeshRB = new guiRadioButton(Intl.intl("Create Process for Each Mesh"));

            d_enableFDSGEOM = new guiCheckBox(Intl.intl("Enable FDS GEOM"));
            d_enableFDSGEOM.setToolTipText(Intl.intl("Enables the ability to write obstructions using GEOM records."));

            d_validateGEOM = new guiCheckBox(Intl.intl("Validate GEOM obstructions"));
            d_validateGEOM.setToolTipText(Intl.intl("Controls whether obstructions marked with the \"Write as GEOM\" flag should be validated to ensure they are solids."));

            // Links the validation checkbox to the GEOM enable checkbox.
            guiUtil.link(d_enableFDSGEOM, d_validateGEOM);

            // Groups the two radio buttons so at most one is selected.
            guiUtil.group(d_procPerLogicalRB, d_procPerMeshRB);

            gb.addIdentRow(compatibilityLbl, GridBagHelper.REMAINING);

            gb.addFilledRow(fdsExecutionLbl);
            gb.addIdentRow(optimizeLabel, d_optimizeProcessorsCB);
            gb.addIdentRow(d_autosaveFileOnRun, 0);

            // The compatibility row is shown only when more than one version is supported.
            // loadData and taskSaveData still set and read the combo when it is hidden.
            if (d_fdsCompCB.getModel().getSize() > 1)
                gb.addIdentRow(fdsCompLbl, d_fdsCompCB);

            gb.addIdentRow(d_runSV, 0);

            gb.addIdentRow(parallelSettingsLbl);
            gb.indent();
            gb.addIdentRow(d_procPerMeshRB, 2);
            gb.addIdentRow(d_procPerLogicalRB, 2);
            gb.unindent();

            gb.addFilledRow(fdsGeomLbl);
            gb.addIdentRow(d_enableFDSGEOM, 0);
            gb.addIdentRow(d_validateGEOM, 0);

            gb.finalizeRows();
        }

        @Override
        public void loadData() {
            EltaBex pySim = EltaBex.getApp();
            d_fdsCompCB.setSelectedItem(pySim.getFDSCompability());

            d_fdsExe.load(pySim);
            d_svExe.load(pySim);

            d_autosaveFileOnRun.setSelected(PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS));
            boolean runSV = PyroPrefs.getBoolean(PyroPrefs.PREF_RUNSV);
            d_runSV.setSelected(runSV);

            // The stored string maps to a PREF. If it matches neither NONE nor BASIC, the combo
            // keeps whatever selection it already had.
            GridProcessUtil.PREF mpiOptimize = GridProcessUtil.getPrefForString(PyroPrefs.getString(PyroPrefs.PREF_OPTIMIZE_FDS_PROCS));
            if (mpiOptimize.equals(GridProcessUtil.PREF.NONE))
                d_optimizeProcessorsCB.setSelectedItem(GRID_OPTIMIZE_PREF_NONE);
            else if (mpiOptimize.equals(GridProcessUtil.PREF.BASIC))
                d_optimizeProcessorsCB.setSelectedItem(GRID_OPTIMIZE_PREF_BASIC);

            // Same pattern for the process count. A value matching neither PER_CORE nor PER_MESH
            // leaves the radio buttons unchanged, possibly with neither selected.
            GridProcessUtil.PROC_COUNT processes = GridProcessUtil.getProcCountForString(PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT));
            if (processes.equals(GridProcessUtil.PROC_COUNT.PER_CORE))
                d_procPerLogicalRB.setSelected(true);
            else if (processes.equals(GridProcessUtil.PROC_COUNT.PER_MESH))
                d_procPerMeshRB.setSelected(true);

            // The GEOM box reflects EltaBex.isFDSGeomEnabled(), not a direct read of
            // PROP_ENABLE_FDS_GEOM.
            d_enableFDSGEOM.setSelected(EltaBex.isFDSGeomEnabled());
            d_validateGEOM.setSelected(PyroPrefs.getBoolean(PyroPrefs.VALIDATE_GEOM));
        }

        @Override
        public void taskSaveData(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo) {
            EltaBex pySim = EltaBex.getApp();
            pySim.setFDSCompability(d_fdsCompCB.getSelectedItem());

            d_fdsExe.save(pySim);
            d_svExe.save(pySim);

            // Stores the combo's display text, then converts that same text into a PREF and pushes
            // it onto the render properties.
            PreferencesDialog.setPref(PyroPrefs.PREF_OPTIMIZE_FDS_PROCS, (String)d_optimizeProcessorsCB.getSelectedItem());
            pySim.getFDSRenderProps().setGridProcessSetting(GridProcessUtil.getPrefForString(d_optimizeProcessorsCB.getSelectedItem()));

            PreferencesDialog.setPref(PyroPrefs.AUTOSAVE_ON_RUN_FDS, d_autosaveFileOnRun.isSelected());
            PreferencesDialog.setPref(PyroPrefs.PREF_RUNSV, d_runSV.isSelected());

            // When neither radio is selected, neither the MPI preference nor the render
            // properties' process rule is changed.
            if (d_procPerMeshRB.isSelected()) {
                PreferencesDialog.setPref(PyroPrefs.PREF_MPI_PROC_COUNT, GridProcessUtil.PROC_COUNT.PER_MESH.getPropName());
                pySim.getFDSRenderProps().setMPIProcessRule(GridProcessUtil.PROC_COUNT.PER_MESH);
            }
            else if (d_procPerLogicalRB.isSelected()) {
                PreferencesDialog.setPref(PyroPrefs.PREF_MPI_PROC_COUNT, GridProcessUtil.PROC_COUNT.PER_CORE.getPropName());
                pySim.getFDSRenderProps().setMPIProcessRule(GridProcessUtil.PROC_COUNT.PER_CORE);
            }

            // If the GEOM preference was turned on, also enable GEOM on the model, unless the model
            // is write protected
            if (PreferencesDialog.setPref(PyroPrefs.PROP_ENABLE_FDS_GEOM, d_enableFDSGEOM.isSelected())
                    && d_enableFDSGEOM.isSelected()
                    && !d_pyroMod.getRastOptions().isFdsGeomEnabled() && !d_pyroMod.isWriteProtected())
                Tasks.taskReplaceRef(undo, d_pyroMod.getRastOptions().isFdsGeomEnabled(),
                        d_enableFDSGEOM.isSelected(),
                        v -> d_pyroMod.setRastProps(d_pyroMod.getRastOptions().setFdsGeomEnabled(v)));

            // Evaluated after the GEOM preference has been written above. With GEOM off, the
            // validate checkbox is not saved and the stored VALIDATE_GEOM keeps its old value.
            if (EltaBex.isFDSGeomEnabled())
                PreferencesDialog.setPref(PyroPrefs.VALIDATE_GEOM, d_validateGEOM.isSelected());
        }
    }

    /**
     * Results tab. It holds six boolean output and display options, each mapped one-to-one to a
     * PyroPrefs key in loadData and taskSaveData.
     */
    private static class ResultsPanel extends PrefsPanel {
        private static final long serialVersionUID = 3807312583474227091L;

        private final guiCheckBox d_showInCad;
        private final guiCheckBox d_showMesh;
        private final guiCheckBox d_writePyroGeom;
        private final guiCheckBox d_writeGE1, d_writeIni;
        private final guiCheckBox d_writeViews;

        public ResultsPanel() {
            super(new GridBagLayout());

            TitleSeparator initTitle = new TitleSeparator(Intl.intl("Initialization"));

            d_showInCad = new guiCheckBox(Intl.intl("Show GE1 file by default"));
            d_showInCad.setToolTipText(Intl.intl("Shows the GE1 file immediately when Smokeview is launched"));

            d_showMesh = new guiCheckBox(Intl.intl("Include mesh boundaries in CAD files"));
            d_showMesh.setToolTipText(Intl.intl("Whether to include the mesh boundaries in exported CAD files (GE1, PyroGeom)"));

            d_writePyroGeom = new guiCheckBox(Intl.intl("Output PyroGeom file"));
            d_writePyroGeom.setToolTipText("<html>" + Intl.intl("Outputs a CAD data file for the EltaBex 3D Results"));
            d_writeGE1 = new guiCheckBox(Intl.intl("Output GE1 file"));
            d_writeGE1.setToolTipText("<html>" + Intl.intl("Outputs a CAD data file for Smokeview (also viewable in the EltaBex 3D Results)."));
            d_writeIni = new guiCheckBox(Intl.intl("Output INI file"));
            d_writeIni.setToolTipText("<html>" + Intl.intl("Writes the Smokeview INI file (NOTE: view information is only<br>" +
                    "included if the Views file is turned off)."));

            d_writeViews = new guiCheckBox(Intl.intl("Output Views file"));
            d_writeViews.setToolTipText(Intl.intl("Writes the Views file for EltaBex 3D Results, containing view information."));

            // Links the "show GE1" option to the GE1 output checkbox.
            guiUtil.link(d_writeGE1, d_showInCad);

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addFilledRow(initTitle);
            gbh.addIdentRow(d_showMesh);

            gbh.addFilledRow(new TitleSeparator(Intl.intl("EltaBex 3D Results Files")));
            gbh.indent();
            gbh.addRow(d_writeViews);
            gbh.addRow(d_writePyroGeom);
            gbh.unindent();

            gbh.addFilledRow(new TitleSeparator(Intl.intl("Smokeview Files")));
            gbh.indent();
            gbh.addRow(d_writeIni);
            gbh.addRow(d_writeGE1);
            gbh.addIdentRow(d_showInCad);
            gbh.unindent();

            gbh.finalizeRows();
        }

        @Override
        public void loadData() {
            d_showInCad.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1));
            d_showMesh.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_MESHBOUNDS));
            d_writePyroGeom.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM));
            d_writeGE1.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEGE1));
            d_writeIni.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITESMVINI));
            d_writeViews.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS));
        }

        @Override
        public void taskSaveData(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo) {
            PreferencesDialog.setPref(PyroPrefs.RESULTS_DISPLAYGE1, d_showInCad.isSelected());
            PreferencesDialog.setPref(PyroPrefs.RESULTS_MESHBOUNDS, d_showMesh.isSelected());
            PreferencesDialog.setPref(PyroPrefs.RESULTS_WRITEPYROGEOM, d_writePyroGeom.isSelected());
            PreferencesDialog.setPref(PyroPrefs.RESULTS_WRITEGE1, d_writeGE1.isSelected());
            PreferencesDialog.setPref(PyroPrefs.RESULTS_WRITESMVINI, d_writeIni.isSelected());
            PreferencesDialog.setPref(PyroPrefs.RESULTS_WRITEVIEWS, d_writeViews.isSelected());
        }
    }

    /**
     * Not a component itself. It owns a label, a read-only path field, a browse button and an
     * optional version label, and adds them as one row of the parent's grid. The location is read
     * from and written to PyroPrefs under d_preferenceKey.
     */
    private static class ExeFileChooserPanel {
        /**
         * Loaded once, when the class is initialized, and shared by every chooser.
         */
        private static final Icon OPEN_ICON = PyroGuiUtil.loadTeciIcon("Open16.gif");

        private final String d_preferenceKey;
        private final guiLabel d_label;
        private final guiTextField d_locationTF;
        private final JButton d_locationBtn;
        private final guiLabel d_versionLbl;

        /**
         * When true, version detection runs after every browse and every load, and d_versionLbl is
         * non-null.
         */
        private final boolean d_detectVersionComp;

        public ExeFileChooserPanel(guiPanel parent, String locKey, String desc) {
            this(parent, locKey, desc, false);
        }

        public ExeFileChooserPanel(guiPanel parent, String locKey, String desc, boolean detectFDSComp) {
            d_preferenceKey = locKey;
            d_detectVersionComp = detectFDSComp;

            d_label = new guiLabel(desc);

            d_locationTF = new guiTextField();
            // The path can only change through the file chooser, never by typing.
            d_locationTF.setEditable(false);
            d_locationTF.setColumns(35);

            d_locationBtn = new JButton(OPEN_ICON);
            d_locationBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Detection runs on whatever the field holds after the chooser closes. A
                    // cancelled chooser leaves the path unchanged, so the same path is detected
                    // again.
                    getFile(parent);

                    if (d_detectVersionComp)
                        detectFDSVersion(d_locationTF.getText());
                }
            });

            // Sizes the version label from the FDS_DESIGN text, then clears it. The column keeps
            // its width while empty. Example: a preferred width of 50 becomes 50 * 11 / 10 = 55 in
            // integer math.
            if (d_detectVersionComp) {
                d_versionLbl = new guiLabel(Version.FDS_DESIGN.toString());
                Dimension prototype = d_versionLbl.getPreferredSize();
                d_versionLbl.setPreferredSize(new Dimension(prototype.width * 11/10, prototype.height));
                d_versionLbl.setToolTipText(d_versionLbl.getText());
                d_versionLbl.setText("");
            } else {
                // Stays null when detection is off. Each use of the label is reached only after a
                // d_detectVersionComp check.
                d_versionLbl = null;
            }
        }

        private void detectFDSVersion(String fdsExeLoc) {
            // Detection runs on a new thread for every call, keeping the event thread free. Two
            // detections started close together may finish in either order.
            new Thread(() -> {
                try {
                    FDSVersion version = FDSVersion.detectCompability(new File(fdsExeLoc));
                    // getText runs on the worker thread before the update is queued, so the
                    // tooltip gets the label's text as it stood at that moment.
                    updateLabel(d_versionLbl, version.toString(), d_versionLbl.getText());
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Catches any Throwable, such as a failure on an empty path. The label shows
                    // "Version: ?" and the tooltip shows the exception's class name and message.
                    updateLabel(d_versionLbl, Intl.intl("Version: ?"), t.getClass().getSimpleName() + ": " + t.getLocalizedMessage());
                }
            }).start();
        }

        /**
         * Swing components are changed only on the event thread, so the update is queued with
         * invokeLater.
         */
        private static void updateLabel(guiLabel label, String text, String tooltip) {
            EventQueue.invokeLater(() -> {
                label.setText(text);
                label.setToolTipText(tooltip);
            });
        }

        public void addToPanel(GridBagHelper gb) {
            gb.addIdentRow(d_label, d_locationTF, 1.0, d_locationBtn, d_versionLbl);
        }

        public void load(EltaBex app) {
            // A null location becomes "", so the text field never receives null.
            String loc = PyroPrefs.getFDSLoc(d_preferenceKey, true);
            if (loc == null)
                loc = "";

            d_locationTF.setText(loc);

            // Every load starts a detection thread, even when the location is empty.
            if (d_detectVersionComp)
                detectFDSVersion(loc);
        }

        public void save(EltaBex app) {
            String loc = d_locationTF.getText();

            // Each call fires EVT_PREFS_CHANGED on the mediator. The FDS panel saves two choosers,
            // so one dialog save fires the event twice.
            PyroPrefs.setFDSLoc(d_preferenceKey, loc);
            EltaBex.getApp().getMediator().changedEvt(PyroMod.EVT_PREFS_CHANGED);
        }

        public void getFile(guiPanel parent) {
            // The chooser opens at the current path and filters for executables.
            guiJFXFileChooser chooser = new guiJFXFileChooser(d_locationTF.getText(), d_locationTF.getText(), null,
                    false, false, false, FileFilters.EXT_FILTER_EXE);

            File f = chooser.showOpenDialog();
            // A null result means the user cancelled; the existing path is kept.
            if (f == null)
                return;

            d_locationTF.setText(f.getAbsolutePath());
        }
    }
}
