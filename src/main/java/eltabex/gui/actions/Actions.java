/*
 * Holds the application's actions as static fields. Each is built either with act, a plain action
 * that runs a Runnable, or as a ComponentSensitiveAction such as SelAction, whose enabled state
 * ComponentSensitiveAction.fireModelEvents recomputes from the current selection. The application
 * comes from s_app, set by applicationActivated, or from EltaBex.getApp; many model edits go
 * through exec, which runs on the model's task manager inside one named undo session. Copy puts
 * the selection and everything it references, serialized together, on the system clipboard as a
 * PyroDataContainer. Paste reads a fresh copy back, plans placement and name clashes with
 * preparePasteObjects, and runs the plan as one undo step. Delete first settles with the user what
 * replaces each object still referenced elsewhere.
 */
package eltabex.gui.actions;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.ExSpec;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.GridUtil;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DependencyTasks;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.AddGridBoundaryVentsTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ExplodeTask;
import eltabex.domain.tasks.FilterGeomTask;
import eltabex.domain.tasks.GroupGeomTask;
import eltabex.domain.tasks.RasterizeTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.SelectByBIMTypeTask;
import eltabex.domain.tasks.SelectByColorTask;
import eltabex.domain.tasks.SelectReferencingObjTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetEnabledSomeObjsTask;
import eltabex.domain.tasks.SetForceWriteTask;
import eltabex.domain.tasks.ShowAllGeomTask;
import eltabex.domain.tasks.ShowSomeGeomTask;
import eltabex.domain.tasks.SortByNameTask;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.SimParams;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.NamedPyroObject;
import eltabex.gui.CloudJobsDlg;
import eltabex.gui.SimulationPropertiesDlg;
import eltabex.gui.tasks.SimulationTask;
import eltabex.gui.FDSLibraryDlg;
import eltabex.gui.HvacManagerDlg;
import eltabex.gui.OpenMpDlg;
import eltabex.gui.PyroFindDlg;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.PyroObjsList;
import eltabex.gui.ReplaceDlg;
import eltabex.gui.appearance.MaterialDlg;
import eltabex.gui.auditing.ModelCheckManagerDlg;
import eltabex.gui.auditing.RunModelCheckDlg;
import eltabex.gui.controls.ControlDlg;
import eltabex.gui.devices.HeatLinkModelManagerDlg;
import eltabex.gui.devices.HvacDevcEditor;
import eltabex.gui.devices.GasPointDevcEditor;
import eltabex.gui.devices.IDevcEditor;
import eltabex.gui.devices.SmokeLinkModelMgrDlg;
import eltabex.gui.matl.MatlManagerDlg;
import eltabex.gui.species.SpeciesManagerDlg;
import eltabex.gui.surf.SurfaceManagerDlg;
import eltabex.gui.devices.StatisticsDevcEditor;
import eltabex.gui.devices.SprayModelManagerDlg;
import eltabex.gui.devices.SprinklerLinkModelManagerDlg;
import eltabex.gui.fds.CsvPlotDlg;
import eltabex.gui.fds.ResultsArchiveActions;
import eltabex.gui.floorview.EditModelImageAction;
import eltabex.gui.geom.ModelObjectDialog;
import eltabex.gui.geom.RotateDialog;
import eltabex.gui.geom.MirrorDialog;
import eltabex.gui.geom.ScaleDialog;
import eltabex.gui.geom.TranslateDialog;
import eltabex.gui.grid.GridManagerDlg;
import eltabex.gui.output.BoundariesDlg;
import eltabex.gui.output.HvacOutputDlg;
import eltabex.gui.output.IsofDialog;
import eltabex.gui.output.Plot3dDlg;
import eltabex.gui.output.ProfListDlg;
import eltabex.gui.output.Slcf3dDialog;
import eltabex.gui.output.SlcfDialog;
import eltabex.gui.particle.ParticleManagerDlg;
import eltabex.gui.reaction.ReactionManagerDlg;
import eltabex.gui.view.SectionBoxDlg;
import eltabex.gui.zones.ZoneDlg;
import eltabex.io.PyroDataContainer;
import eltabex.io.fds.DefaultFieldRenderer;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.v6.renderers.FDS6Renderer;
import eltabex.io.ImportFDSFile;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * The application's shared menu, toolbar and context-menu actions, and the copy, paste and delete
 * logic they use. {@link #init} hooks the model's events so every selection-sensitive action
 * keeps its enabled state up to date.
 */
public final class Actions
{
    /**
     * Static holder; no instances.
     */
    private Actions() {
    }

    /**
     * Set by applicationActivated; while null, app() falls back to EltaBex.getApp().
     */
    private static EltaBex s_app;
    /**
     * The model already observed, so calling init again for it does not add a second observer.
     */
    private static PyroMod s_hookedModel;

    /* ================================================================ infrastructure */

    /** Hooks the model's events: each batch refreshes the enabled state of the selection actions. */
    public static void init(PyroMod mod) {
        // A null model or the one already hooked returns at once; any other model gets its own
        // observer.
        if (mod == null || mod == s_hookedModel)
            return;
        s_hookedModel = mod;
        // Every batch of model events refreshes the enabled state of the selection-sensitive
        // actions.
        mod.getEvents().addObserver(events -> ComponentSensitiveAction.fireModelEvents(mod, events));
        // A refresh with null events brings the actions in line with the model's current selection
        // right away, before any event arrives.
        ComponentSensitiveAction.fireModelEvents(mod, null);
    }

    /** Binds the actions to the application (called at start and whenever its window is activated). */
    public static void applicationActivated(EltaBex app) {
        s_app = app;
        // The refresh below runs even when init returned early for an already hooked model, so
        // activating the window re-evaluates every action.
        if (app != null && app.getMediator() != null) {
            init(app.getMediator());
            ComponentSensitiveAction.fireModelEvents(app.getMediator(), null);
        }
    }

    private static EltaBex app() {
        // Falls back to EltaBex.getApp() when applicationActivated has not set an application.
        return s_app != null ? s_app : EltaBex.getApp();
    }

    private static PyroMod mod() {
        EltaBex a = app();
        // Null when there is no application, which the selection helpers treat as an empty
        // selection.
        return a == null ? null : a.getMediator();
    }

    private static JFrame frame() {
        // Expects an application; the actions that call it run only while one exists.
        return app().getMainFrame();
    }

    /** An icon from the class path (e.g. "eltabex/icons/cube16.png"); null if absent. */
    public static ImageIcon createIcon(String resource) {
        if (resource == null)
            return null;
        // A leading slash is removed because ClassLoader resource names carry none.
        String path = resource.startsWith("/") ? resource.substring(1) : resource;
        URL url = Actions.class.getClassLoader().getResource(path);
        // A missing resource gives null, so the action simply has no icon.
        return url == null ? null : new ImageIcon(url);
    }

    private static Icon icon(String name) {
        // Icons are looked up under eltabex/icons/ on the class path.
        return createIcon("eltabex/icons/" + name);
    }

    /** The objects currently selected (flattened through groups when deep). */
    private static List<IPyroObject> selected() {
        PyroMod m = mod();
        if (m == null)
            return Collections.emptyList();
        // A new list, so callers can change it without touching the selection model.
        return new ArrayList<>(m.getSelectionModel().getSelected(IPyroObject.class));
    }

    private static <T> List<T> selected(Class<T> type) {
        PyroMod m = mod();
        if (m == null)
            return Collections.emptyList();
        // Uses flattenSel, so objects of the type nested inside selected objects count as
        // selected.
        return new ArrayList<>(m.getSelectionModel().flattenSel(type));
    }

    private static boolean anySelected(Class<?> type) {
        // Used by the enabled predicates, which run on every refresh.
        return !selected(type).isEmpty();
    }

    /** Runs work as one undoable step named undoName. */
    private static void exec(String undoName, IActionOp work) {
        // Requires an open model; mod() is not checked here.
        PyroMod m = mod();
        m.getTaskManager().exec(() -> {
            // try-with-resources closes the undo session when the work ends, even when it throws,
            // so each call makes exactly one undo step named undoName.
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = m.undoStack().begin(undoName)) {
                work.accept(undo);
            }
        });
    }

    /** A plain action that runs work. */
    private static guiAction act(String name, Icon icon, Runnable work) {
        // Has no enabled-state logic of its own: actionPerformed just runs the work.
        return new guiAction(name, icon, null, null) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                work.run();
            }
        };
    }

    /** An action whose enabled state follows the selection. */
    private static final class SelAction extends ComponentSensitiveAction {
        private static final long serialVersionUID = 1L;
        private final transient BooleanSupplier d_enabled;
        private final transient Runnable d_work;

        SelAction(String name, Icon icon, BooleanSupplier enabled, Runnable work) {
            super(name, icon);
            d_enabled = enabled;
            d_work = work;
            // Starts disabled until the first fireModelEvents refresh evaluates the predicate.
            setEnabled(false);
        }

        @Override
        public void updateEnabled() {
            boolean en;
            // No open model means disabled, whatever the predicate says.
            try {
                en = mod() != null && d_enabled.getAsBoolean();
            }
            catch (RuntimeException ex) {
                // A RuntimeException from the predicate counts as disabled, so one failing check
                // cannot break the refresh of the other actions.
                en = false;
            }
            setEnabled(en);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The predicate is evaluated again just before running, so the work runs only if it
            // holds at that moment, not merely at the last refresh.
            updateEnabled();
            if (isEnabled())
                d_work.run();
        }
    }

    /**
     * Shorthand used for most selection-driven fields below.
     */
    private static SelAction sel(String name, Icon icon, BooleanSupplier enabled, Runnable work) {
        return new SelAction(name, icon, enabled, work);
    }

    /* ================================================================ File menu */

    public static final guiAction IMPORT_ACTION = act(Intl.intl("&Import") + "...",
            createIcon("thunderheadeng/gui/graphics/Open16.gif"), Actions::doImport);

    /**
     * Nothing happens when the user declines the save prompt or cancels the file chooser.
     */
    private static void doImport() {
        // The import replaces the model, so unsaved changes are offered for saving first.
        if (!app().promptSaveIfModified(true))
            return;
        // The chooser opens in the folder remembered from the last open.
        JFileChooser fc = new JFileChooser(PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF));
        fc.setDialogTitle(Intl.intl("Import FDS File"));
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(Intl.intl("FDS Input Files (*.fds, *.data)"), "fds", "data"));
        if (fc.showOpenDialog(frame()) != JFileChooser.APPROVE_OPTION)
            return;
        File f = fc.getSelectedFile();
        // Remembers the chosen file's folder for the next open.
        PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());
        // The import runs as a task on the model's task manager, with the file's absolute path.
        mod().getTaskManager().exec(new ImportFDSFile(app(), mod(), f.getAbsolutePath()));
    }

    private static final guiAction PROTECT_ACTION = act(Intl.intl("&Write Protect") + "...", null, Actions::doProtect);

    public static Action getProtectAction() {
        return PROTECT_ACTION;
    }

    /** Turns write protection on or off, asking for the password (see WriteProtect). */
    private static void doProtect() {
        // All the password and dialog handling is in WriteProtect.prompt.
        WriteProtect.prompt(frame(), mod());
    }

    /** Hidden test action: makes the program fail on purpose so the crash handling can be checked. */
    public static final guiAction CRASH_ELTABEX = act(Intl.intl("Crash"), null, () -> {
        throw new IllegalStateException("Crash requested with the crash test shortcut.");
    });

    /* ================================================================ Edit menu */

    /** The clipboard flavor of copied model objects ({@link PyroDataContainer}). */
    public static final DataFlavor PYRO_DATA_FLAVOR = new DataFlavor(PyroDataContainer.class, "EltaBex Objects");

    /**
     * Enabled when anything selected can be deleted. The copy takes the whole selection, while the
     * delete afterwards removes only the deletable objects, as one undo step named "Cut"; nothing
     * is deleted if the copy found no selection.
     */
    private static final SelAction CUT_ACTION = sel(Intl.intl("Cu&t"), null, () -> !deletable(selected()).isEmpty(), () -> {
        if (doCopy())
            doDelete(Intl.intl("Cut"));
    });
    /**
     * The copy includes the objects the selection references; see copyObjects.
     */
    private static final SelAction COPY_ACTION = sel(Intl.intl("&Copy"), null, () -> !selected().isEmpty(), Actions::doCopy);
    /**
     * Puts the FDS text of the selection on the clipboard as plain text.
     */
    private static final SelAction COPY_FDS_ACTION = sel(Intl.intl("Copy FDS"), null, () -> !selected().isEmpty(), Actions::doCopyFDS);
    /**
     * A plain action, enabled whatever is on the clipboard; doPaste returns quietly when there is
     * nothing it can paste.
     */
    private static final guiAction PASTE_ACTION = act(Intl.intl("&Paste"), null, Actions::doPaste);
    private static final DeleteAction DELETE_ACTION = new DeleteAction();

    public static Action getCutAction() { return CUT_ACTION; }
    public static Action getCopyAction() { return COPY_ACTION; }
    public static Action getCopyFDSAction() { return COPY_FDS_ACTION; }
    public static Action getPasteAction() { return PASTE_ACTION; }
    public static DeleteAction getDeleteAction() { return DELETE_ACTION; }

    /** Deletes the selected objects; also listed in menus by {@link #addToMenu}. */
    public static final class DeleteAction extends ComponentSensitiveAction {
        private static final long serialVersionUID = 1L;

        DeleteAction() {
            super(Intl.intl("&Delete"));
            // The Delete key runs this action.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("DELETE"));
            // Starts disabled until the first refresh.
            setEnabled(false);
        }

        @Override
        public void updateEnabled() {
            // The same test doDelete uses, so the action is enabled exactly when doDelete would
            // find something to delete.
            setEnabled(mod() != null && !deletable(selected()).isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doDelete(Intl.intl("Delete"));
        }

        /**
         * Returns the created menu item so the caller can adjust it.
         */
        public JMenuItem addToMenu(JMenu menu) {
            return menu.add(this);
        }
    }

    private static Clipboard clipboard() {
        // Copies and pastes go through the platform's system clipboard, so they are shared with
        // other programs.
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /**
     * Returns false when nothing is selected, which keeps cut from deleting.
     */
    private static boolean doCopy() {
        List<IPyroObject> objs = selected();
        if (objs.isEmpty())
            return false;
        // Dependencies are included so a paste into another model finds the surfaces, materials
        // and other objects the copies refer to.
        ObjectSelection sel = copyObjects(mod(), objs, true, PYRO_DATA_FLAVOR);
        // The selection also acts as its own clipboard owner.
        clipboard().setContents(sel, sel);
        return true;
    }

    private static void doCopyFDS() {
        List<IPyroObject> objs = selected();
        if (objs.isEmpty())
            return;
        // Plain text with no clipboard owner, pasteable into any text editor.
        clipboard().setContents(new StringSelection(renderFDS(mod(), objs)), null);
    }

    /** The FDS records of the objects, as written to the input file. */
    private static String renderFDS(PyroMod m, Collection<? extends IPyroObject> objs) {
        // The renderer uses the application's current FDS render properties.
        FDSRenderer r = FDS.newRenderer(m, app().getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT);
        FDSRecordCollector col = new FDSRecordCollector(r.getProps());
        // Renders only these objects, with an empty map as the third argument.
        r.renderObjects(col, objs, Collections.emptyMap());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Each collected record is printed with the default field renderer into one string, in
        // collection order.
        for (FDSRenderRecord rec : col.getRecords())
            rec.renderRecord(pw, r.getProps(), DefaultFieldRenderer.INSTANCE);
        pw.flush();
        return sw.toString();
    }

    private static void doPaste() {
        // No content, or content of another kind such as text, makes paste a no-op.
        Transferable t = clipboard().getContents(null);
        if (t == null || !t.isDataFlavorSupported(PYRO_DATA_FLAVOR))
            return;
        PyroDataContainer data;
        try {
            // Reading the clipboard data can fail, for example when the content changed meanwhile;
            // the message is shown and nothing is pasted.
            data = (PyroDataContainer) t.getTransferData(PYRO_DATA_FLAVOR);
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(frame(), ex.getLocalizedMessage(), Intl.intl("Paste"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The clipboard keeps its objects for further pastes, so each paste works on a fresh copy of
        // the whole container: the copied objects keep their references to each other.
        Collection<? extends IPyroObject> objs;
        try {
            // Copy or deserialization failures are reported the same way, with nothing changed.
            objs = freshCopy(data);
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(frame(), ex.getLocalizedMessage(), Intl.intl("Paste"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        PastePlan plan;
        try {
            // PromptPasteCallback asks the user about each name clash; a Cancel there ends the
            // paste before any task runs.
            plan = preparePasteObjects(mod(), objs, Intl.intl("Paste"), 0, new PromptPasteCallback());
        }
        catch (CancellationException ex) {
            return;
        }
        IActionOp op = plan.task();
        // The planned pastes and the selection of the pasted objects form one undo step, so undo
        // removes the paste and restores the old selection together.
        exec(Intl.intl("Paste"), undo -> {
            op.accept(undo);
            SelectTask.select(undo, mod(), plan.getPastedObjects());
        });
    }

    /** The selected objects that their containers allow to be deleted. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static List<IPyroObject> deletable(Collection<? extends IPyroObject> objs) {
        PyroMod m = mod();
        List<IPyroObject> out = new ArrayList<>();
        for (IPyroObject o : objs) {
            // Objects without a parent, such as top-level containers, cannot be deleted this way.
            IPyroObject parent = o.getParent();
            if (parent == null)
                continue;
            // The tree entry point of the parent decides whether it allows removing this child.
            TVEntryPoint ep = TVEntryPoints.ep(parent);
            if (ep != null && ep.canDelete(m, parent, o))
                out.add(o);
        }
        // Objects inside another deleted object go with it.
        out.removeIf(o -> {
            // For example, with a group and one of its members both selected, the member is
            // dropped from the list because deleting the group removes it anyway.
            for (IPyroObject p = o.getParent(); p != null; p = p.getParent())
                if (out.contains(p))
                    return true;
            return false;
        });
        return out;
    }

    private static void doDelete(String undoName) {
        // Recomputed at run time, so it matches the selection when the action fires.
        List<IPyroObject> objs = deletable(selected());
        if (objs.isEmpty())
            return;
        // A null op means the user cancelled a replacement prompt; nothing is deleted then.
        IActionOp op = prepareDeleteTask(mod(), objs);
        if (op != null)
            exec(undoName, op);
    }

    /**
     * Plans deleting the objects. When other objects use them, the user picks a replacement for
     * each (or none); null means the user cancelled.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static IActionOp prepareDeleteTask(PyroMod m, Collection<? extends IPyroObject> objs) {
        List<IPyroObject> toDelete = new ArrayList<>(objs);
        // One dependency snapshot serves both the planning prompts and the returned operation.
        DepSnapshot deps = m.getDependencies(toDelete);
        // Identity map from deleted object to its replacement; a null value means references to it
        // are cleared.
        Map<IPyroObject, IPyroObject> replacements = new IdentityHashMap<>();
        // With the dialog's remember box ticked, the same replacement is reused for later objects
        // whose options contain it, without asking again.
        IPyroObject remembered = null;
        boolean remember = false;
        for (IPyroObject obj : toDelete) {
            // Only references from outside the deleted set matter; users that are deleted
            // themselves need no replacement.
            Set<IDirectDependent> users = usersOf(deps, obj, toDelete);
            if (users.isEmpty())
                continue;
            List<IPyroObject> options = replacementOptions(obj, toDelete);
            // For example, after the user replaces surface A with B and ticks remember, a later
            // deleted surface that also lists B as an option is replaced by B without a prompt.
            if (remember && remembered != null && options.contains(remembered)) {
                replacements.put(obj, remembered);
                continue;
            }
            // With no possible replacement, the user can only accept clearing the references or
            // cancel the whole delete.
            if (options.isEmpty()) {
                int r = JOptionPane.showConfirmDialog(frame(),
                        String.format(Intl.intl("%s is in use by %d other object(s). Delete it anyway and clear those references?"),
                                nameOf(obj), users.size()),
                        Intl.intl("Object In Use"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                if (r != JOptionPane.OK_OPTION)
                    return null;
                replacements.put(obj, null);
                continue;
            }
            ReplaceDlg dlg = new ReplaceDlg(obj.getClass().getSimpleName(), obj, options);
            // Any result other than 1 cancels the whole delete, including choices already made for
            // earlier objects.
            if (dlg.doModal() != 1)
                return null;
            IPyroObject repl = dlg.getReplacer();
            replacements.put(obj, repl);
            // Only a choice made in the dialog updates the remembered replacement.
            remember = dlg.getRemember();
            remembered = repl;
        }
        // The operation first redirects each user's references to the chosen replacement (or
        // clears them for null), then deletes the objects, all inside the caller's undo session.
        return undo -> {
            // Users are found again from the snapshot taken at planning time.
            for (Map.Entry<IPyroObject, IPyroObject> e : replacements.entrySet())
                for (IDirectDependent user : usersOf(deps, e.getKey(), toDelete))
                    DependencyTasks.replaceRef(undo, deps, user, e.getKey(), e.getValue());
            Tasks.taskDelete(undo, toDelete);
        };
    }

    /** Objects outside the set that reference obj directly. */
    private static Set<IDirectDependent> usersOf(DepSnapshot deps, IPyroObject obj, Collection<IPyroObject> excluded) {
        // Every object that depends directly on obj, taken from the snapshot.
        Set<IDirectDependent> users = deps.findAllDependents(IDirectDependent.class, obj);
        // Drops obj itself and anything in, or nested inside, the excluded objects.
        users.removeIf(u -> u == obj || isInside(u, excluded));
        return users;
    }

    /**
     * Identity test against the set and against each ancestor; for example, a member of a group in
     * the set counts as inside.
     */
    private static boolean isInside(Object o, Collection<IPyroObject> set) {
        for (IPyroObject s : set)
            if (s == o)
                return true;
        if (o instanceof IPyroObject p)
            for (IPyroObject q = p.getParent(); q != null; q = q.getParent())
                for (IPyroObject s : set)
                    if (s == q)
                        return true;
        return false;
    }

    /** Objects of the same kind in the same container that are not being deleted. */
    private static List<IPyroObject> replacementOptions(IPyroObject obj, Collection<IPyroObject> deleting) {
        // An object without a parent has no candidates.
        List<IPyroObject> out = new ArrayList<>();
        IPyroObject parent = obj.getParent();
        if (parent == null)
            return out;
        // A tag may simply be removed from the objects that carry it: ReplaceDlg shows null as "None".
        if (obj instanceof eltabex.domain.tags.Tag)
            out.add(null);
        // Candidates are the objects of obj's class found through the parent's members, minus
        // those being deleted, which rules out obj itself.
        for (IPyroObject o : Hierarchy.flatten(parent.getMembers(), obj.getClass()))
            if (!isInside(o, deleting))
                out.add(o);
        return out;
    }

    /**
     * Uses the model's naming for pyro objects and String.valueOf for anything else.
     */
    private static String nameOf(Object o) {
        if (o instanceof IPyroObject p)
            return eltabex.util.Util.getName(p);
        return String.valueOf(o);
    }

    /** True when another object outside the list references any of the objects. */
    public static boolean isObjectInUse(PyroMod m, List<IPyroObject> objs, DepSnapshot deps) {
        // True as soon as one object has a user outside the list; false for an empty list.
        for (IPyroObject o : objs)
            if (!usersOf(deps, o, objs).isEmpty())
                return true;
        return false;
    }

    /**
     * Copies the objects for the clipboard: detached copies of the objects and, when withDeps, of the
     * objects they reference, copied together so each comes in once and the copies point to each
     * other (paste decides whether to reuse the model's objects or add the copies).
     */
    public static ObjectSelection copyObjects(PyroMod m, Collection<? extends IPyroObject> objs, boolean withDeps, DataFlavor flavor) {
        List<IPyroObject> out = new ArrayList<>();
        // Without dependencies each object is cloned separately; with them the originals are
        // collected first and copied together below.
        for (IPyroObject o : objs)
            out.add(withDeps ? o : (IPyroObject) o.clone());
        if (withDeps) {
            // Appends every referenced object not already present, checked by identity.
            collectDependencies(objs, out);
            try {
                // One serialization round trip over the whole list yields copies that point to
                // each other, not to the model's objects.
                out = new ArrayList<>(freshCopy(new PyroDataContainer(out)));
            }
            catch (IOException | ClassNotFoundException e) {
                // The copy works in memory, so a failure here is turned into an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
        }
        // The container is wrapped for the requested flavor.
        return new ObjectSelection(new PyroDataContainer(out), flavor);
    }

    /** A fresh copy of the container's objects: the copies keep their references to each other. */
    private static Collection<? extends IPyroObject> freshCopy(PyroDataContainer data) throws IOException, ClassNotFoundException {
        // Java serialization through an in-memory byte array; objects shared within the stream
        // stay shared in the copy, and every object reached must be serializable.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(data);
        }
        // The read-back objects belong to no running model until a paste adds them.
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
            return ((PyroDataContainer) in.readObject()).getObjects();
        }
    }

    /**
     * Compares with ==, so distinct but equal objects count as different.
     */
    private static boolean containsIdentity(Collection<?> c, Object o) {
        for (Object x : c)
            if (x == o)
                return true;
        return false;
    }

    /**
     * Adds every object the given objects (and their members) reference, transitively. The
     * snapshot also follows the objects' fields, e.g. a surface's layers to their materials.
     */
    private static void collectDependencies(Collection<? extends IPyroObject> objs, List<IPyroObject> out) {
        // A new snapshot built only from these objects, independent of the model's dependency
        // tracking.
        DepSnapshot deps = new DepSnapshot();
        for (IPyroObject o : objs)
            deps.takeSnapshot(o);
        // Objects already in the copy list or among the originals are not added twice.
        for (IPyroObject target : deps.getAllDependedOn())
            if (!containsIdentity(out, target) && !containsIdentity(objs, target))
                out.add(target);
    }

    /** How a pasted object that clashes with a model object is handled. */
    public enum PasteOverwrite {
        /** The model object stays; references to the pasted one go to it. */
        KEEP_EXISTING,
        /** The pasted object replaces the model object. */
        REPLACE_EXISTING,
        /** The pasted object is added under a new name. */
        RENAME_NEW
    }

    /** The decision for one pasted object: how a clash is resolved and the model object involved. */
    public record PasteCommand(PasteOverwrite overwrite, IPyroObject existing) {
    }

    /** Decisions a paste asks for; the defaults paste where the object's tree category says. */
    public static abstract class APasteCallback {
        /** Called when a pasted object clashes with a model object of the same name. */
        public abstract PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException;

        /**
         * The tree entry point of the object picks the location; null means the object is left out
         * of the paste.
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Object getPasteLocation(PyroMod pasteMod, Object pasteObj) {
            TVEntryPoint ep = TVEntryPoints.ep(pasteObj);
            return ep == null ? null : ep.getPasteLocation(pasteMod, pasteObj);
        }

        /** Which reactions are active once pasted reactions are added; by default those already active. */
        public List<Reaction> getActiveReactions(Collection<Reaction> oldReactions, Map<Reaction, PasteCommand> newReactions,
                List<Reaction> oldActives) throws CancellationException {
            return oldActives;
        }
    }

    /** Asks the user what to do with each clash. */
    private static final class PromptPasteCallback extends APasteCallback {
        /**
         * Set by "Keep Existing for All"; from then on this callback answers every clash without
         * asking. Each paste creates a new callback, so the choice does not carry over.
         */
        private PasteOverwrite d_all;

        @Override
        public PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) {
            if (d_all != null)
                return d_all;
            // The option order fixes the indexes handled by the switch below.
            Object[] options = { Intl.intl("Keep Existing"), Intl.intl("Replace"), Intl.intl("Rename New"), Intl.intl("Keep Existing for All"), Intl.intl("Cancel") };
            int r = JOptionPane.showOptionDialog(frame(),
                    String.format(Intl.intl("The model already has an object named %s."), nameOf(modelObj)),
                    Intl.intl("Paste"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            // Closing the dialog returns JOptionPane.CLOSED_OPTION (-1), which like "Cancel" ends
            // in the default case and cancels the paste.
            switch (r) {
                case 0: return PasteOverwrite.KEEP_EXISTING;
                case 1: return PasteOverwrite.REPLACE_EXISTING;
                case 2: return PasteOverwrite.RENAME_NEW;
                case 3: d_all = PasteOverwrite.KEEP_EXISTING; return d_all;
                default: throw new CancellationException();
            }
        }
    }

    /** A planned paste: {@link #task()} performs it inside an undo session. */
    public static final class PastePlan {
        private final PyroMod d_mod;
        /**
         * Each entry holds location, object, existing model object or null, and the
         * ConflictResolution, in that order; task() reads them by index.
         */
        private final List<Object[]> d_pastes = new ArrayList<>(); // {location, object, existing, resolution}
        /**
         * Maps a pasted object to the object its users should reference instead: a kept model
         * object, or the clone made for an object of another model.
         */
        private final Map<IPyroObject, IPyroObject> d_refSwaps = new IdentityHashMap<>();
        /**
         * The objects actually added, in planning order; doPaste selects them afterwards.
         */
        private final List<IPyroObject> d_pasted = new ArrayList<>();
        /**
         * The snapshot of the objects being pasted, used to find who references a swapped object.
         */
        private final DepSnapshot d_deps;

        private PastePlan(PyroMod mod, DepSnapshot deps) {
            d_mod = mod;
            d_deps = deps;
        }

        public List<IPyroObject> getPastedObjects() {
            return Collections.unmodifiableList(d_pasted);
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public IActionOp task() {
            return undo -> {
                // References are redirected before anything is pasted, so a pasted object that
                // points to a kept model object is added already pointing to it.
                for (Map.Entry<IPyroObject, IPyroObject> swap : d_refSwaps.entrySet())
                    for (IDirectDependent user : d_deps.findAllDependents(IDirectDependent.class, swap.getKey()))
                        if (user != swap.getKey())
                            DependencyTasks.replaceRef(undo, d_deps, user, swap.getKey(), swap.getValue());
                for (Object[] p : d_pastes) {
                    // A paste without an existing object uses the plan's snapshot; a replacement
                    // takes a fresh snapshot of the model object being replaced.
                    TVEntryPoint ep = TVEntryPoints.ep(p[0]);
                    // Replacing an object of the model moves the model's own users of it too.
                    DepSnapshot deps = p[2] == null ? d_deps : d_mod.getDependencies((IPyroObject) p[2]);
                    ep.taskPaste(undo, d_mod, p[0], p[1], p[2], (TVEntryPoint.ConflictResolution) p[3], deps);
                }
            };
        }
    }

    /**
     * Plans pasting the objects into the model: each goes where the callback says; a clash with
     * a same-named model object is resolved by the callback; objects already in the model are
     * reused; objects of another model are copied in. The name is the step's description.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static PastePlan preparePasteObjects(PyroMod m, Collection<? extends IPyroObject> objs, String name, int flags,
            APasteCallback cb) throws CancellationException {
        List<IPyroObject> work = new ArrayList<>();
        Map<IPyroObject, IPyroObject> foreignCopies = new IdentityHashMap<>();
        // Objects of another model are cloned, and the clone is pasted in their place.
        for (IPyroObject o : objs) {
            if (o.getDomain() != null && o.getDomain() != m) {
                IPyroObject copy = (IPyroObject) o.clone();
                // Recording the original against its clone makes objects that referenced the
                // original point to the clone.
                foreignCopies.put(o, copy);
                work.add(copy);
            }
            else
                work.add(o);
        }
        // The snapshot covers the clones, not the foreign originals.
        DepSnapshot deps = new DepSnapshot();
        for (IPyroObject o : work)
            deps.takeSnapshot(o);
        PastePlan plan = new PastePlan(m, deps);
        // The foreign-copy swaps join the plan before the clash swaps added below.
        plan.d_refSwaps.putAll(foreignCopies);

        Map<Reaction, PasteCommand> newReactions = new LinkedHashMap<>();
        // Each object either joins d_pastes, becomes a reference swap, or is skipped when it is
        // already in the model or has no location.
        for (IPyroObject o : work) {
            if (o.getDomain() == m && o.getParent() != null)
                continue; // already in this model: referenced as it is
            // The callback chooses where the object goes; null skips it.
            Object loc = cb.getPasteLocation(m, o);
            if (loc == null)
                continue;
            TVEntryPoint ep = TVEntryPoints.ep(loc);
            // The entry point reports a model object this one would clash with, or null.
            Object existing = ep.getConflict(m, loc, o);
            // Without a clash, or when the user chooses Rename New, the object is pasted under a
            // new name if needed.
            TVEntryPoint.ConflictResolution cr = TVEntryPoint.ConflictResolution.RENAME_NEW;
            // The object itself found as its own conflict is not treated as a clash.
            if (existing != null && existing != o) {
                // An equivalent model object is kept without asking; otherwise the callback
                // decides, and a CancellationException from it abandons the whole plan.
                PasteOverwrite how = ep.isEquivalent(m, loc, existing, o) ? PasteOverwrite.KEEP_EXISTING
                        : cb.getReplaceModelObject((IPyroObject) existing, o);
                // Reactions are recorded with their decision so getActiveReactions can see them
                // afterwards.
                if (o instanceof Reaction r)
                    newReactions.put(r, new PasteCommand(how, (IPyroObject) existing));
                // Keep Existing drops the pasted object, and its users will reference the model
                // object instead.
                if (how == PasteOverwrite.KEEP_EXISTING) {
                    plan.d_refSwaps.put(o, (IPyroObject) existing);
                    continue;
                }
                // Replace overwrites the model object; Rename New keeps the default resolution.
                if (how == PasteOverwrite.REPLACE_EXISTING)
                    cr = TVEntryPoint.ConflictResolution.OVERWRITE_EXISTING;
            }
            else {
                // Set to null when the conflict was the object itself, so the paste is treated as
                // having no existing object.
                existing = null;
                if (o instanceof Reaction r)
                    newReactions.put(r, new PasteCommand(PasteOverwrite.RENAME_NEW, null));
            }
            // Only non-skipped objects reach d_pastes and d_pasted, in the order the objects were
            // given.
            plan.d_pastes.add(new Object[] { loc, o, existing, cr });
            plan.d_pasted.add(o);
        }
        if (!newReactions.isEmpty()) {
            // Asks which reactions should be active given the model's reactions, the pasted ones
            // with their decisions, and the currently active ones.
            List<Reaction> active = cb.getActiveReactions(m.getReactions().flatten(), newReactions, m.getReactions().getActiveReactions());
            // A non-empty list that differs from the current active reactions makes its first
            // entry the model's active reaction.
            if (active != null && !active.isEmpty() && !active.equals(m.getReactions().getActiveReactions()))
                m.getReactions().setActiveReaction(active.get(0));
        }
        return plan;
    }

    /** Copies objects from one model into another (e.g. between the library and the model). */
    public static void doTransfer(PyroMod from, PyroMod to, List<IPyroObject> objs) throws IOException {
        // Copies from the source model with dependencies, exactly as the Copy action does.
        ObjectSelection sel = copyObjects(from, objs, true, PYRO_DATA_FLAVOR);
        Collection<? extends IPyroObject> copies;
        try {
            // Any failure reading the copy is reported as an IOException to the caller.
            copies = ((PyroDataContainer) sel.getTransferData(PYRO_DATA_FLAVOR)).getObjects();
        }
        catch (Exception e) {
            throw new IOException(e);
        }
        PastePlan plan;
        try {
            // A cancelled clash prompt ends the transfer with nothing changed in the target.
            plan = preparePasteObjects(to, copies, Intl.intl("Transfer"), 0, new PromptPasteCallback());
        }
        catch (CancellationException e) {
            return;
        }
        IActionOp op = plan.task();
        // Runs in the target model's task manager and undo stack as one step; the pasted objects
        // are not selected afterwards.
        to.getTaskManager().exec(() -> {
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = to.undoStack().begin(Intl.intl("Transfer Objects"))) {
                op.accept(undo);
            }
        });
    }

    /**
     * Asks for an FDS file name (suggested, or in the folder remembered under lastDirPrefKey) and
     * writes the objects' records to it. Returns the file, or null if cancelled or failed.
     */
    public static File exportToFile(java.awt.Component owner, File suggested, PyroMod m, Collection<? extends IPyroObject> objs, String lastDirPrefKey) {
        // Without a preference key the chooser opens in its default folder, and nothing is
        // remembered.
        String dir = lastDirPrefKey == null ? null : app().getPreference(lastDirPrefKey);
        JFileChooser fc = new JFileChooser(dir);
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(Intl.intl("FDS Files (*.fds)"), "fds"));
        if (suggested != null)
            fc.setSelectedFile(suggested);
        if (fc.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION)
            return null;
        File f = fc.getSelectedFile();
        // A name without a dot gets ".fds": "room" becomes "room.fds", while "room.v2" is kept as
        // typed.
        if (!f.getName().contains("."))
            f = new File(f.getParentFile(), f.getName() + ".fds");
        // An existing file is replaced only after the user confirms; declining returns null.
        if (f.exists() && JOptionPane.showConfirmDialog(owner, String.format(Intl.intl("%s exists. Replace it?"), f.getName()),
                Intl.intl("Export"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return null;
        // The folder is remembered only once the target file is settled.
        if (lastDirPrefKey != null)
            app().setPreference(lastDirPrefKey, f.getParent());
        try {
            // Only the objects and what they use: no additional records and no Smokeview files.
            String text = ((FDS6Renderer) FDS.newRenderer(m, app().getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT))
                    .renderText(objs, true);
            // A closing TAIL record and a line separator are appended after the rendered objects.
            java.nio.file.Files.writeString(f.toPath(), text + "&TAIL /" + System.lineSeparator());
            return f;
        }
        catch (IOException ex) {
            PyroGuiUtil.showError(owner, Intl.intl("Export"), Intl.intl("The file could not be written."), ex);
            return null;
        }
    }

    /**
     * The find dialog belongs to the active frame, which may differ from the main frame.
     */
    private static final guiAction FIND_ACTION = act(Intl.intl("&Find") + "...", null,
            () -> new PyroFindDlg(app().getActiveFrame(), mod()).doModal());
    /**
     * Hide and Show act on the selected geometry objects, each as one undo step.
     */
    private static final SelAction HIDE_ACTION = sel(Intl.intl("&Hide Objects"), null, () -> anySelected(IPyroGeomSrc.class),
            () -> setVisible(false));
    private static final SelAction SHOW_ACTION = sel(Intl.intl("&Show Objects"), null, () -> anySelected(IPyroGeomSrc.class),
            () -> setVisible(true));
    /**
     * Hides every geometry object outside the selected geometry, as one undo step.
     */
    private static final SelAction HIDE_UNSELECTED_ACTION = sel(Intl.intl("Show Only Selected Objects"), null,
            () -> anySelected(IPyroGeomSrc.class),
            () -> exec(Intl.intl("Show Only Selected"), undo -> FilterGeomTask.taskHideUnselected(undo, mod(), selected(IPyroGeomSrc.class))));
    private static final guiAction SHOW_ALL_ACTION = act(Intl.intl("Show &All Objects"), null,
            () -> exec(Intl.intl("Show All Objects"), undo -> ShowAllGeomTask.showAllGeom(undo, mod())));

    /**
     * Clears the selection as an undoable step rather than changing the selection model directly.
     */
    public static final ComponentSensitiveAction CLEAR_SELECTION = sel(Intl.intl("Clear Selection"), null,
            () -> !selected().isEmpty(),
            () -> exec(Intl.intl("Clear Selection"), undo -> SelectTask.select(undo, mod(), Collections.emptyList())));

    private static void setVisible(boolean vis) {
        // The objects are captured before exec, so the task works on the selection at the moment
        // of the click.
        List<IPyroGeomSrc> objs = selected(IPyroGeomSrc.class);
        exec(vis ? Intl.intl("Show Objects") : Intl.intl("Hide Objects"), undo -> ShowSomeGeomTask.taskSetVisibility(undo, mod(), objs, vis));
    }

    public static Action getFindAction() { return FIND_ACTION; }
    public static Action getHideNodeAction() { return HIDE_ACTION; }
    public static Action getShowNodeAction() { return SHOW_ACTION; }
    public static Action getHideUnselectedNodeAction() { return HIDE_UNSELECTED_ACTION; }
    public static Action getShowAllNodesAction() { return SHOW_ALL_ACTION; }
    public static ComponentSensitiveAction getClearSelectionAction() { return CLEAR_SELECTION; }

    /* ================================================================ Model menu: managers */

    public static final guiAction EDIT_LIBRARIES_ACTION = act(Intl.intl("Edit &Libraries") + "...", null,
            () -> new FDSLibraryDlg(frame(), app(), Surface.class).doModal());
    /**
     * Edits the model's appearances directly through the dialog; no undo step is opened here.
     */
    public static final guiAction APPEARANCE_MANAGER_ACTION = act(Intl.intl("Edit &Appearances") + "...", null,
            () -> new MaterialDlg(frame(), Intl.intl("Edit Appearances"), mod().getAppearances(), null, false).doModal());
    private static final guiAction GRID_ACTION = act(Intl.intl("Edit &Meshes") + "...", icon("3dgrid_smooth16.gif"),
            () -> editGrids());
    public static final guiAction ZONES_ACTION = act(Intl.intl("Edit &Zones") + "...", icon("zones16.png"), () -> {
        ZoneDlg dlg = new ZoneDlg(frame(), mod());
        // The zone dialog gets the model's zone manager and no initial object.
        dlg.init(mod().getZoneMgr(), null);
        dlg.doModal();
    });
    private static final guiAction SPECIES_ACTION = act(Intl.intl("Edit &Species") + "...", icon("molecule16.png"),
            () -> editSpecies(null));
    private static final guiAction REACTION_ACTION = act(Intl.intl("Edit &Reactions") + "...", icon("reaction16.gif"),
            () -> editReactions(null));
    private static final guiAction MATERIAL_ACTION = act(Intl.intl("Edit M&aterials") + "...", null, Actions::editMaterials);
    private static final guiAction SURFACE_ACTION = act(Intl.intl("Edit S&urfaces") + "...", icon("surf.png"), Actions::editSurfaces);
    private static final guiAction PARTICLE_ACTION = act(Intl.intl("Edit &Particles") + "...", icon("particles16.gif"),
            () -> doEditParticles(null));
    private static final guiAction HVAC_ACTION = act(Intl.intl("Edit &HVAC") + "...", icon("hvac_fan16.png"), () -> {
        // The HVAC dialog also takes the application's unit system for showing values.
        HvacManagerDlg dlg = new HvacManagerDlg(frame(), mod(), app().getUnitSystem());
        dlg.init(mod().getHvacList(), null);
        dlg.doModal();
    });
    private static final guiAction MODEL_CHECK_ACTION = act(Intl.intl("Edit Model &Checks") + "...", icon("circle-check.png"), () -> {
        ModelCheckManagerDlg dlg = new ModelCheckManagerDlg(frame());
        dlg.init(mod().getModelCheckMgr(), null);
        dlg.doModal();
    });

    public static Action getGridAction() { return GRID_ACTION; }
    public static Action getExSpecListAction() { return SPECIES_ACTION; }
    public static Action getReactionManagerAction() { return REACTION_ACTION; }
    public static Action getMaterialManagerAction() { return MATERIAL_ACTION; }
    public static Action getSurfaceManagerAction() { return SURFACE_ACTION; }
    public static Action getParticleAction() { return PARTICLE_ACTION; }
    public static Action getHvacListAction() { return HVAC_ACTION; }
    public static Action getModelCheckManagerAction() { return MODEL_CHECK_ACTION; }

    private static void editGrids() {
        GridManagerDlg dlg = new GridManagerDlg(frame());
        dlg.init(mod().getGridManager(), null);
        dlg.doModal();
    }

    private static void editReactions(Reaction init) {
        // The reaction dialog also gets the species list, which reactions refer to.
        ReactionManagerDlg dlg = new ReactionManagerDlg(frame(), mod().getReactions(), mod().getExSpecList());
        dlg.init(init);
        dlg.doModal();
    }

    private static void editSpecies(ExSpec init) {
        SpeciesManagerDlg dlg = new SpeciesManagerDlg(frame());
        dlg.init(mod().getExSpecList(), init);
        dlg.doModal();
    }

    private static void editMaterials() {
        MatlManagerDlg dlg = new MatlManagerDlg(frame());
        dlg.init(mod().getMaterialMgr(), null);
        dlg.doModal();
    }

    private static void editSurfaces() {
        SurfaceManagerDlg dlg = new SurfaceManagerDlg(frame());
        dlg.init(mod().getSurfaceMgr(), null);
        dlg.doModal();
    }

    public static void doEditParticles(Particle init) {
        ParticleManagerDlg dlg = new ParticleManagerDlg(frame());
        dlg.init(mod().getPartList(), init);
        dlg.doModal();
    }

    public static void doEditSpecies(ExSpec spec) {
        editSpecies(spec);
    }

    /** A species can be a fuel when it is set and belongs to the open model (or is predefined). */
    public static boolean isValidSpecies(ExSpec spec) {
        // A null species is never valid.
        if (spec == null)
            return false;
        PyroMod m = mod();
        // With no model open, any non-null species counts as valid; otherwise it must be in the
        // model's species list or among the predefined species.
        return m == null || m.getExSpecList().flatten().contains(spec) || eltabex.domain.ExSpecList.PREDEFINED.containsValue(spec);
    }

    public static void editHeatLinkModels(HeatLinkModel init) {
        HeatLinkModelManagerDlg dlg = new HeatLinkModelManagerDlg(frame());
        dlg.init(mod().getHeatLinkModels(), init);
        dlg.doModal();
    }

    public static void editSmokeLinkModels(SmokeLinkModel init) {
        SmokeLinkModelMgrDlg dlg = new SmokeLinkModelMgrDlg(frame());
        dlg.init(mod().getSmokeLinkModels(), init);
        dlg.doModal();
    }

    public static void editSprayModel(SprayModel init) {
        SprayModelManagerDlg dlg = new SprayModelManagerDlg(frame());
        dlg.init(mod().getSprayModels(), init);
        dlg.doModal();
    }

    public static void editSprinklerLinkModels(SprinklerLinkModel init) {
        SprinklerLinkModelManagerDlg dlg = new SprinklerLinkModelManagerDlg(frame());
        dlg.init(mod().getSprinklerLinkModels(), init);
        dlg.doModal();
    }

    /* ================================================================ Model menu: new objects */

    private static AABoxGeom unitBox() {
        // A 1 by 1 by 1 box with a corner at the origin, the starting shape of new block objects.
        return new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1));
    }

    /** The group new objects go into: the selected group, else the model's top group. */
    private static ModelComposite targetGroup() {
        List<ModelComposite> groups = selected(ModelComposite.class);
        // Exactly one selected group receives the object; with none or several, the model's top
        // group does.
        return groups.size() == 1 ? groups.get(0) : mod().getObstructions();
    }

    private static void addModelObject(Supplier<IPyroObject> factory) {
        // The object is created before the dialog and reaches the model only if the user presses
        // OK, through doSaveValues.
        IPyroObject obj = factory.get();
        ModelObjectDialog dlg = new ModelObjectDialog(frame(), mod(), List.of(obj), targetGroup(), ModelObjectDialog.ADD);
        if (dlg.doModal() == guiDialog.OK)
            dlg.doSaveValues(List.of(obj));
    }

    private static String newName(Class<?> type) {
        // Each object type has its own name generator in the model.
        return mod().getNames(type).generateName();
    }

    /**
     * A new obstruction is a unit box covered by the model's default surface.
     */
    private static final guiAction ADD_WALL_ACTION = act(Intl.intl("New &Obstruction") + "...", icon("block16_2.gif"),
            () -> addModelObject(() -> new Obstruction(newName(Obstruction.class), GeomNodeUtil.newNode(unitBox()),
                    new Surface[] { mod().getDefaultSurface() })));
    private static final guiAction ADD_HOLE_ACTION = act(Intl.intl("New &Hole") + "...", icon("hole16.gif"),
            () -> addModelObject(() -> new Hole(newName(Hole.class), GeomNodeUtil.newNode(unitBox()))));
    private static final guiAction ADD_VENT_ACTION = act(Intl.intl("New &Vent") + "...", icon("vent16.gif"),
            () -> addModelObject(() -> new Vent(newName(Vent.class), mod().getDefaultSurface())));
    /**
     * A slab is an obstruction 5 by 5 wide and 0.2 thick, starting at the origin.
     */
    private static final guiAction ADD_SLAB_ACTION = act(Intl.intl("New &Slab") + "...", icon("floor16.png"),
            () -> addModelObject(() -> new Obstruction(newName(Obstruction.class),
                    GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 5, 5, 0.2))), new Surface[] { mod().getDefaultSurface() })));
    private static final guiAction ADD_PART_CLOUD_ACTION = act(Intl.intl("New &Particle Cloud") + "...", icon("partCloud16.gif"),
            () -> addModelObject(() -> {
                // Uses the first particle type in the model, or none when the model has no
                // particles.
                List<Particle> parts = mod().getPartList().flatten(Particle.class);
                return new PartCloud(newName(PartCloud.class), parts.isEmpty() ? null : parts.get(0), unitBox());
            }));
    public static final guiAction ADD_PART_LOC_ACTION = act(Intl.intl("New Particle &Location") + "...", icon("single_part16.gif"),
            Actions::addParticleLocation);
    public static final guiAction ADD_INIT_REGION_ACTION = act(Intl.intl("New &Initial Region") + "...", icon("init16.png"),
            () -> addModelObject(() -> new InitRegion(newName(InitRegion.class), unitBox())));
    public static final guiAction ADD_HVAC_NODE_ACTION = act(Intl.intl("New HVAC &Node") + "...", icon("hvac_node16.png"),
            () -> addModelObject(() -> new HvacNode(newName(HvacNode.class))));
    public static final guiAction ADD_HVAC_DUCT_ACTION = act(Intl.intl("New HVAC &Duct") + "...", icon("hvac_duct16.png"),
            () -> addModelObject(() -> new HvacDuct(newName(HvacDuct.class))));
    public static final guiAction GLOBAL_ADD_GROUP_ACTION = act(Intl.intl("New &Group") + "...", icon("composite16_3.gif"),
            () -> addGroup(mod().getObstructions()));
    public static final ComponentSensitiveAction CONTEXT_ADD_GROUP_ACTION = sel(Intl.intl("New Group") + "...", icon("composite16_3.gif"),
            () -> selected(ModelComposite.class).size() == 1, () -> addGroup(selected(ModelComposite.class).get(0)));

    public static Action getAddWallAction() { return ADD_WALL_ACTION; }
    public static Action getAddHoleAction() { return ADD_HOLE_ACTION; }
    public static Action getAddVentAction() { return ADD_VENT_ACTION; }
    public static Action getAddSlabAction() { return ADD_SLAB_ACTION; }
    public static Action getAddPartCloudAction() { return ADD_PART_CLOUD_ACTION; }

    /** A particle location: one particle of the first particle type at a point (INIT with XYZ, N_PARTICLES=1). */
    private static void addParticleLocation() {
        // A particle cloud whose region is a single point at the origin instead of a box.
        addModelObject(() -> {
            List<Particle> parts = mod().getPartList().flatten(Particle.class);
            PartCloud loc = new PartCloud(newName(PartCloud.class), parts.isEmpty() ? null : parts.get(0),
                    new Point(GeomConstants.PNT3D_ORIGIN));
            // A constant count of one makes the cloud a single particle.
            loc.setInitDrops(new PartCloud.ConstDropletCount(1));
            return loc;
        });
    }

    private static void addGroup(ModelComposite parent) {
        // The name field starts with a generated group name.
        String name = JOptionPane.showInputDialog(frame(), Intl.intl("Group Name:"), newName(ModelComposite.class));
        // Cancel or a blank name adds nothing; otherwise the name is trimmed.
        if (name == null || name.isBlank())
            return;
        ModelComposite g = new ModelComposite(name.trim());
        // The group is added and selected as one undo step.
        exec(Intl.intl("New Group"), undo -> {
            AddTask.add(undo, parent, g);
            SelectTask.select(undo, mod(), g);
        });
    }

    /* ================================================================ Model menu: geometry */

    public static final SimplifyGeometryAction SIMPLIFY_GEOM_ACTION = new SimplifyGeometryAction(false);
    public static final SimplifyGeometryAction SIMPLIFY_GEOM_ACTION_CONTEXT = new SimplifyGeometryAction(true);
    public static final guiAction MODEL_FROM_BIM_ACTION = act(Intl.intl("Import &BIM/IFC Geometry") + "...", null, Actions::modelFromBIM);

    private static void modelFromBIM() {
        JFileChooser fc = new JFileChooser(PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF));
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(Intl.intl("IFC Files (*.ifc)"), "ifc"));
        if (fc.showOpenDialog(frame()) != JFileChooser.APPROVE_OPTION)
            return;
        // readBIMFile reports failure by returning false, and the user sees an error message.
        if (!mod().readBIMFile(fc.getSelectedFile().getAbsolutePath()))
            JOptionPane.showMessageDialog(frame(), Intl.intl("The BIM file could not be read."), Intl.intl("Import BIM"), JOptionPane.ERROR_MESSAGE);
    }

    public static final ComponentSensitiveAction CHANGE_GROUP = sel(Intl.intl("Change &Group") + "...", null,
            () -> anySelected(IModelObj.class), Actions::changeGroup);

    private static void changeGroup() {
        List<IPyroObject> objs = new ArrayList<>(selected());
        // Only model objects are moved; other selected items are ignored.
        objs.removeIf(o -> !(o instanceof IModelObj));
        List<ModelComposite> groups = new ArrayList<>();
        groups.add(mod().getObstructions());
        groups.addAll(Hierarchy.flatten(mod().getObstructions().getMembers(), ModelComposite.class));
        // Groups that are selected or lie inside a selected group are removed from the targets, so
        // a group cannot be moved into itself.
        groups.removeIf(g -> isInside(g, objs));
        String[] names = groups.stream().map(g -> g.getName()).toArray(String[]::new);
        Object pick = JOptionPane.showInputDialog(frame(), Intl.intl("Move to group:"), Intl.intl("Change Group"),
                JOptionPane.PLAIN_MESSAGE, null, names, names.length > 0 ? names[0] : null);
        if (pick == null)
            return;
        // The chosen name is mapped back by index; with duplicate group names, the first group
        // with that name is used.
        ModelComposite target = groups.get(Arrays.asList(names).indexOf(pick));
        // The objects are appended after the target's existing members.
        exec(Intl.intl("Change Group"), undo -> ReorderObjectsTask.reorderObjects(undo, target, target.getMembers().size(), objs));
    }

    private static BooleanSupplier transformable() {
        // Transform actions are enabled when the selection contains something getTransformObjs
        // accepts.
        return () -> !getTransformObjs(app(), mod(), new ArrayList<>(selected())).isEmpty();
    }

    public static final ComponentSensitiveAction TRANSLATE_ACTION = sel(Intl.intl("&Copy/Move") + "...", null, transformable(),
            Actions::translateSelection);
    public static final ComponentSensitiveAction MIRROR_ACTION = sel(Intl.intl("M&irror") + "...", null, transformable(),
            Actions::mirrorSelection);
    public static final ComponentSensitiveAction SCALE_ACTION = sel(Intl.intl("&Scale") + "...", null, transformable(),
            () -> new ScaleDialog(mod(), getTransformObjs(app(), mod(), new ArrayList<>(selected()))).doModal());
    public static final ComponentSensitiveAction ROTATE_ACTION = sel(Intl.intl("&Rotate") + "...", null, transformable(),
            () -> new RotateDialog(mod(), getTransformObjs(app(), mod(), new ArrayList<>(selected()))).doModal());
    /**
     * Rasterizing runs as its own task with the model's rasterize options.
     */
    public static final ComponentSensitiveAction RASTERIZE_OBJECTS_ACTION = sel(Intl.intl("Convert to &Blocks"), null,
            () -> anySelected(FDSObject.class),
            () -> mod().getTaskManager().exec(new RasterizeTask(mod(), selected(FDSObject.class), mod().getRastOptions())));

    public static ComponentSensitiveAction getTranslateAction() { return TRANSLATE_ACTION; }
    public static ComponentSensitiveAction getMirrorAction() { return MIRROR_ACTION; }
    public static ComponentSensitiveAction getScaleAction() { return SCALE_ACTION; }
    public static ComponentSensitiveAction getRotateAction() { return ROTATE_ACTION; }
    public static ComponentSensitiveAction getRasterizeAction() { return RASTERIZE_OBJECTS_ACTION; }

    private static void translateSelection() {
        new TranslateDialog(mod(), getTransformObjs(app(), mod(), new ArrayList<>(selected()))).doModal();
    }

    private static void mirrorSelection() {
        new MirrorDialog(mod(), getTransformObjs(app(), mod(), new ArrayList<>(selected()))).doModal();
    }

    /**
     * The objects a transform applies to: geometry objects and groups of the selection, without
     * those already inside another selected group.
     */
    public static Collection<IPyroObject> getTransformObjs(EltaBex a, PyroMod m, ArrayList<IPyroObject> sel) {
        List<IPyroObject> out = new ArrayList<>();
        // Only geometry sources and groups are transformed; other selected objects are ignored.
        for (IPyroObject o : sel)
            if (o instanceof IPyroGeomSrc || o instanceof ModelComposite)
                out.add(o);
        // A member of a selected group is dropped so it is not transformed twice: once directly
        // and once with its group.
        out.removeIf(o -> {
            for (IPyroObject p = o.getParent(); p != null; p = p.getParent())
                if (containsIdentity(out, p))
                    return true;
            return false;
        });
        return out;
    }

    public static final ComponentSensitiveAction EDIT_SELECTED_NODE_ACTION = sel(Intl.intl("&Properties") + "...", null,
            () -> !selected().isEmpty(), Actions::doEditSelectedNode);

    public static ComponentSensitiveAction getEditNodeAction() { return EDIT_SELECTED_NODE_ACTION; }

    /** Opens the editor that fits the selection (double-click and "Properties"). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void doEditSelectedNode() {
        List<IPyroObject> objs = selected();
        if (objs.isEmpty())
            return;
        // The order of the tests below matters: devices, section boxes and model objects accept
        // mixed classes, while the managers further down need every selected object to be of the
        // first one's class.
        IPyroObject first = objs.get(0);
        boolean allSameClass = objs.stream().allMatch(o -> o.getClass() == first.getClass());
        if (objs.stream().allMatch(o -> o instanceof IDevice)) {
            // Devices of any kinds go to one device editor together.
            DeviceActions.doEditDevice((Collection) objs, -1);
        }
        else if (objs.stream().allMatch(o -> o instanceof eltabex.domain.view.SectionBox)) {
            SectionBoxDlg dlg = new SectionBoxDlg(app().getActiveFrame(), (Collection) objs);
            // Only an accepted dialog saves, recording the objects' state for undo before the new
            // values are written.
            if (dlg.doModal() == 1)
                exec(Intl.intl("Edit Section Box"), undo -> {
                    undo.insertUndoEntry_restore((Collection) objs);
                    dlg.taskSave(undo, (Collection) objs);
                });
        }
        else if (objs.stream().allMatch(o -> o instanceof IModelObj)) {
            // The dialog is told the first object's group, or the top group when its parent is not
            // a group.
            ModelComposite parent = first.getParent() instanceof ModelComposite mc ? mc : mod().getObstructions();
            ModelObjectDialog dlg = new ModelObjectDialog(frame(), mod(), objs, parent, ModelObjectDialog.EDIT);
            if (dlg.doModal() == guiDialog.OK)
                dlg.doSaveValues(objs);
        }
        else if (allSameClass && first instanceof Grid g) {
            // The mesh manager opens with the selected mesh as its initial object.
            GridManagerDlg dlg = new GridManagerDlg(frame());
            dlg.init(mod().getGridManager(), g);
            dlg.doModal();
        }
        else if (allSameClass && first instanceof Reaction r) {
            editReactions(r);
        }
        else if (allSameClass && first instanceof Particle p) {
            doEditParticles(p);
        }
        else if (allSameClass && first instanceof ExSpec s) {
            editSpecies(s);
        }
        else if (allSameClass && first instanceof HeatLinkModel h) {
            editHeatLinkModels(h);
        }
        else if (allSameClass && first instanceof SmokeLinkModel s) {
            editSmokeLinkModels(s);
        }
        else if (allSameClass && first instanceof SprayModel s) {
            editSprayModel(s);
        }
        else if (allSameClass && first instanceof SprinklerLinkModel s) {
            editSprinklerLinkModels(s);
        }
        else if (allSameClass && first instanceof Floor f) {
            // A floor opens the background image editor for that floor.
            new EditModelImageAction(mod(), app().getModelView().getRenderComp()).editFloor(f);
        }
    }

    /* ================================================================ context actions */

    public static final EditTagsAction EDIT_TAGS_ACTION = new EditTagsAction();
    public static final AddTagsAction ADD_TAGS_ACTION = new AddTagsAction();
    public static final RemoveTagsAction REMOVE_TAGS_ACTION = new RemoveTagsAction();
    public static final ShowTaggedObjectsAction SHOW_TAGGED_OBJECTS_ACTION = new ShowTaggedObjectsAction();

    public static ComponentSensitiveAction getEditTagsAction() { return EDIT_TAGS_ACTION; }
    public static ComponentSensitiveAction getAddTagsAction() { return ADD_TAGS_ACTION; }
    public static ComponentSensitiveAction getRemoveTagsAction() { return REMOVE_TAGS_ACTION; }
    public static ComponentSensitiveAction getShowTagsAction() { return SHOW_TAGGED_OBJECTS_ACTION; }

    public static final ComponentSensitiveAction SELECT_REFERENCING_OBJECTS_ACTION = sel(Intl.intl("Select Referencing Objects"), null,
            () -> !selected().isEmpty(),
            () -> mod().getTaskManager().exec(new SelectReferencingObjTask(mod(), Intl.intl("Select Referencing Objects"), selected())));
    public static final ComponentSensitiveAction SHOW_REFERENCING_OBJECTS_ACTION = sel(Intl.intl("Show Referencing Objects") + "...", null,
            () -> !selected().isEmpty(), Actions::showReferencingObjects);

    public static ComponentSensitiveAction getSelectReferencingObjsAction() { return SELECT_REFERENCING_OBJECTS_ACTION; }
    public static ComponentSensitiveAction getShowReferencingObjsAction() { return SHOW_REFERENCING_OBJECTS_ACTION; }

    /** Lists the objects that reference the selection; picking them in the list selects them. */
    private static void showReferencingObjects() {
        // Users are found from a snapshot of the selection's dependencies; references coming from
        // within the selection are not listed.
        List<IPyroObject> objs = selected();
        DepSnapshot deps = mod().getDependencies(objs);
        List<IPyroObject> users = new ArrayList<>();
        for (IPyroObject o : objs)
            for (IDirectDependent d : usersOf(deps, o, objs))
                if (d instanceof IPyroObject p && !containsIdentity(users, p))
                    users.add(p);
        // The list lets the user pick referencing objects and select them.
        ShowObjectsDialog<IPyroObject> dlg = new ShowObjectsDialog<>(app().getActiveFrame(),
                Intl.intl("Referencing Objects"),
                new PyroObjsList(mod(), Intl.intl("Select Referencing Objects"), true, users));
        dlg.doModal();
    }

    /**
     * Disable is offered when any selected object is enabled, and Enable when any is disabled, so
     * a mixed selection offers both.
     */
    public static final ComponentSensitiveAction DISABLE_NODE_ACTION = sel(Intl.intl("&Disable"), null,
            () -> selected().stream().anyMatch(IPyroObject::isEnabled), () -> setEnabledSel(false));
    public static final ComponentSensitiveAction ENABLE_NODE_ACTION = sel(Intl.intl("&Enable"), null,
            () -> selected().stream().anyMatch(o -> !o.isEnabled()), () -> setEnabledSel(true));

    private static void setEnabledSel(boolean en) {
        // The selection is captured before exec, like the visibility actions.
        List<IPyroObject> objs = selected();
        exec(en ? Intl.intl("Enable Objects") : Intl.intl("Disable Objects"), undo -> SetEnabledSomeObjsTask.setEnabledSomeObjs(undo, mod(), objs, en));
    }

    public static ComponentSensitiveAction getDisableNodeAction() { return DISABLE_NODE_ACTION; }
    public static ComponentSensitiveAction getEnableNodeAction() { return ENABLE_NODE_ACTION; }

    /**
     * Sorting needs exactly one selected object with at least two members.
     */
    public static final ComponentSensitiveAction SORT_ACTION = sel(Intl.intl("Sort by Name"), null,
            () -> selected().size() == 1 && selected().get(0).getMembers().size() > 1,
            () -> {
                // The target is taken when the action runs, then sorted as one undo step.
                IPyroObject target = selected().get(0);
                exec(Intl.intl("Sort by Name"), undo -> SortByNameTask.sortByName(undo, target));
            });

    public static ComponentSensitiveAction getSortAction() { return SORT_ACTION; }

    /**
     * Makes a floor from the selected geometry; the next action sets the background of exactly one
     * selected floor.
     */
    public static final ComponentSensitiveAction ADD_FLOOR_FROM_GEOM_ACTION = sel(Intl.intl("New Floor from Geometry"), icon("floor16.png"),
            () -> anySelected(IPyroGeomSrc.class), Actions::addFloorFromGeom);
    public static final ComponentSensitiveAction SET_BACKGROUND_ACTION = sel(Intl.intl("Set Background Image") + "...", null,
            () -> selected(Floor.class).size() == 1,
            () -> new EditModelImageAction(mod(), app().getModelView().getRenderComp()).editFloor(selected(Floor.class).get(0)));

    public static ComponentSensitiveAction getAddFloorFromGeomAction() { return ADD_FLOOR_FROM_GEOM_ACTION; }

    /** A floor at the elevation of the bottom of the selected geometry. */
    private static void addFloorFromGeom() {
        // The union of the bounds of the selected geometry; objects without bounds are skipped.
        AABox bounds = new AABox();
        boolean any = false;
        for (IPyroGeomSrc g : selected(IPyroGeomSrc.class)) {
            AABox b = g.getBounds();
            if (b != null) {
                bounds.add(b);
                any = true;
            }
        }
        // No object with bounds means no floor.
        if (!any)
            return;
        // The floor's elevation is the lowest z of the union, in meters: boxes starting at z = 2
        // and z = 0.5 give a floor at 0.5 m.
        Floor f = new Floor(newName(Floor.class), new UnitDouble(bounds.getMinZ(), SI.METER));
        // The floor is added and selected as one undo step.
        exec(Intl.intl("New Floor"), undo -> {
            AddTask.add(undo, mod().getFloorManager(), f);
            SelectTask.select(undo, mod(), f);
        });
    }

    public static final ComponentSensitiveAction OPEN_GRIDS_ACTION = sel(Intl.intl("Open Mesh Boundaries"), null,
            () -> anySelected(Grid.class), Actions::openGrids);

    public static ComponentSensitiveAction getOpenGridsAction() { return OPEN_GRIDS_ACTION; }

    /** Puts OPEN vents on the outside boundary faces of the selected meshes. */
    private static void openGrids() {
        PyroMod m = mod();
        List<Grid> grids = selected(Grid.class);
        // Faces come from merging every mesh in the model, not only the selected ones, and faces
        // shared by meshes are handled inside GridUtil.
        var faces = GridMergeUtil.mergeGrids(m.getGridManager().flatten(Grid.class), Collections.emptyList()).faces;
        // The vents use the model's predefined OPEN surface.
        Surface open = m.getSurfaceMgr().get(PredefSurf.OPEN);
        List<Pair<Grid, List<Vent>>> vents = new ArrayList<>();
        // Vents are built for each face direction of the selected meshes, and all are added as one
        // undo step.
        for (GridUtil.GridFace gf : GridUtil.GridFace.values())
            vents.addAll(GridUtil.constructVents(grids, faces, open, gf));
        exec(Intl.intl("Open Mesh Boundaries"), undo -> AddGridBoundaryVentsTask.addGridBoundaryVents(undo, m, vents));
    }

    public static final ComponentSensitiveAction SPLIT_MESH_ACTION = new ActionsMesh.SplitMeshAction();
    public static final ComponentSensitiveAction PARTITION_MESH_ACTION = new ActionsMesh.PartitionMeshAction();
    public static final ComponentSensitiveAction REFINE_MESH_ACTION = new ActionsMesh.RefineMeshAction();
    public static final ComponentSensitiveAction APPLY_MESH_REFINEMENTS_ACTION = new ActionsMesh.ApplyMeshRefinementsAction();

    public static ComponentSensitiveAction getSubdivideMeshAction() { return SPLIT_MESH_ACTION; }
    public static ComponentSensitiveAction getPartitionMeshAction() { return PARTITION_MESH_ACTION; }
    public static ComponentSensitiveAction getRefineMeshAction() { return REFINE_MESH_ACTION; }

    public static final ComponentSensitiveAction SELECT_BY_BIM_TYPE_ACTION = sel(Intl.intl("Select Objects with the Same BIM Type"), null,
            () -> !selected().isEmpty(), () -> mod().getTaskManager().exec(new SelectByBIMTypeTask(mod(), selected())));
    public static final ComponentSensitiveAction SELECT_BY_COLOR_ACTION = sel(Intl.intl("Select Objects with the Same Color"), null,
            () -> anySelected(AFDSObject.class), () -> mod().getTaskManager().exec(new SelectByColorTask(mod(), selected(AFDSObject.class))));

    public static ComponentSensitiveAction getSelectByBimAction() { return SELECT_BY_BIM_TYPE_ACTION; }
    public static ComponentSensitiveAction getSelectByColorAction() { return SELECT_BY_COLOR_ACTION; }

    public static final ComponentSensitiveAction SELECT_HVAC_NETWORK = sel(Intl.intl("Select HVAC Network"), null,
            () -> anySelected(HvacDuct.class) || anySelected(HvacNode.class), Actions::selectHvacNetwork);

    /** Selects every duct and node connected to the selected ones. */
    private static void selectHvacNetwork() {
        // A depth-first walk that uses open as a stack and network as the visited set.
        List<IPyroObject> network = new ArrayList<>();
        List<IPyroObject> open = new ArrayList<>(selected(HvacDuct.class));
        open.addAll(selected(HvacNode.class));
        List<HvacDuct> allDucts = mod().getObstructions().flatten(HvacDuct.class);
        // Each duct adds its non-null nodes, and each node adds every duct attached to it, until
        // nothing new is found.
        while (!open.isEmpty()) {
            IPyroObject o = open.remove(open.size() - 1);
            // An object already reached is skipped, so loops in the network end the walk.
            if (containsIdentity(network, o))
                continue;
            network.add(o);
            if (o instanceof HvacDuct d) {
                for (HvacNode n : d.getNodes())
                    if (n != null)
                        open.add(n);
            }
            else if (o instanceof HvacNode n) {
                // Each node scans every duct in the model's obstructions.
                for (HvacDuct d : allDucts)
                    if (d.isNodeAttached(n))
                        open.add(d);
            }
        }
        // The whole network becomes the selection as one undo step.
        exec(Intl.intl("Select HVAC Network"), undo -> SelectTask.select(undo, mod(), network));
    }

    public static final ComponentSensitiveAction ADD_HVAC_VENT_NODES = sel(Intl.intl("Add HVAC Nodes to Vents"), null,
            () -> anySelected(Vent.class), Actions::addHvacVentNodes);

    /** Adds an HVAC node attached to each selected vent (in the vent's group). */
    private static void addHvacVentNodes() {
        List<Vent> vents = selected(Vent.class);
        exec(Intl.intl("Add HVAC Nodes"), undo -> {
            List<HvacNode> nodes = new ArrayList<>();
            for (Vent v : vents) {
                // Each selected vent gets its own node, named by the HVAC node name generator.
                HvacNode n = new HvacNode(newName(HvacNode.class));
                n.setVent(v);
                // The node goes into the vent's parent, or into the top group when the vent has
                // none.
                IPyroObject parent = v.getParent() != null ? v.getParent() : mod().getObstructions();
                AddTask.add(undo, parent, n);
                nodes.add(n);
            }
            // The new nodes become the selection in the same undo step.
            SelectTask.select(undo, mod(), nodes);
        });
    }

    /**
     * Merging needs at least two model objects and turns them into an obstruction.
     */
    public static final ComponentSensitiveAction GROUP_GEOM_ACTION = sel(Intl.intl("Merge"), icon("geomgroup16.png"),
            () -> selected(IModelObj.class).size() > 1,
            () -> mod().getTaskManager().exec(new GroupGeomTask(mod(), selected(IModelObj.class), GroupGeomTask.ConvertType.OBSTRUCTION)));
    /**
     * Exploding runs as its own task on the selected model objects.
     */
    public static final ComponentSensitiveAction EXPLODE_ACTION = sel(Intl.intl("Explode"), null,
            () -> anySelected(IModelObj.class),
            () -> mod().getTaskManager().exec(new ExplodeTask(mod(), selected(IModelObj.class))));
    public static final ComponentSensitiveAction ENABLE_FORCE_TO_WRITE_ACTION = sel(Intl.intl("Always Write to FDS"), null,
            () -> anySelected(NamedPyroObject.class), () -> {
                List<NamedPyroObject> objs = selected(NamedPyroObject.class);
                // Toggles for the whole selection: when every selected object is already forced to
                // write, the flag is turned off, otherwise it is turned on for all.
                boolean enable = !objs.stream().allMatch(NamedPyroObject::isForceWrite);
                exec(Intl.intl("Always Write to FDS"), undo -> SetForceWriteTask.setForceWrite(undo, enable, objs.toArray(new NamedPyroObject[0])));
            });

    /* ================================================================ views */

    public static final ViewActions.AddViewAction GLOBAL_ADD_VIEW = new ViewActions.AddViewAction(false);
    public static final ViewActions.AddViewAction CONTEXT_ADD_VIEW = new ViewActions.AddViewAction(true);
    public static final ViewActions.AddSectionBox GLOBAL_ADD_SECTION_BOX = new ViewActions.AddSectionBox(false);
    public static final ViewActions.AddSectionBox CONTEXT_ADD_SECTION_BOX = new ViewActions.AddSectionBox(true);
    public static final ViewActions.ResetSectionBox GLOBAL_RESET_SECTION_BOX = new ViewActions.ResetSectionBox(false);
    public static final ViewActions.ResetSectionBox CONTEXT_RESET_SECTION_BOX = new ViewActions.ResetSectionBox(true);
    public static final ViewActions.SaveViewpoint GLOBAL_SAVE_VIEW_CAMERA = new ViewActions.SaveViewpoint(false);
    public static final ViewActions.SaveViewpoint CONTEXT_SAVE_VIEW_CAMERA = new ViewActions.SaveViewpoint(true);
    public static final ViewActions.ShowViewpoint GLOBAL_SHOW_VIEW_CAMERA = new ViewActions.ShowViewpoint(false);
    public static final ViewActions.ShowViewpoint CONTEXT_SHOW_VIEW_CAMERA = new ViewActions.ShowViewpoint(true);
    public static final ViewActions.CreationSection CREATE_SECTION = new ViewActions.CreationSection();
    public static final ViewActions.DuplicateView DUPLICATE_VIEW = new ViewActions.DuplicateView();
    static final ViewActions.SetActiveViewAction SET_ACTIVE_VIEW_ACTION = new ViewActions.SetActiveViewAction();

    public static Action getNewViewAction() { return GLOBAL_ADD_VIEW; }
    public static Action getNewSectionBoxAction() { return GLOBAL_ADD_SECTION_BOX; }
    public static Action getResetSectionBoxAction() { return GLOBAL_RESET_SECTION_BOX; }
    public static Action getSaveViewpointAction() { return GLOBAL_SAVE_VIEW_CAMERA; }
    public static Action getResetViewpointAction() { return GLOBAL_SHOW_VIEW_CAMERA; }

    /* ================================================================ Devices menu */

    public static final guiAction CONTROLS_ACTION = act(Intl.intl("Activation &Controls") + "...", null, () -> {
        ControlDlg dlg = new ControlDlg(frame(), mod());
        dlg.init(mod().getControls(), null);
        dlg.doModal();
    });

    /**
     * A device action for the type, with an icon only when a name is given.
     */
    private static <T extends IDevice> guiAction device(String title, Class<T> type, String iconName) {
        return new DeviceActions.NewDeviceAction<>(title, type, iconName == null ? null : icon(iconName));
    }

    public static final guiAction NEW_SIMCTRL_ACTION = device(Intl.intl("New Simulation Control") + "...", ASimCtrlDevice.class, null);
    /**
     * Time, thermocouple and FED devices are gas point measurers created through a
     * GasPointDevcEditor preset with a name, an ID prefix and a quantity.
     */
    public static final guiAction NEW_TIME_DEVC_ACTION = new DeviceActions.NewDeviceAction<>(Intl.intl("New Time Device") + "...",
            GasPointMeasurer.class, null,
            m -> new GasPointDevcEditor(m, Intl.intl("Time Device"), "TIME", Quantity.TIME.create(), IDevcEditor.Mode.CREATE));
    public static final guiAction NEW_ASPIRATOR_SAMPLER_ACTION = device(Intl.intl("New Aspiration Sampler") + "...", AspiratorSampler.class, null);
    public static final guiAction NEW_ASPIRATOR_ACTION = device(Intl.intl("New Aspiration Detector") + "...", Aspirator.class, null);
    public static final guiAction NEW_GAS_POINT_DEVICES_ACTION = device(Intl.intl("New Gas-phase Device") + "...", GasPointMeasurer.class, null);
    public static final guiAction NEW_SOLID_POINT_DEVICES_ACTION = device(Intl.intl("New Solid-phase Device") + "...", SolidPointMeasurer.class, null);
    public static final guiAction NEW_STATISTICS_DEVICE_ACTION = device(Intl.intl("New Statistics Device") + "...", StatisticsDevc.class, "stat16.png");
    public static final guiAction NEW_THERMOCOUPLE_ACTION = new DeviceActions.NewDeviceAction<>(Intl.intl("New Thermocouple") + "...",
            GasPointMeasurer.class, null,
            m -> new GasPointDevcEditor(m, Intl.intl("Thermocouple"), "TC", Quantity.THERMOCOUPLE.create(), IDevcEditor.Mode.CREATE));
    public static final guiAction NEW_FED_DEVICE_ACTION = new DeviceActions.NewDeviceAction<>(Intl.intl("New FED Device") + "...",
            GasPointMeasurer.class, null,
            m -> new GasPointDevcEditor(m, Intl.intl("FED Device"), "FED", Quantity.FED.create(), IDevcEditor.Mode.CREATE));
    public static final guiAction NEW_FLOW_MEASURER_ACTION = device(Intl.intl("New Flow Measuring Device") + "...", FlowMeasurer.class, null);
    /**
     * A heat release rate device is a statistics device preset with the HRR quantity.
     */
    public static final guiAction NEW_HEAT_RELEASE_RATE_MEASURER_ACTION = new DeviceActions.NewDeviceAction<>(Intl.intl("New Heat Release Rate Device") + "...",
            StatisticsDevc.class, null,
            m -> new StatisticsDevcEditor(m, Quantity.HRR.create(), IDevcEditor.Mode.CREATE));
    public static final guiAction NEW_LAYER_INFORMATION_MEASURER_ACTION = device(Intl.intl("New Layer Zoning Device") + "...", LayerMeasurer.class, null);
    public static final guiAction NEW_PATH_OBSCURATION_MEASURER_ACTION = device(Intl.intl("New Beam Detector") + "...",
            eltabex.domain.devices.measurers.BeamDetector.class, null);
    public static final guiAction NEW_HEAT_DETECTOR_DEVICE_ACTION = device(Intl.intl("New Heat Detector") + "...", HeatDetector.class, null);
    public static final guiAction NEW_SMOKE_DETECTOR_ACTION = device(Intl.intl("New Smoke Detector") + "...", SmokeDetector.class, null);
    public static final guiAction NEW_HVAC_DUCT_DEVICE_ACTION = new DeviceActions.NewHvacDeviceAction(Intl.intl("New HVAC Duct Device") + "...",
            icon("hvac_duct16.png"), HvacDevcEditor.DUCT);
    public static final guiAction NEW_HVAC_NODE_DEVICE_ACTION = new DeviceActions.NewHvacDeviceAction(Intl.intl("New HVAC Node Device") + "...",
            icon("hvac_node16.png"), HvacDevcEditor.NODE);
    public static final guiAction NEW_SPRINKLER_DEVICE_ACTION = device(Intl.intl("New Sprinkler") + "...", Sprinkler.class, "sprk3.gif");
    public static final guiAction NEW_NOZZLE_ACTION = device(Intl.intl("New Nozzle") + "...", Nozzle.class, null);
    public static final guiAction NEW_SPRINKLER_LINK_ACTION = device(Intl.intl("New Sprinkler Link") + "...", SprinklerLink.class, null);
    public static final guiAction NEW_DRY_PIPE_ACTION = device(Intl.intl("New Dry Pipe") + "...", DryPipe.class, null);

    private static final guiAction HEAT_LINK_MODELS_ACTION = act(Intl.intl("Edit Heat Detector Models") + "...", null, () -> editHeatLinkModels(null));
    private static final guiAction SMOKE_MODELS_ACTION = act(Intl.intl("Edit Smoke Detector Models") + "...", null, () -> editSmokeLinkModels(null));
    private static final guiAction SPRAY_MODELS_ACTION = act(Intl.intl("Edit Spray Models") + "...", null, () -> editSprayModel(null));
    private static final guiAction SPRINKLER_LINK_MODELS_ACTION = act(Intl.intl("Edit Sprinkler Link Models") + "...", null,
            () -> editSprinklerLinkModels(null));

    public static Action getHeatLinkModelManagerAction() { return HEAT_LINK_MODELS_ACTION; }
    public static Action getSmokeDetectorModelsAction() { return SMOKE_MODELS_ACTION; }
    public static Action getSprayModelManagerAction() { return SPRAY_MODELS_ACTION; }
    public static Action getSprinklerLinkModelManagerAction() { return SPRINKLER_LINK_MODELS_ACTION; }

    /* ================================================================ Output menu */

    private static final guiAction PROF_ACTION = act(Intl.intl("Solid &Profiles") + "...", null, () -> {
        ProfListDlg dlg = new ProfListDlg(frame(), app().getUnitSystem().getLengthUnit());
        dlg.init(mod().getProfList());
        // Only an accepted dialog saves the solid profiles, as one undo step.
        if (dlg.doModal() == 1)
            exec(Intl.intl("Edit Solid Profiles"), undo -> dlg.taskSaveTo(undo, mod(), mod().getProfList()));
    });
    private static final guiAction SLICE_ACTION = act(Intl.intl("&Slices") + "...", icon("slices16.png"), () -> new SlcfDialog(frame()).doModal());
    private static final guiAction SLICE3D_ACTION = act(Intl.intl("3D S&lices") + "...", icon("slices3d.png"), () -> new Slcf3dDialog(frame()).doModal());
    private static final guiAction BOUNDARY_ACTION = act(Intl.intl("&Boundary Quantities") + "...", null,
            () -> {
                BoundariesDlg dlg = new BoundariesDlg(frame(), mod());
                // The output dialogs save through their own task methods inside one undo step, and
                // only when accepted.
                if (dlg.doModal() == 1)
                    exec(Intl.intl("Save Boundary Quantities"), dlg::taskSaveValues);
            });
    private static final guiAction ISOSURFACE_ACTION = act(Intl.intl("&Isosurfaces") + "...", null, () -> new IsofDialog(frame()).doModal());
    private static final guiAction PLOT3D_ACTION = act(Intl.intl("Plot3D &Data") + "...", null,
            () -> {
                Plot3dDlg dlg = new Plot3dDlg(frame(), Intl.intl("Plot3D Data"), mod().getPlot3d(), 5, PyroPrefs.LastPl3dDlgSizeX, PyroPrefs.LastPl3dDlgSizeY);
                if (dlg.doModal() == 1)
                    exec(Intl.intl("Save Plot3D Quantities"), dlg::taskSaveValues);
            });
    private static final guiAction HVAC_OUTPUT_ACTION = act(Intl.intl("&HVAC Output") + "...", null,
            () -> {
                HvacOutputDlg dlg = new HvacOutputDlg(mod(), frame(), Intl.intl("HVAC Output"), mod().getHvacNodeOutput(), mod().getHvacDuctOutput(),
                        20, 20, PyroPrefs.LastBndfDlgSizeX, PyroPrefs.LastBndfDlgSizeY);
                if (dlg.doModal() == 1)
                    exec(Intl.intl("Save HVAC Output Quantities"), dlg::taskSaveValues);
            });

    public static Action getProfListAction() { return PROF_ACTION; }
    public static Action getSliceAction() { return SLICE_ACTION; }
    public static Action getSlice3DAction() { return SLICE3D_ACTION; }
    public static Action getBoundaryConditionAction() { return BOUNDARY_ACTION; }
    public static Action getIsosurfaceAction() { return ISOSURFACE_ACTION; }
    public static Action getPlot3DAction() { return PLOT3D_ACTION; }
    public static Action getHVACOutputAction() { return HVAC_OUTPUT_ACTION; }

    /* ================================================================ Analysis menu */

    private static final guiAction SIM_PROPS_ACTION = act(Intl.intl("&Simulation Parameters") + "...", null, Actions::editSimulationProperties);
    private static final guiAction OPENMP_ACTION = act(Intl.intl("&OpenMP Parameters") + "...", null, () -> {
        OpenMpDlg dlg = new OpenMpDlg(frame());
        dlg.initFrom(mod().getSimParams().getOpenMp());
        if (dlg.doModal() == 1)
            exec(Intl.intl("Edit OpenMP Parameters"), undo -> {
                // The OpenMP settings are saved into a clone of the simulation parameters, and the
                // clone then replaces the model's parameters as one undoable replacement.
                SimParams sp = (SimParams) mod().getSimParams().clone();
                dlg.taskSave(undo, sp.getOpenMp());
                Tasks.taskReplaceRef(undo, SimParams.class, mod().getSimParams(), sp, mod()::setSimParams);
            });
    });
    public static final guiAction VIEW_FDS_CLOUD_JOBS_ACTION = act(Intl.intl("View Cloud Simulations") + "...", null,
            Actions::viewCloudJobs);
    public static final guiAction RUN_MODEL_CHECKS_ACTION = act(Intl.intl("Run Model &Checks") + "...", icon("clipboard-check.png"),
            () -> {
                // The check dialog processes the model before it opens, and it opens modeless so
                // the user can keep working.
                RunModelCheckDlg dlg = new RunModelCheckDlg(frame(), mod());
                dlg.process();
                dlg.doModeless();
            });

    /** Lists the account's cloud simulations. */
    private static void viewCloudJobs() {
        File[] f = fdsFiles();
        // The cloud jobs dialog gets the folder of the model's FDS file, or null when the model
        // has never been saved.
        CloudJobsDlg.showJobs(frame(), f == null ? null : f[0].getParentFile());
    }

    public static Action getEditSimulationPropertiesAction() { return SIM_PROPS_ACTION; }
    public static Action getEditOpenMpAction() { return OPENMP_ACTION; }

    private static void editSimulationProperties() {
        SimulationPropertiesDlg dlg = new SimulationPropertiesDlg(frame(), mod());
        if (dlg.doModal() == 1)
            exec(Intl.intl("Edit Simulation Parameters"), undo -> SimulationTask.taskSetSimParams(undo, mod(), dlg));
    }

    /* ================================================================ Results menu and toolbar */

    /** The model's FDS input file and the output files beside it (see FdsIoUtil.FDSFILE_*). */
    private static File[] fdsFiles() {
        // Null until the model has a file name, and every result action treats that as having no
        // results.
        String fn = app().getFilename();
        if (fn == null)
            return null;
        File fds = FdsIoUtil.getDefaultFDSInputFile(mod(), new File(fn), null);
        return FdsIoUtil.getFDSFiles(fds);
    }

    private static File outputFile(int which) {
        File[] files = fdsFiles();
        // The index picks one of the files; a missing file tells the user to save and run first.
        if (files == null || !files[which].exists()) {
            JOptionPane.showMessageDialog(frame(), Intl.intl("No results were found for this model. Save the model and run FDS first."),
                    Intl.intl("Results"), JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        return files[which];
    }

    private static void openFile(File f) {
        try {
            // Opens the file or folder with the desktop's default program, and reports any
            // failure.
            Desktop.getDesktop().open(f);
        }
        catch (Exception ex) {
            PyroGuiUtil.showError(frame(), Intl.intl("Error"), String.format(Intl.intl("Unable to open %s"), f), ex);
        }
    }

    /** Starts an external viewer on a file; tells the user when the program is not set up. */
    private static void launch(String exe, File arg, String what) {
        // An unset or missing executable gets a message naming the program and its preference, and
        // nothing is started.
        if (exe == null || exe.isBlank() || !new File(exe).exists()) {
            JOptionPane.showMessageDialog(frame(), String.format(Intl.intl("%s was not found. Set its location in the preferences."), what),
                    what, JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // The viewer starts in the file's folder with the file's absolute path as its only
            // argument; only a failure to start is reported.
            new ProcessBuilder(exe, arg.getAbsolutePath()).directory(arg.getParentFile()).start();
        }
        catch (IOException ex) {
            PyroGuiUtil.showError(frame(), what, String.format(Intl.intl("Unable to start %s"), exe), ex);
        }
    }

    private static void viewCsv(int which) {
        File f = outputFile(which);
        if (f != null)
            CsvPlotDlg.show(frame(), f, Intl.intl("Time History Results"), null);
    }

    private static final guiAction RESULTS_PREVIEW_ACTION = act(Intl.intl("Results &Preview") + "...", null,
            () -> {
                // The output file opens with the desktop's default program.
                File f = outputFile(FdsIoUtil.FDSFILE_OUTPUT);
                if (f != null)
                    openFile(f);
            });
    public static final guiAction RUN_RESULTS_ACTION = act(Intl.intl("Run &Results") + "...", null, Actions::runResults);
    public static final guiAction RUN_SMOKEVIEW_ACTION = act(Intl.intl("Run &Smokeview") + "...", null, () -> {
        File smv = outputFile(FdsIoUtil.FDSFILE_SMOKEVIEW);
        if (smv != null)
            launch(PyroPrefs.getSmokeviewLocation(), smv, Intl.intl("Smokeview"));
    });
    public static final guiAction TC_PLOTS_ACTION = act(Intl.intl("Time History Results") + "...", null,
            () -> viewCsv(FdsIoUtil.FDSFILE_DEVC));
    public static final guiAction OPEN_RESULTS_FOLDER = act(Intl.intl("Open Results &Folder"), null, () -> {
        File[] files = fdsFiles();
        // The folder is the one holding the model's FDS input file.
        File dir = files == null ? null : files[0].getParentFile();
        if (dir == null || !dir.isDirectory()) {
            JOptionPane.showMessageDialog(frame(), Intl.intl("The results folder does not exist yet."), Intl.intl("Results"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        openFile(dir);
    });
    public static final guiAction ARCHIVE_RESULTS = act(Intl.intl("&Archive Results") + "...", null,
            () -> ResultsArchiveActions.archiveResults(app()));
    public static final guiAction RESTORE_RESULTS = act(Intl.intl("Res&tore Results") + "...", null,
            () -> ResultsArchiveActions.restoreResults(app()));
    public static final guiAction VIEW_HRR_RESULTS_ACTION = act(Intl.intl("View HRR Results"), icon("stat16.png"),
            () -> viewCsv(FdsIoUtil.FDSFILE_HRR));
    public static final guiAction VIEW_DEVC_RESULTS_ACTION = act(Intl.intl("View Device Results"), icon("stat16.png"),
            () -> viewCsv(FdsIoUtil.FDSFILE_DEVC));
    public static final guiAction VIEW_CTRL_RESULTS_ACTION = act(Intl.intl("View Control Results"), icon("stat16.png"),
            () -> viewCsv(FdsIoUtil.FDSFILE_CTRL));
    public static final guiAction VIEW_RESULTS_ACTION = act(Intl.intl("Run Results"), icon("camera16.png"), Actions::runResults);

    public static Action getResultsPreviewAction() { return RESULTS_PREVIEW_ACTION; }
    public static Action getTCPlotsAction() { return TC_PLOTS_ACTION; }

    private static void runResults() {
        // Runs the viewer set in the Results preference on the Smokeview file.
        File smv = outputFile(FdsIoUtil.FDSFILE_SMOKEVIEW);
        if (smv != null)
            launch(PyroPrefs.getResultsLocation(), smv, Intl.intl("Results"));
    }

    /* ================================================================ context menu */

    /** The right-click menu for the selection: the enabled context actions, grouped. Null when none apply. */
    public static JPopupMenu getContextMenu(Collection<?> selection) {
        // No model or an empty selection yields no menu.
        if (mod() == null || selection == null || selection.isEmpty())
            return null;
        // Every selection action is refreshed first, so the menu reflects the selection now.
        ComponentSensitiveAction.fireModelEvents(mod(), null);
        // Each row becomes one section of the menu, in this order; hook entries may be null.
        Action[][] groups = {
            { EDIT_SELECTED_NODE_ACTION, ContextRenameAction.s_uiHook },
            { CUT_ACTION, COPY_ACTION, COPY_FDS_ACTION, PASTE_ACTION, DELETE_ACTION },
            { CONTEXT_ADD_GROUP_ACTION, CHANGE_GROUP, SORT_ACTION, ENABLE_NODE_ACTION, DISABLE_NODE_ACTION, HIDE_ACTION, SHOW_ACTION,
                    ENABLE_FORCE_TO_WRITE_ACTION },
            { TRANSLATE_ACTION, MIRROR_ACTION, ROTATE_ACTION, SCALE_ACTION, GROUP_GEOM_ACTION, EXPLODE_ACTION, RASTERIZE_OBJECTS_ACTION,
                    SIMPLIFY_GEOM_ACTION_CONTEXT, ConvertToDisplayOnlyAction.s_uiHook, ConvertDisplayOnlyToObst.s_uiHook },
            { SPLIT_MESH_ACTION, PARTITION_MESH_ACTION, REFINE_MESH_ACTION, APPLY_MESH_REFINEMENTS_ACTION, OPEN_GRIDS_ACTION },
            { SELECT_HVAC_NETWORK, ADD_HVAC_VENT_NODES },
            { ADD_FLOOR_FROM_GEOM_ACTION, SET_BACKGROUND_ACTION, CREATE_SECTION },
            { CONTEXT_ADD_VIEW, DUPLICATE_VIEW, CONTEXT_ADD_SECTION_BOX, CONTEXT_RESET_SECTION_BOX, CONTEXT_SAVE_VIEW_CAMERA, CONTEXT_SHOW_VIEW_CAMERA },
            { SELECT_REFERENCING_OBJECTS_ACTION, SHOW_REFERENCING_OBJECTS_ACTION, SELECT_BY_BIM_TYPE_ACTION, SELECT_BY_COLOR_ACTION,
                    SelectNonGroupChildren.s_uiHook, CLEAR_SELECTION },
            { EDIT_TAGS_ACTION, ADD_TAGS_ACTION, REMOVE_TAGS_ACTION, SHOW_TAGGED_OBJECTS_ACTION },
            { InsertAdditionalRecordsAction.s_uiHook },
        };
        JPopupMenu menu = new JPopupMenu();
        for (Action[] group : groups) {
            boolean any = false;
            for (Action a : group) {
                // Disabled actions and null entries are left out.
                if (a == null || !a.isEnabled())
                    continue;
                // A separator goes before the first item of each section that shows anything, but
                // not at the top of the menu.
                if (!any && menu.getComponentCount() > 0)
                    menu.addSeparator();
                any = true;
                JMenuItem item = menu.add(a);
                // Tooltips are cleared for menu items.
                item.setToolTipText(null);
            }
        }
        // The merge action is created anew for each menu and added last, after its own separator,
        // when the mesh selection allows it.
        ActionsMesh.MergeMeshAction merge = new ActionsMesh.MergeMeshAction();
        if (ActionsMesh.MergeMeshAction.isMergeOptionAvailable(mod().getSelectionModel())) {
            menu.addSeparator();
            menu.add(merge);
        }
        // A menu with nothing in it gives null, so callers can skip showing it.
        return menu.getComponentCount() == 0 ? null : menu;
    }
}
