/*
 * Builds the model's 2D/3D view panel: a tool bar, a render surface wrapped in an overlay layer,
 * and a status line. Model events flow into update, which rebuilds the displays of every geometry
 * source, re-reads the active view's section box and re-runs the filter predicate that hides
 * objects by type and by clipping. One ToolManager holds every tool; setMode swaps which tools and
 * camera the shared render surface uses, and navigation and overlay code read the active mode's
 * camera when an event arrives. The constructor needs its steps in order: actions, then mode
 * states, then tools, then grids, then displays and cameras.
 */
package eltabex.mv;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LayerUI;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.Hierarchy;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.output.Slice;
import eltabex.domain.tasks.ViewPropTask;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMode;
import eltabex.domain.view.Viewpoint;
import eltabex.domain.zones.Zone;
import eltabex.gui.actions.Undo;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.DisplayFilter;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.EventResult;
import eltabex.mv.displays.GridDisplayManager;
import eltabex.mv.snappers.CompositeModelGridSnapper;
import eltabex.mv.gui.ToolPropertiesDlg;
import eltabex.mv.manip.ManipHook;
import eltabex.mv.manip.TransformMgr;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.DrawBoxGeomTool;
import eltabex.mv.tools.DrawLineGeomTool;
import eltabex.mv.tools.DrawPlaneGeomTool;
import eltabex.mv.tools.DrawPointGeomTool;
import eltabex.mv.tools.DrawProps;
import eltabex.mv.tools.DrawToolBridge;
import eltabex.mv.tools.DrawWallGeomTool;
import eltabex.mv.tools.ToolMeta;
import eltabex.mv.tools.ManipulationTool;
import eltabex.mv.tools.SurfaceTool;
import eltabex.mv.tools.ToolNames;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.MutuallyExclusiveAction;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DisposableObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The 3D and 2D view of the model. Both modes share one render component; each has its own
 * camera, predefined cameras and camera tool bar. The view keeps the displays of the model's
 * geometry in step with the model, filters them by object type and clips them to the active
 * view's section box. Tools (select, navigation) act on the render component.
 */
public class ModelView extends DisposableObject implements ADrawTool.IDrawController {

    /** The object types the view can hide; each has an on/off action. */
    public enum Filter {
        /**
         * A filter built with no types matches no class, so appliesTo is false for it and neither
         * isShownByFilters nor setViewFilterState ever consults its action.
         */
        FDSPREVIEW("FDS Preview"),
        OBSTRUCTIONS("Obstructions", IObstruction.class),
        HOLES("Holes", IHole.class),
        VENTS("Vents", Vent.class),
        INIT("Initial Regions", InitRegion.class),
        PARTCLOUDS("Particle Clouds", PartCloud.class),
        DEVICES("Devices", IDevice.class),
        HVAC("HVAC", IHvacGeomComp.class),
        ZONES("Zones", Zone.class),
        SLICES("Slices", Slice.class),
        LABELS("Labels"),
        CAD("Display-Only Geometry", GenericGeomSrc.class),
        CAMERAS("Viewpoints", Viewpoint.class),
        BGIMAGES("Background Images");

        /** The view's on/off action for this filter. */
        public final Function<ModelView, BooleanAction> action;
        private final String d_name;
        private final Class<?>[] d_types;

        Filter(String name, Class<?>... types) {
            d_name = name;
            d_types = types;
            // The lambda captures this constant and looks up the matching action in the given
            // view, so one enum serves any number of views, each with its own on/off state.
            action = mv -> mv.d_filterActions.get(this);
        }

        /**
         * True when the class is one of the filter's types or a subtype or implementer of one; for
         * example a class implementing IObstruction matches OBSTRUCTIONS, while Object.class
         * matches nothing.
         */
        boolean appliesTo(Class<?> cls) {
            for (Class<?> t : d_types)
                if (t.isAssignableFrom(cls)) return true;
            return false;
        }
    }

    /** Which filters are on; saved with the model. */
    public static class ModelViewFilterProps implements Serializable {
        private static final long serialVersionUID = 2L;

        public final EnumSet<Filter> flags;

        /**
         * Copies the set so later changes to the caller's set do not alter saved props; the
         * EnumSet overload of copyOf also accepts an empty set.
         */
        public ModelViewFilterProps(EnumSet<Filter> flags) {
            this.flags = EnumSet.copyOf(flags);
        }

        /**
         * Two props are equal exactly when the same filters are on; hashCode follows the same set
         * so the two stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof ModelViewFilterProps p && p.flags.equals(flags);
        }

        @Override
        public int hashCode() {
            return flags.hashCode();
        }
    }

    /** The predefined cameras; the orientation is the direction the camera looks in. */
    public enum PredefCam {
        /**
         * The first vector is the direction the camera looks in and the second is the up vector,
         * so TOP looks down along -Z with +Y pointing up on screen.
         */
        TOP("Top", GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_YPOS),
        BOTTOM("Bottom", GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS),
        FRONT("Front", GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS),
        BACK("Back", GeomConstants.VEC3D_YNEG, GeomConstants.VEC3D_ZPOS),
        LEFT("Left", GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS),
        RIGHT("Right", GeomConstants.VEC3D_XNEG, GeomConstants.VEC3D_ZPOS),
        /**
         * The isometric direction is normalized in the constructor, giving each component a size
         * of about 0.577 (one over the square root of 3).
         */
        ISO("Isometric", new Vector3d(-1, 1, -1), GeomConstants.VEC3D_ZPOS);

        private final String d_name;
        private final Vector3d d_dir;
        private final Vector3d d_up;

        /**
         * Only the look direction is normalized; the up vector is stored as given, and fitCamera
         * only needs it to be non-parallel to the direction.
         */
        PredefCam(String name, Vector3d dir, Vector3d up) {
            d_name = name;
            d_dir = new Vector3d(dir);
            d_dir.normalize();
            d_up = new Vector3d(up);
        }

        /**
         * Both getters return fresh copies so callers that scale or rotate the vector cannot
         * change the constant for later resets.
         */
        public Vector3d getResetOrientation() {
            return new Vector3d(d_dir);
        }

        public Vector3d getUp() {
            return new Vector3d(d_up);
        }

        public String getName() {
            return Intl.intl(d_name);
        }
    }

    /** An action that changes the camera of one view mode. */
    public abstract static class AChangeViewListener extends guiAction {
        private static final long serialVersionUID = 1L;

        protected AChangeViewListener(String name) {
            super(name);
        }
    }

    /** The camera, predefined cameras and camera tool bar of the 2D or the 3D mode. */
    public class ViewModeState {
        private final ViewMode d_mode;
        private final Camera d_camera;
        private final PredefCam d_default;
        private final Map<PredefCam, AChangeViewListener> d_viewActions = new LinkedHashMap<>();
        private final List<Tool> d_tools = new ArrayList<>();
        private JToolBar d_camToolbar;

        /**
         * One action is built per given camera, in the given order, and the LinkedHashMap keeps
         * that order for the tool bar buttons.
         */
        ViewModeState(ViewMode mode, Camera camera, PredefCam def, PredefCam... cams) {
            d_mode = mode;
            d_camera = camera;
            d_default = def;
            for (PredefCam pc : cams) {
                d_viewActions.put(pc, new AChangeViewListener(pc.getName()) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // A mode's actions only move the camera while that mode is active, so a
                        // button left on the other mode's tool bar does nothing.
                        if (d_active == ViewModeState.this)
                            resetCamera(pc.getResetOrientation(), pc.getUp(), d_clipMgr.getClippedBounds());
                    }
                });
            }
        }

        public ViewMode getMode() {
            return d_mode;
        }

        public Camera getCamera() {
            return d_camera;
        }

        /**
         * The map is read-only for callers; its actions stay owned by this mode.
         */
        public Map<PredefCam, AChangeViewListener> getViewActionMap() {
            return Collections.unmodifiableMap(d_viewActions);
        }

        /** The tool bar with the predefined cameras and the reset actions of this mode. */
        public JToolBar getCameraToolbar(ModelView mv) {
            // The tool bar is built once on first call and then reused, so the mv passed on later
            // calls is ignored.
            if (d_camToolbar == null) {
                d_camToolbar = new JToolBar(JToolBar.HORIZONTAL);
                d_camToolbar.setFloatable(false);
                for (AChangeViewListener a : d_viewActions.values())
                    d_camToolbar.add(a);
                d_camToolbar.addSeparator();
                d_camToolbar.add(mv.getResetToAllAction());
                d_camToolbar.add(mv.getFillViewAction());
            }
            return d_camToolbar;
        }

        /**
         * Uses a margin of 1.1, leaving a tenth of the bounding sphere's radius as a border around
         * the fitted bounds.
         */
        void resetCamera(Vector3d dir, Vector3d up, AABox bounds) {
            fitCamera(d_camera, dir, up, bounds, 1.1);
            d_renderComp.repaint();
        }

        /**
         * Resets to this mode's default camera (Isometric for 3D, Top for 2D) fitted to the given
         * bounds.
         */
        void resetToDefault(AABox bounds) {
            resetCamera(d_default.getResetOrientation(), d_default.getUp(), bounds);
        }
    }

    /** The grid that drawing snaps to in 2D; its spacing is saved with the model. */
    public static class SketchGrid implements Modifiable {
        private double d_spacing;
        private boolean d_modified;

        SketchGrid(double spacing) {
            d_spacing = spacing;
        }

        public double getSpacing() {
            return d_spacing;
        }

        /**
         * Setting the same spacing changes nothing; a new spacing marks the grid modified only
         * when asked, and a false request never clears a mark already set.
         */
        void setSpacing(double spacing, boolean markModified) {
            if (spacing == d_spacing) return;
            d_spacing = spacing;
            d_modified |= markModified;
        }

        @Override
        public boolean isModified() {
            return d_modified;
        }

        @Override
        public void setModified(boolean modified) {
            d_modified = modified;
        }
    }

    /** Writes the view into an image file of a chosen size. */
    public class ScreenshotGenerator {
        /**
         * Upper limit in pixels for each side of a screenshot.
         */
        private static final int MAX_SIZE = 8192;
        private int d_width = 800;
        private int d_height = 600;

        public Dimension getMaximumSize() {
            return new Dimension(MAX_SIZE, MAX_SIZE);
        }

        /**
         * Clamps each side into 1 to 8192, so setSize(0, 10000) gives a 1 by 8192 image.
         */
        public void setSize(int width, int height) {
            d_width = Math.max(1, Math.min(MAX_SIZE, width));
            d_height = Math.max(1, Math.min(MAX_SIZE, height));
        }

        /** The image format comes from the file extension; png when there is none. */
        public void writeFile(String path) {
            // Only the file name is searched for the extension, so dots in folder names do not
            // count; "shot.JPEG" gives "jpeg", which the next lines map to "jpg".
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            String fmt = dot < 0 ? "png" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (fmt.equals("jpeg")) fmt = "jpg";
            if (fmt.equals("tif")) fmt = "tiff";
            // The image has no alpha channel, so the background is filled first to avoid leaving
            // unpainted black areas.
            BufferedImage img = new BufferedImage(d_width, d_height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            try {
                // Paints the whole layer, overlays included, scaled to the image size; a 400 by
                // 300 view saved at 800 by 600 gives sx = sy = 2, and a view with no size is
                // painted unscaled.
                Component c = d_layer;
                double sx = c.getWidth() > 0 ? d_width / (double) c.getWidth() : 1;
                double sy = c.getHeight() > 0 ? d_height / (double) c.getHeight() : 1;
                g.setColor(d_renderComp.getBackground());
                g.fillRect(0, 0, d_width, d_height);
                g.scale(sx, sy);
                c.paint(g);
            } finally {
                g.dispose();
            }
            try {
                // ImageIO.write returns false when it has no writer for the format; that case is
                // turned into an exception so both failures end in the same error dialog.
                if (!ImageIO.write(img, fmt, new File(path)))
                    throw new IOException(Intl.intl("Unsupported image format") + ": " + fmt);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(d_renderComp),
                        e.getMessage(), Intl.intl("Screenshot Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Values of d_snapper and of setActiveSnapper's argument.
     */
    private static final int SNAP_NONE = 0;
    private static final int SNAP_SKETCH = 1;
    private static final int SNAP_MODEL_GRIDS = 2;

    /**
     * FDS Preview, HVAC, Zones, Display-Only Geometry and Viewpoints start off; every other filter
     * starts on.
     */
    private static final EnumSet<Filter> DEFAULT_FILTERS = EnumSet.of(Filter.OBSTRUCTIONS, Filter.HOLES,
            Filter.VENTS, Filter.INIT, Filter.PARTCLOUDS, Filter.DEVICES, Filter.SLICES, Filter.BGIMAGES,
            Filter.LABELS);

    private final PyroMod d_md;
    private final EltaBexColors d_colors;
    private final RenderComponent d_renderComp;
    private final JLayer<RenderComponent> d_layer;
    /**
     * The main scene holds the model's displays; d_dispMgr fills it and d_clipMgr clips those same
     * displays to the section box.
     */
    private final ModelScene d_scene = new ModelScene();
    private final DisplayManager d_dispMgr = new DisplayManager(d_scene);
    private final ClippingManager d_clipMgr = new ClippingManager(d_dispMgr);
    private final ToolManager d_toolMgr = new ToolManager();
    /**
     * A second scene with its own display manager, handed to the transform manager for its live
     * preview.
     */
    private final ModelScene d_previewScene = new ModelScene();
    private final DisplayManager d_xformDispMgr = new DisplayManager(d_previewScene);
    /**
     * Holds the mesh parts hidden by default; it must be set up before the grid display manager is
     * built from it.
     */
    private final DisplayFilter d_gridFilter = new DisplayFilter();
    private final GridDisplayManager d_gridDispMgr;
    private final CompositeModelGridSnapper d_gridSnapper;
    private final ViewDisplayProps d_viewProps = new ViewDisplayProps();
    private DrawProps d_drawToolProps;
    private DrawToolBridge d_drawBridge;
    private ManipHook d_manipHook;
    private TransformMgr d_xformMgr;
    private final ViewModeState d_mode3d;
    private final ViewModeState d_mode2d;
    private ViewModeState d_active;
    private final JPanel d_viewComp = new JPanel(new BorderLayout());
    private final JToolBar d_toolbar = new JToolBar(JToolBar.HORIZONTAL);
    private final JLabel d_status = new JLabel(" ");
    private boolean d_statusShown;
    /**
     * Starts at the spacing from the preferences; a model can then set it without marking it
     * modified.
     */
    private final SketchGrid d_sketchGrid = new SketchGrid(PyroPrefs.getDouble(PyroPrefs.DefaultSnapSpacing));
    private final ScreenshotGenerator d_screenshots = new ScreenshotGenerator();
    /**
     * Kept in a field so dispose removes the very same observer object; a second this::update
     * would be a different object and would stay registered.
     */
    private final IEventObserver d_observer = this::update;
    /**
     * Starts on the sketch grid, matching the snap action selected in the constructor.
     */
    private int d_snapper = SNAP_SKETCH;
    /**
     * Last mouse position in layer coordinates, or null while the mouse is outside the view; read
     * by the guides and the zoom box.
     */
    private Point d_mouse;

    /**
     * One action per filter, keyed by the enum; each filter's action field reads from this map.
     */
    private final Map<Filter, BooleanAction> d_filterActions = new EnumMap<>(Filter.class);
    private final BooleanAction d_enableSectionBoxes;
    private final BooleanAction d_showSectionBoxes;
    private final BooleanAction d_useSVNav;
    private final BooleanAction d_cutHoles;
    private final MutuallyExclusiveAction d_noGrid;
    private final MutuallyExclusiveAction d_sketchGridAction;
    private final MutuallyExclusiveAction d_modelGrids;
    private final BooleanAction d_showOrigin;
    private final BooleanAction d_showGuides;
    private final BooleanAction d_showPointer;
    private final guiAction d_editSnapSize;
    private final guiAction d_resetToAll;
    private final guiAction d_resetToSelected;
    private final guiAction d_fillView;
    private final guiAction d_toolProps;

    public ModelView(PyroMod md, EltaBexColors colors) {
        d_md = md;
        d_drawToolProps = new DrawProps(md);
        d_colors = colors;
        // The render component asks for a context of the program's minimum GL version and shows
        // the main scene.
        d_renderComp = new RenderComponent(new RenderComponent.ContextRequest(EltaBex.GL_MIN_VERSION));
        d_renderComp.setScene(d_scene);
        // The layer puts the overlay above the render surface; the layer, not the render
        // component, is what gets added to the panel.
        d_layer = new JLayer<>(d_renderComp, new OverlayUI());

        // Every filter action starts in its default state and re-runs applyFilters when toggled.
        for (Filter f : Filter.values()) {
            d_filterActions.put(f, new BooleanAction(Intl.intl(f.d_name), DEFAULT_FILTERS.contains(f)) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void stateChanged() {
                    applyFilters();
                }
            });
        }
        // Turning section boxes on or off re-filters the displays; showing or hiding them only
        // needs a repaint.
        d_enableSectionBoxes = newToggle("Enable Section Boxes", true, this::applyFilters);
        d_showSectionBoxes = newToggle("Show Section Boxes", true, d_renderComp::repaint);
        // This toggle has no change handler; its state is only read when preferences are saved.
        d_useSVNav = newToggle("Use Smokeview-Like Navigation", PyroPrefs.getBoolean(PyroPrefs.UseSVNavProp), null);
        // Toggling hole cutting tells the model whether its geometry searches are enabled.
        d_cutHoles = newToggle("Cut Holes", PyroPrefs.getBoolean(PyroPrefs.PREF_CUT_HOLES),
                () -> d_md.updateGeomSearchesEnabled(isHoleCuttingEnabled()));
        d_showOrigin = newToggle("Show Origin", PyroPrefs.getBoolean(PyroPrefs.ShowOriginProp), d_layer::repaint);
        d_showGuides = newToggle("Show Guides", PyroPrefs.getBoolean(PyroPrefs.ShowGuidesProp), d_layer::repaint);
        d_showPointer = newToggle("Show Pointer", PyroPrefs.getBoolean(PyroPrefs.ShowSystemMouseProp), this::updateCursor);

        // The three snap actions share a group, so selecting one deselects the other two.
        MutuallyExclusiveAction.Group snapGroup = new MutuallyExclusiveAction.Group();
        d_noGrid = newSnapAction("No Grid", snapGroup, SNAP_NONE);
        d_sketchGridAction = newSnapAction("Sketch Grid", snapGroup, SNAP_SKETCH);
        d_modelGrids = newSnapAction("Model Grids", snapGroup, SNAP_MODEL_GRIDS);
        d_sketchGridAction.setSelected(true);

        d_editSnapSize = new guiAction(Intl.intl("Snap Size") + "...", e -> editSnapSize());
        // Both reset actions use the active mode's default orientation; the second fits the
        // selection, or the clipped model bounds when nothing usable is selected.
        d_resetToAll = new guiAction(Intl.intl("Reset View"),
                e -> d_active.resetToDefault(d_clipMgr.getClippedBounds()));
        d_resetToSelected = new guiAction(Intl.intl("Reset View to Selection"),
                e -> d_active.resetToDefault(getSelectionBounds()));
        // Fill View keeps the current look direction and up vector and fits the selection with no
        // margin.
        d_fillView = new guiAction(Intl.intl("Fill View"), e -> {
            Camera cam = d_active.getCamera();
            fitCamera(cam, cam.getViewVector(), cam.getUp(), getSelectionBounds(), 1.0);
            d_renderComp.repaint();
        });

        d_toolProps = new guiAction(Intl.intl("Tool Properties") + "...", e -> editToolProperties());
        // The 3D mode has all seven predefined cameras and defaults to Isometric.
        d_mode3d = new ViewModeState(ViewMode.MV_3D, new PerspectiveCamera(), PredefCam.ISO, PredefCam.values());
        // The 2D mode uses an orthographic camera with the six axis views only, defaulting to Top.
        d_mode2d = new ViewModeState(ViewMode.MV_2D, new OrthoCamera(), PredefCam.TOP,
                PredefCam.TOP, PredefCam.BOTTOM, PredefCam.FRONT, PredefCam.BACK, PredefCam.LEFT, PredefCam.RIGHT);
        // Both mode states must exist first, since tool creation adds each tool to a mode's list.
        createTools();
        createDrawTools();

        // The refinement preview is filtered before the grid display manager is built so its first
        // addAll already leaves it out.
        if (!PyroPrefs.getBoolean(PyroPrefs.ShowRefinementPreviewProp))
            d_gridFilter.filterAllOfType(GridVis.RefinementPreview.class);
        // Mesh displays go into the main scene; the snapper reads its points from the same grid
        // display manager.
        d_gridDispMgr = new GridDisplayManager(md, d_scene, this, d_gridFilter);
        d_gridDispMgr.addAll();
        d_gridSnapper = new CompositeModelGridSnapper(d_gridDispMgr);
        d_gridSnapper.addAll(md);
        // The model-grid snapper is visible only while Model Grids is the snapping mode.
        d_gridSnapper.setVisible(d_snapper == SNAP_MODEL_GRIDS);
        setGridsActiveFloor();

        d_toolbar.setFloatable(false);
        // The tool bar sits in a scroll pane that only scrolls sideways, so a narrow window keeps
        // every button reachable.
        d_viewComp.add(new JScrollPane(d_toolbar, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.NORTH);
        d_viewComp.add(d_layer, BorderLayout.CENTER);
        d_viewComp.add(d_status, BorderLayout.SOUTH);
        // only drawing tools have status text; the one being left clears it on its way out
        d_toolMgr.addToolChangeListener((o, n) -> d_statusShown = n instanceof ADrawTool);

        // The observer is registered before the first refresh so no model change between the two
        // is missed.
        d_md.getEvents().addObserver(d_observer);
        refreshDisplays();
        // d_active is non-null from here on, and since it differs from the 3D state, setMode sees
        // a change and selects the 3D mode's first tool.
        d_active = d_mode2d;
        setMode(ViewMode.MV_3D);
        // Both cameras are fitted after refreshDisplays, when the clipped bounds reflect the
        // model.
        d_mode2d.resetToDefault(d_clipMgr.getClippedBounds());
        d_mode3d.resetToDefault(d_clipMgr.getClippedBounds());
        updateCursor();
    }

    /**
     * onChange may be null for toggles whose state is only read elsewhere.
     */
    private BooleanAction newToggle(String name, boolean selected, Runnable onChange) {
        return new BooleanAction(Intl.intl(name), selected) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void stateChanged() {
                if (onChange != null) onChange.run();
            }
        };
    }

    /**
     * stateChanged fires on deselection too, so only the action that becomes selected writes its
     * snapper value.
     */
    private MutuallyExclusiveAction newSnapAction(String name, MutuallyExclusiveAction.Group group, int snapper) {
        return new MutuallyExclusiveAction(Intl.intl(name), group, false) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void stateChanged() {
                if (isSelected()) {
                    d_snapper = snapper;
                    if (d_gridSnapper != null) d_gridSnapper.setVisible(snapper == SNAP_MODEL_GRIDS);
                }
            }
        };
    }

    /**
     * Tool order fixes the tool bar order and each mode's first tool: the select tool comes first
     * in both modes, then navigation, then drawing.
     */
    private void createTools() {
        // The 2D mode gets a single manipulation tool for selection only.
        addTool(d_mode2d, new ManipulationTool(d_md, d_renderComp, false, this::pick), ToolNames.SELECT);
        // The 3D mode gets a separate manipulation tool instance for each of select, move, rotate
        // and mirror.
        for (String name : List.of(ToolNames.SELECT, ToolNames.MOVE, ToolNames.ROTATE, ToolNames.MIRROR))
            addTool(d_mode3d, new ManipulationTool(d_md, d_renderComp, true, this::pick), name);
        // Each navigation tool is one instance registered once and shared by both modes; it reads
        // the active camera on every event.
        for (NavKind k : NavKind.values()) {
            NavTool t = new NavTool(k);
            d_toolMgr.addTool(t, k.toolName(), null, null);
            // Orbit and roam are left out of 2D, which keeps pan, zoom and zoom box.
            if (k != NavKind.ORBIT && k != NavKind.ROAM) d_mode2d.d_tools.add(t);
            d_mode3d.d_tools.add(t);
        }
    }

    /**
     * The drawing tools (both modes), in the toolbar's order; what they draw is added to the model
     * by the draw tool bridge. The surface painter and picker share their own properties.
     */
    private void createDrawTools() {
        addDrawTool(new DrawBoxGeomTool(this, d_drawToolProps, DrawProps.HEIGHT), ToolNames.NEW_MESH, DrawProps.ObjType.MESH);
        addDrawTool(new DrawBoxGeomTool(this, d_drawToolProps, DrawProps.HEIGHT), ToolNames.NEW_MESH_REFINEMENT,
                DrawProps.ObjType.MESH_REFINEMENT);
        addDrawTool(new DrawPlaneGeomTool(this, d_drawToolProps), ToolNames.SPLIT_MESH, DrawProps.ObjType.MESH_SPLIT);
        addDrawTool(new DrawBoxGeomTool(this, d_drawToolProps, DrawProps.THICKNESS), ToolNames.NEW_SLAB,
                DrawProps.ObjType.OBSTRUCTION);
        addDrawTool(new DrawBoxGeomTool(this, d_drawToolProps, DrawProps.THICKNESS), ToolNames.NEW_SLAB_HOLE,
                DrawProps.ObjType.HOLE);
        addDrawTool(new DrawWallGeomTool(this, d_drawToolProps), ToolNames.NEW_WALL, DrawProps.ObjType.OBSTRUCTION);
        addDrawTool(new DrawWallGeomTool(this, d_drawToolProps), ToolNames.NEW_WALL_HOLE, DrawProps.ObjType.HOLE);
        addDrawTool(new DrawBoxGeomTool(this, d_drawToolProps, DrawProps.HEIGHT), ToolNames.NEW_BLOCK,
                DrawProps.ObjType.OBSTRUCTION);
        addDrawTool(new DrawBoxGeomTool(this, d_drawToolProps, DrawProps.HEIGHT), ToolNames.NEW_BLOCK_HOLE,
                DrawProps.ObjType.HOLE);
        addDrawTool(new DrawBoxGeomTool(this, d_drawToolProps, DrawProps.HEIGHT), ToolNames.NEW_ROOM, DrawProps.ObjType.ROOM);
        addDrawTool(new DrawPointGeomTool(this, d_drawToolProps), ToolNames.NEW_ZONE, DrawProps.ObjType.ZONE);
        addDrawTool(new DrawPlaneGeomTool(this, d_drawToolProps), ToolNames.NEW_VENT, DrawProps.ObjType.VENT);
        addDrawTool(new DrawBoxGeomTool(this, d_drawToolProps, DrawProps.HEIGHT), ToolNames.NEW_INIT,
                DrawProps.ObjType.INIT);
        addDrawTool(new DrawBoxGeomTool(this, d_drawToolProps, DrawProps.HEIGHT), ToolNames.NEW_PARTICLE_CLOUD,
                DrawProps.ObjType.PART_CLOUD);
        addDrawTool(new DrawPointGeomTool(this, d_drawToolProps), ToolNames.NEW_PARTICLE_LOCATION,
                DrawProps.ObjType.PARTICLE);
        addDrawTool(new DrawPlaneGeomTool(this, d_drawToolProps), ToolNames.NEW_PLANAR_SLICE, DrawProps.ObjType.SLICE_2D);
        addDrawTool(new DrawBoxGeomTool(this, d_drawToolProps, DrawProps.HEIGHT), ToolNames.NEW_3D_SLICE,
                DrawProps.ObjType.SLICE_3D);
        addDrawTool(new DrawPointGeomTool(this, d_drawToolProps), ToolNames.NEW_DEVICE, DrawProps.ObjType.DEVICE);
        addDrawTool(new DrawPointGeomTool(this, d_drawToolProps), ToolNames.NEW_HVAC_NODE, DrawProps.ObjType.HVAC_NODE);
        addDrawTool(new DrawLineGeomTool(this, d_drawToolProps), ToolNames.NEW_HVAC_DUCT, DrawProps.ObjType.HVAC_DUCT);
        // The measure tool makes no object, so its type is null and the dialog shows only the
        // location.
        addDrawTool(new DrawLineGeomTool(this, d_drawToolProps), ToolNames.MEASURE, null);
        // The painter and picker share one copy of the draw properties with the surface setting
        // forced on, so their edits do not reach the other drawing tools.
        DrawProps paintProps = d_drawToolProps.copy();
        paintProps.set(DrawProps.SPECIFY_SURFACE, true);
        addDrawTool(new SurfaceTool(this, paintProps, false), ToolNames.SURFACE_PAINTER, null);
        addDrawTool(new SurfaceTool(this, paintProps, true), ToolNames.SURFACE_PICKER, null);
        // The bridge is created after every drawing tool is registered with the tool manager it is
        // given.
        d_drawBridge = new DrawToolBridge(d_md, this, d_dispMgr, d_toolMgr);
    }

    /**
     * Each drawing tool is one instance in both modes; its ToolMeta records the object type it
     * creates.
     */
    private void addDrawTool(ADrawTool t, String name, DrawProps.ObjType type) {
        d_toolMgr.addTool(t, name, null, new ToolMeta(type));
        d_mode2d.d_tools.add(t);
        d_mode3d.d_tools.add(t);
    }

    private void addTool(ViewModeState mode, Tool t, String name) {
        d_toolMgr.addTool(t, name, null, null);
        mode.d_tools.add(t);
    }

    /** The objects under the mouse, nearest first; the plain render surface picks nothing. */
    private Collection<?> pick(MouseEvent e) {
        return Collections.emptyList();
    }

    // ------------------------------------------------------------------ drawing and manipulation

    @Override
    public Camera getCamera() {
        return d_active.getCamera();
    }

    /** Shows the current drawing tool's prompt or result (the measured distance) under the drawing. */
    @Override
    public void setStatusMessage(String msg) {
        // Tools other than drawing tools cannot show text; the line keeps a single space so it
        // does not collapse.
        d_status.setText(d_statusShown ? msg : " ");
    }

    /** @return the model's length unit and the unit lengths are shown in */
    @Override
    public Unit<?>[] getLengthUnits() {
        // Falls back to metres when there is no application or unit system; the first unit is
        // always the model's length unit.
        Unit<?> shown = EltaBex.getApp() != null && EltaBex.getApp().getUnitSystem() != null
                ? EltaBex.getApp().getUnitSystem().getLengthUnit() : SI.METER;
        return new Unit<?>[] { eltabex.geom.Geometry.LU, shown };
    }

    /** Drawing snaps to the sketch grid while it is the active snapping grid. */
    @Override
    public double getSnapSpacing() {
        // For example, a spacing of 0.25 is returned while the sketch grid is active, and 0 under
        // No Grid or Model Grids.
        return d_snapper == SNAP_SKETCH ? d_sketchGrid.getSpacing() : 0;
    }

    /** The properties the drawing tools give new objects (edited in the tool properties dialog). */
    public DrawProps getToolDrawProps() {
        return d_drawToolProps;
    }

    /** The view's display properties. */
    public ViewDisplayProps getDrawProps() {
        return d_viewProps;
    }

    /** Opens the properties of the current drawing tool (disabled for other tools). */
    public guiAction getToolPropertiesAction() {
        return d_toolProps;
    }

    /**
     * @return the properties the tools' dialog shows for a drawing tool that makes objects of the
     *         type (null for the measure, paint and pick tools)
     */
    public static List<DrawProps.Prop<?>> getToolPropTypes(ADrawTool tool, DrawProps.ObjType type) {
        // The picker's list has no surface or colour values, only the flags that choose which of
        // them to pick.
        if (tool instanceof SurfaceTool s)
            return s.isPicker() ? List.of(DrawProps.LOCATION, DrawProps.SPECIFY_SURFACE, DrawProps.SPECIFY_COLOR)
                    : List.of(DrawProps.LOCATION, DrawProps.SURFACE, DrawProps.SPECIFY_SURFACE, DrawProps.COLOR,
                            DrawProps.SPECIFY_COLOR);
        // Any tool with a null type that is not a surface tool gets just the location.
        if (type == null)
            return List.of(DrawProps.LOCATION);
        // Walls add both height and thickness; box tools add whichever size property they were
        // built with; point, line and plane tools add none.
        List<DrawProps.Prop<?>> props = new ArrayList<>(List.of(DrawProps.NAME, DrawProps.LOCATION));
        if (tool instanceof DrawWallGeomTool) {
            props.add(DrawProps.HEIGHT);
            props.add(DrawProps.THICKNESS);
        } else if (tool instanceof DrawBoxGeomTool b) {
            props.add(b.getHeightProp());
        }
        // Types not listed, such as ZONE or HVAC_DUCT, add nothing more; a wall drawing an
        // obstruction ends with NAME, LOCATION, HEIGHT, THICKNESS, SURFACE, COLOR.
        switch (type) {
            case OBSTRUCTION, VENT -> {
                props.add(DrawProps.SURFACE);
                props.add(DrawProps.COLOR);
            }
            case HOLE -> props.add(DrawProps.COLOR);
            case INIT -> props.add(DrawProps.INIT);
            case PART_CLOUD -> props.addAll(List.of(DrawProps.PARTICLES, DrawProps.DROP_COUNT, DrawProps.INSERTION));
            case MESH_SPLIT -> props.add(DrawProps.AXIS);
            case MESH -> props.addAll(List.of(DrawProps.CELL_TYPE, DrawProps.CELL_SIZE, DrawProps.CELL_COUNT));
            case MESH_REFINEMENT -> props.add(DrawProps.REFINEMENT_AMOUNT);
            case SLICE_2D, SLICE_3D -> props.addAll(List.of(DrawProps.SLICE_QUANTITY, DrawProps.SLICE_VECTOR,
                    DrawProps.SLICE_CENTERED));
            case DEVICE -> props.addAll(List.of(DrawProps.DEVC, DrawProps.ORIENTATION, DrawProps.NORMAL_SOLID));
            case PARTICLE -> props.addAll(List.of(DrawProps.PARTICLES, DrawProps.INSERTION));
            case ROOM -> props.addAll(List.of(DrawProps.THICKNESS, DrawProps.SURFACE, DrawProps.COLOR));
        }
        return props;
    }

    /** Lets the user edit the properties of the current drawing tool; the previews follow the edit. */
    public void editToolProperties() {
        // Returns quietly unless the current tool is a drawing tool registered with ToolMeta.
        Tool t = d_toolMgr.getCurrentTool();
        if (!(t instanceof ADrawTool tool) || !(d_toolMgr.getProps(t).meta instanceof ToolMeta meta))
            return;
        java.awt.Window w = SwingUtilities.getWindowAncestor(d_renderComp);
        // the particle settings differ for points and boxes
        tool.getProps().set(DrawProps.GEOM_SPACE, tool.getGeomSpace());
        // The dialog gets a frame owner only when the view sits in a JFrame; tools with no object
        // type are keyed by the name property, and every name is accepted.
        ToolPropertiesDlg dlg = new ToolPropertiesDlg(w instanceof javax.swing.JFrame f ? f : null, d_md, getCamera(),
                meta.objCreateType == null ? DrawProps.NAME.key : meta.objCreateType.name(), Intl.intl("Thickness"),
                s -> true, tool.getProps(), getToolPropTypes(tool, meta.objCreateType));
        // Props change only on OK; setProps then hands the edited props back to the tool so its
        // preview is rebuilt.
        if (dlg.doModal() == guiDialog.OK) {
            dlg.saveProps();
            tool.setProps(tool.getProps());
        }
    }

    public DrawToolBridge getDrawToolBridge() {
        return d_drawBridge;
    }

    /** @return whether the object is a preview of a drawing in progress */
    public boolean isInteractive(Object obj) {
        // False before the bridge exists, which is during tool creation.
        return d_drawBridge != null && d_drawBridge.isInteractive(obj);
    }

    /** @return the group drawn obstructions, holes, vents... go into: the selected group, else the model's */
    public ModelComposite getNewObstructionGroup() {
        // Exactly one selected group is used; none or several selected groups give the model's
        // obstruction group.
        List<ModelComposite> groups = new ArrayList<>(d_md.getSelectionModel().getSelected(ModelComposite.class));
        return groups.size() == 1 ? groups.get(0) : d_md.getObstructions();
    }

    /** The manager of the selected object's drag handles (made on first use). */
    public HandleMgr getHandleMgr() {
        // The hook is given the display manager's own filter so handles follow what is shown.
        if (d_manipHook == null)
            d_manipHook = new ManipHook(d_md, this, d_dispMgr, d_scene, d_dispMgr.d_dispFilter);
        return d_manipHook.getManager();
    }

    /** Runs moves, rotations and mirrors of the selection with a live preview (made on first use). */
    public TransformMgr getTransformMgr() {
        // Made on first call and then reused; the preview displays go into the separate preview
        // scene.
        if (d_xformMgr == null)
            d_xformMgr = new TransformMgr(d_md, this, d_dispMgr, d_xformDispMgr);
        return d_xformMgr;
    }

    /** Display properties of the view: the render materials of surfaces, made once per surface. */
    public static class ViewDisplayProps implements INativeDisplayProps {
        /**
         * Keyed by object identity, so two distinct Surface objects get separate materials even if
         * they compare equal.
         */
        private final Map<Surface, NativeMaterial> d_mats = new IdentityHashMap<>();

        public NativeMaterial getNativeMat(Surface s) {
            // The material is made from its surface on first request and then reused for that
            // surface.
            return d_mats.computeIfAbsent(s, NativeMaterial::new);
        }
    }

    // ------------------------------------------------------------------ lifetime

    public void addResourceInitListener(IRenderSurface.IResourceInitListener l) {
        d_renderComp.addResourceInitListener(l);
    }

    @Override
    public void dispose() {
        // Stops model events first so no update runs against a view being torn down.
        d_md.getEvents().removeObserver(d_observer);
        // Leaves no tool current, so the last tool is told to step down.
        d_toolMgr.setCurrentTool(null);
    }

    public void savePreferences() {
        // Only these five toggles are stored; section boxes, snapping and filters are not saved
        // here.
        PyroPrefs.set(PyroPrefs.UseSVNavProp, d_useSVNav.isSelected(), false);
        PyroPrefs.set(PyroPrefs.PREF_CUT_HOLES, d_cutHoles.isSelected(), false);
        PyroPrefs.set(PyroPrefs.ShowOriginProp, d_showOrigin.isSelected(), false);
        PyroPrefs.set(PyroPrefs.ShowGuidesProp, d_showGuides.isSelected(), false);
        PyroPrefs.set(PyroPrefs.ShowSystemMouseProp, d_showPointer.isSelected(), false);
    }

    // ------------------------------------------------------------------ components

    public JPanel getViewComponent() {
        return d_viewComp;
    }

    public RenderComponent getRenderComp() {
        return d_renderComp;
    }

    public RenderComponent getRenderComponent() {
        return d_renderComp;
    }

    public ScreenshotGenerator getScreenshotGenerator() {
        return d_screenshots;
    }

    public RenderPrefs.Profiles getRenderProfiles() {
        return RenderPrefs.Profiles.getDefault();
    }

    public EltaBexColors getColors() {
        return d_colors;
    }

    public ToolManager getToolManager() {
        return d_toolMgr;
    }

    public DisplayManager getDisplayManager() {
        return d_dispMgr;
    }

    public ClippingManager getClipManager() {
        return d_clipMgr;
    }

    public Floor getActiveFloor() {
        return d_md.getFloorManager().getActive();
    }

    // ------------------------------------------------------------------ modes and cameras

    public ViewModeState getViewMode2d() {
        return d_mode2d;
    }

    public ViewModeState getViewMode3d() {
        return d_mode3d;
    }

    public ViewMode getMode() {
        return d_active.getMode();
    }

    /** Switches between the 2D and the 3D mode; the record mode is not a model view mode. */
    public void setMode(ViewMode mode) {
        // Any other mode, such as the record mode, is ignored and the view stays as it is.
        ViewModeState next = mode == ViewMode.MV_2D ? d_mode2d : mode == ViewMode.MV_3D ? d_mode3d : null;
        if (next == null) return;
        boolean changed = next != d_active;
        d_active = next;
        d_scene.setCamera(next.getCamera());

        // The tool bar is rebuilt on every call: the mode's tool buttons, the tool properties
        // action, then the mode's camera tool bar.
        d_toolbar.removeAll();
        for (Tool t : next.d_tools)
            d_toolbar.add(d_toolMgr.getProps(t).toolbarBtn);
        d_toolbar.add(d_toolProps);
        d_toolbar.addSeparator();
        d_toolbar.add(next.getCameraToolbar(this));
        d_toolbar.revalidate();
        d_toolbar.repaint();

        // A switch between modes always selects the new mode's first tool; within the same mode
        // the current tool is kept if that mode has it.
        if (changed || d_toolMgr.getCurrentTool() == null || !next.d_tools.contains(d_toolMgr.getCurrentTool()))
            d_toolMgr.setCurrentTool(next.d_tools.get(0));
        d_renderComp.repaint();
    }

    /** Shows a saved viewpoint with the navigation tool saved with it. */
    public void setView(Viewpoint cstate, View.NavTool ntool) {
        // The mode is switched first so the saved record goes into the camera of the mode it was
        // saved in.
        if (cstate == null) return;
        setMode(cstate.getViewMode());
        d_active.getCamera().setRecord(cstate.get());
        // A saved tool the mode lacks, such as Orbit in 2D, leaves the current tool unchanged.
        if (ntool != null) {
            for (Tool t : d_active.d_tools)
                if (t instanceof NavTool nt && nt.d_kind.name().equals(ntool.name()))
                    d_toolMgr.setCurrentTool(t);
        }
        d_renderComp.repaint();
    }

    /** Stores the current camera and navigation tool in the views, as part of the undo session. */
    public void taskSaveViewState(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            List<View> views) {
        // Every given view gets the same viewpoint, built from the active camera and mode.
        CameraRecord rec = d_active.getCamera().getRecord();
        ViewMode mode = d_active.getMode();
        ViewPropTask.set(undo, views, View.PROP_CAMERA, (v, i) -> new Viewpoint(rec, mode));
        View.NavTool nav = null;
        // The navigation tool is matched to the saved enum by name; with no navigation tool
        // current, the views' saved tool is left as it was.
        if (d_toolMgr.getCurrentTool() instanceof NavTool nt) {
            for (View.NavTool n : View.NavTool.values())
                if (n.name().equals(nt.d_kind.name())) nav = n;
        }
        if (nav != null) {
            // The lambda needs an effectively final copy of nav, which is assigned in a loop.
            View.NavTool navTool = nav;
            ViewPropTask.set(undo, views, View.PROP_NAV_TOOL, (v, i) -> navTool);
        }
    }

    /**
     * Places the camera on the line through the centre of the bounds, looking along dir, far
     * enough that a sphere around the bounds fits the view times the margin.
     */
    private static void fitCamera(Camera cam, Vector3d dir, Vector3d up, AABox bounds, double margin) {
        Point3d center = new Point3d();
        // With no valid bounds the camera fits a sphere of radius 5 around the origin.
        double radius = 5;
        if (bounds != null && bounds.isValid()) {
            Point3d min = bounds.getMin();
            Point3d max = bounds.getMax();
            center.interpolate(min, max, 0.5);
            // The radius is half the box diagonal, at least 0.5; a box from (0,0,0) to (10,10,0)
            // gives about 7.07, or 7.78 with a margin of 1.1.
            radius = Math.max(0.5, min.distance(max) / 2);
        }
        radius *= margin;
        Vector3d d = new Vector3d(dir);
        // A zero direction falls back to looking along +Y.
        if (d.lengthSquared() == 0) d.set(0, 1, 0);
        d.normalize();
        // Perspective distance is radius over the sine of half the field of view, so 7.78 with a
        // 60 degree view gives about 15.6; orthographic cameras stand 4 radii away.
        double dist = cam instanceof PerspectiveCamera p ? radius / Math.sin(p.getFOV() / 2) : 4 * radius;
        Point3d loc = new Point3d(d);
        loc.scale(-dist);
        loc.add(center);
        // An orthographic camera's view height is set to the sphere's diameter; its distance only
        // decides where the camera stands.
        if (cam instanceof OrthoCamera o) o.setViewHeight(2 * radius);
        Vector3d u = new Vector3d(up);
        Vector3d side = new Vector3d();
        side.cross(d, u);
        // When the direction and up vector are almost parallel, the up vector is replaced by +Y.
        if (side.lengthSquared() < 1e-12) u.set(0, 1, 0);
        cam.lookAt(loc, center, u);
    }

    /**
     * Unions the valid bounds of every selected geometry source, skipping sources whose bounds
     * cannot be computed.
     */
    private AABox getSelectionBounds() {
        AABox box = new AABox();
        for (IPyroGeomSrc src : d_md.getSelectionModel().flattenSel(IPyroGeomSrc.class)) {
            try {
                AABox b = src.getBounds();
                if (b != null && b.isValid()) box.add(b);
            } catch (RuntimeException e) {
                // no usable geometry
            }
        }
        // With nothing usable selected, the clipped bounds of all displays are used, so the
        // selection actions then act like Reset View.
        return box.isValid() ? box : d_clipMgr.getClippedBounds();
    }

    // ------------------------------------------------------------------ grids and snapping

    public SketchGrid getSketchGrid() {
        return d_sketchGrid;
    }

    public double getSketchGridSpacing() {
        return d_sketchGrid.getSpacing();
    }

    public void setSketchGridSpacing(double spacing) {
        // Setting the spacing here does not mark the grid modified; only an edit in the Snap Size
        // dialog does.
        d_sketchGrid.setSpacing(spacing, false);
        d_layer.repaint();
    }

    /** 0: no snapping grid, 1: the sketch grid, 2: the model's meshes. */
    public void setActiveSnapper(int snapper) {
        // Goes through the actions so the group and d_snapper stay in step; any value other than 0
        // or 2, such as 7, selects the sketch grid.
        switch (snapper) {
            case SNAP_NONE -> d_noGrid.setSelected(true);
            case SNAP_MODEL_GRIDS -> d_modelGrids.setSelected(true);
            default -> d_sketchGridAction.setSelected(true);
        }
    }

    public int getCurrentSnapper() {
        return d_snapper;
    }

    /** Asks for the sketch grid spacing in the current length unit. */
    private void editSnapSize() {
        // The field shows the spacing in the current length unit, falling back to metres, while
        // the value kept is always metres.
        IUnitSrc lengthSrc = () -> EltaBex.getApp() != null && EltaBex.getApp().getUnitSystem() != null
                ? EltaBex.getApp().getUnitSystem().getLengthUnit() : SI.METER;
        ValueField<UnitDouble> fld = ValueFields.udFld(getSketchGridSpacing(), SI.METER, lengthSrc);
        Component owner = SwingUtilities.getWindowAncestor(d_renderComp);
        int res = JOptionPane.showConfirmDialog(owner, new Object[] {Intl.intl("Sketch grid spacing:"), fld},
                Intl.intl("Snap Size"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (res != JOptionPane.OK_OPTION) return;
        UnitDouble v = fld.getValue();
        // A cleared field gives NaN, which the check below rejects like zero and negative values;
        // 50 cm gives 0.5.
        double meters = v == null ? Double.NaN : v.getValue(SI.METER);
        // The positive test is written as !(meters > 0) so NaN fails it too; infinity is rejected
        // separately.
        if (!(meters > 0) || Double.isInfinite(meters)) {
            JOptionPane.showMessageDialog(owner, Intl.intl("The spacing must be a positive length."),
                    Intl.intl("Snap Size"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A spacing entered here marks the sketch grid modified.
        d_sketchGrid.setSpacing(meters, true);
        d_layer.repaint();
    }

    // ------------------------------------------------------------------ filters

    public ModelViewFilterProps getFilterProps() {
        // Collects every filter whose action is on.
        EnumSet<Filter> on = EnumSet.noneOf(Filter.class);
        for (Map.Entry<Filter, BooleanAction> e : d_filterActions.entrySet())
            if (e.getValue().isSelected()) on.add(e.getKey());
        return new ModelViewFilterProps(on);
    }

    public void setViewFilters(ModelViewFilterProps props) {
        // Every action is set, on or off, so filters missing from the props are turned off.
        for (Map.Entry<Filter, BooleanAction> e : d_filterActions.entrySet())
            e.getValue().setSelected(props.flags.contains(e.getKey()));
    }

    public void resetFilterProps() {
        setViewFilters(new ModelViewFilterProps(DEFAULT_FILTERS));
    }

    /** Turns on or off every filter that covers objects of the class. */
    public void setViewFilterState(Class<?> cls, boolean on) {
        // Every filter whose types cover the class is set, so one call can change several actions.
        for (Filter f : Filter.values())
            if (f.appliesTo(cls)) d_filterActions.get(f).setSelected(on);
    }

    public List<BooleanAction> getFilterActions() {
        return new ArrayList<>(d_filterActions.values());
    }

    public List<BooleanAction> getClipFilterActions() {
        return List.of(d_enableSectionBoxes, d_showSectionBoxes);
    }

    /**
     * An object is hidden when any filter covering its class is off.
     */
    private boolean isShownByFilters(Object obj) {
        for (Filter f : Filter.values())
            if (f.appliesTo(obj.getClass()) && !d_filterActions.get(f).isSelected()) return false;
        // A shown geometry source must also lie outside what the section box clips away.
        if (obj instanceof IPyroGeomSrc src) {
            try {
                return d_clipMgr.isUnclipped(src.getBounds());
            } catch (RuntimeException e) {
                // A source whose bounds cannot be computed stays shown rather than being clipped.
                return true;
            }
        }
        return true;
    }

    /**
     * Clipping is switched first so the predicate below tests against the current section box
     * state.
     */
    private void applyFilters() {
        d_clipMgr.setEnabled(d_enableSectionBoxes.isSelected());
        d_dispMgr.setFilter(this::isShownByFilters);
        d_renderComp.repaint();
    }

    // ------------------------------------------------------------------ other view actions

    public BooleanAction getEnableSectionBoxesAction() { return d_enableSectionBoxes; }
    public BooleanAction getShowSectionBoxesAction() { return d_showSectionBoxes; }
    public BooleanAction getUseSVNavAction() { return d_useSVNav; }
    public BooleanAction getCutHolesAction() { return d_cutHoles; }
    public MutuallyExclusiveAction getNoGridAction() { return d_noGrid; }
    public MutuallyExclusiveAction getSketchGridAction() { return d_sketchGridAction; }
    public MutuallyExclusiveAction getModelGridsAction() { return d_modelGrids; }
    public guiAction getEditSnapSizeAction() { return d_editSnapSize; }
    public BooleanAction getShowOriginAction() { return d_showOrigin; }
    public BooleanAction getShowGuidesAction() { return d_showGuides; }
    public BooleanAction getShowPointerAction() { return d_showPointer; }
    public guiAction getResetToAllAction() { return d_resetToAll; }
    public guiAction getResetToSelectedAction() { return d_resetToSelected; }
    public guiAction getFillViewAction() { return d_fillView; }

    public boolean isHoleCuttingEnabled() {
        return d_cutHoles.isSelected();
    }

    private void updateCursor() {
        // A crosshair replaces the system pointer while Show Pointer is off.
        d_renderComp.setCursor(d_showPointer.isSelected() ? Cursor.getDefaultCursor()
                : Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    // ------------------------------------------------------------------ model events

    private void update(Events events) {
        // A replaced model counts as a geometry change and also rebuilds the grids and refits both
        // cameras.
        boolean modelChanged = events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED);
        // && binds tighter than ||, so changed objects count only when some change is not a
        // selection change; selecting objects alone does not rebuild the displays.
        boolean geomChanged = modelChanged || events.getEvents(IPyroObject.class).hasAddedObjs()
                || events.getEvents(IPyroObject.class).hasRemovedObjs()
                || events.getEvents(IPyroObject.class).hasChangedObjs()
                        && !events.getEvents(IPyroObject.class).allChangesMatch(c -> c == PyroMod.EVT_SEL);
        if (geomChanged) refreshDisplays();
        // After a model change the grid displays and snap points are rebuilt from scratch;
        // otherwise they apply the events one by one.
        if (modelChanged) {
            d_gridDispMgr.removeAll();
            d_gridDispMgr.addAll();
            d_gridSnapper.removeAll();
            d_gridSnapper.addAll(d_md);
        } else {
            d_gridDispMgr.processEvents(events, new EventResult());
            d_gridSnapper.processEvents(events);
        }
        // Grids follow the active floor after a model change or when the active floor changes.
        if (modelChanged || events.getEvents(FloorManager.class).containsChange(FloorManager.EVT_ACTIVE_FLOOR_CHANGED))
            setGridsActiveFloor();
        // Cameras are refit only for a new model, so ordinary edits keep the user's view.
        if (modelChanged) {
            d_mode2d.resetToDefault(d_clipMgr.getClippedBounds());
            d_mode3d.resetToDefault(d_clipMgr.getClippedBounds());
        }
    }

    /** The meshes' displays and snapping points follow the active floor. */
    private void setGridsActiveFloor() {
        Floor fl = getActiveFloor();
        d_gridDispMgr.setActiveFloor(fl);
        d_gridSnapper.setActiveFloor(fl);
    }

    /** The meshes' displays. */
    public GridDisplayManager getGridDisplayManager() {
        return d_gridDispMgr;
    }

    /** The snapping points of the model's meshes; shown while Model Grids is the snapping grid. */
    public CompositeModelGridSnapper getModelGridSnapper() {
        return d_gridSnapper;
    }

    private void refreshDisplays() {
        // With no views, no active view or an empty section box, clipping gets a null box.
        SectionBox sbox = null;
        if (d_md.getViews() != null && d_md.getViews().getActiveView() != null)
            sbox = d_md.getViews().getActiveView().get(View.PROP_SECTION_BOX);
        AABox box = null;
        if (sbox != null && sbox.get() != null)
            box = sbox.get().getBoundingBox(new AABox());
        // The section box is set before the displays are refiltered, since the filter asks the
        // clipping manager.
        d_clipMgr.setSectionBox(box);
        // Every geometry source in the model hierarchy gets a display, replacing the previous set.
        d_dispMgr.setAll(Hierarchy.flatten(d_md.getMembers(), IPyroGeomSrc.class));
        applyFilters();
    }

    // ------------------------------------------------------------------ navigation tools

    private enum NavKind {
        ORBIT, ROAM, PAN, ZOOM, ZOOM_BOX;

        /**
         * Maps each kind to the tool name it is registered under.
         */
        String toolName() {
            return switch (this) {
                case ORBIT -> ToolNames.ORBIT;
                case ROAM -> ToolNames.ROAM;
                case PAN -> ToolNames.PAN;
                case ZOOM -> ToolNames.ZOOM;
                case ZOOM_BOX -> ToolNames.ZOOM_BOX;
            };
        }
    }

    /** Moves the active camera with mouse drags; the wheel zooms with every navigation tool. */
    private class NavTool extends MouseAdapter implements Tool {
        /**
         * d_last drives drags; d_start marks the zoom box corner and is read by the overlay.
         */
        private final NavKind d_kind;
        private Point d_last;
        private Point d_start;

        NavTool(NavKind kind) {
            d_kind = kind;
        }

        @Override
        public void activate() {
            // Listens only while current, so a tool that is not current does not react to the
            // mouse.
            d_renderComp.addMouseListener(this);
            d_renderComp.addMouseMotionListener(this);
            d_renderComp.addMouseWheelListener(this);
        }

        @Override
        public void deactivate() {
            d_renderComp.removeMouseListener(this);
            d_renderComp.removeMouseMotionListener(this);
            d_renderComp.removeMouseWheelListener(this);
            // Clearing the start stops the overlay from drawing a stale zoom box.
            d_start = null;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            d_last = e.getPoint();
            d_start = e.getPoint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // No press was seen while this tool was current, so the drag has no start.
            if (d_last == null) return;
            int dx = e.getX() - d_last.x;
            int dy = e.getY() - d_last.y;
            d_last = e.getPoint();
            Camera cam = d_active.getCamera();
            switch (d_kind) {
                case ORBIT -> orbit(cam, dx, dy);
                case ROAM -> roam(cam, dx, dy);
                case PAN -> pan(cam, dx, dy);
                // Drag size sets the factor: 10 pixels down gives about 1.105 (out) and 10 up
                // about 0.905 (in).
                case ZOOM -> zoom(cam, Math.pow(1.01, dy));
                // The zoom box changes nothing while dragging; the overlay draws the box.
                case ZOOM_BOX -> { }
            }
            d_layer.repaint();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Boxes 2 pixels or less in either side are ignored as clicks.
            if (d_kind == NavKind.ZOOM_BOX && d_start != null) {
                Rectangle r = rect(d_start, e.getPoint());
                if (r.width > 2 && r.height > 2 && d_renderComp.getHeight() > 0) {
                    Camera cam = d_active.getCamera();
                    // First pans the box centre to the view centre: in an 800 by 600 view a box
                    // centred at (500,200) pans by (-100,100).
                    pan(cam, d_renderComp.getWidth() / 2 - (int) r.getCenterX(),
                            d_renderComp.getHeight() / 2 - (int) r.getCenterY());
                    // Then zooms by the larger of the two ratios so the whole box stays visible: a
                    // 200 by 100 box gives max(0.25, 0.167) = 0.25.
                    zoom(cam, Math.max(r.width / (double) d_renderComp.getWidth(),
                            r.height / (double) d_renderComp.getHeight()));
                }
            }
            d_start = null;
            d_last = null;
            d_layer.repaint();
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // Each wheel notch away from the user (negative rotation) zooms in by 1/1.1, and each
            // notch toward the user zooms out by 1.1.
            zoom(d_active.getCamera(), Math.pow(1.1, e.getPreciseWheelRotation()));
            d_layer.repaint();
        }

        /**
         * Rotates the camera about its reference point, which stays fixed.
         */
        private void orbit(Camera cam, int dx, int dy) {
            Point3d ref = cam.getReference();
            Vector3d eye = new Vector3d();
            eye.sub(cam.getLocation(), ref);
            Vector3d up = cam.getUp();
            Matrix3d rot = new Matrix3d();
            // Horizontal drag turns about the world Z axis at 0.01 radians per pixel, so 100
            // pixels is about 57 degrees.
            rot.set(new AxisAngle4d(0, 0, 1, -dx * 0.01));
            rot.transform(eye);
            rot.transform(up);
            Vector3d right = new Vector3d();
            right.cross(eye, up);
            // Vertical drag tilts about the camera's right axis; the tilt is skipped when eye and
            // up are parallel, giving no axis.
            if (right.lengthSquared() > 0) {
                right.normalize();
                rot.set(new AxisAngle4d(right, dy * 0.01));
                rot.transform(eye);
                rot.transform(up);
            }
            Point3d loc = new Point3d(ref);
            loc.add(eye);
            cam.lookAt(loc, ref, up);
        }

        /**
         * Turns the look direction about world Z and walks along it, keeping the distance to the
         * reference.
         */
        private void roam(Camera cam, int dx, int dy) {
            Point3d loc = cam.getLocation();
            Vector3d look = new Vector3d();
            look.sub(cam.getReference(), loc);
            Matrix3d rot = new Matrix3d();
            // Turning is half as fast as orbiting: 0.005 radians per pixel.
            rot.set(new AxisAngle4d(0, 0, 1, -dx * 0.005));
            rot.transform(look);
            Vector3d step = new Vector3d(look);
            // Dragging up (negative dy) moves forward: 10 pixels move the camera a tenth of the
            // distance to its reference.
            step.scale(-dy * 0.01);
            loc.add(step);
            // The reference moves with the camera so the look vector is unchanged.
            Point3d ref = new Point3d(loc);
            ref.add(look);
            cam.lookAt(loc, ref, cam.getUp());
        }

        /**
         * Slides location and reference together so the image follows the mouse while the look
         * direction stays the same.
         */
        private void pan(Camera cam, int dx, int dy) {
            Vector3d view = cam.getViewVector();
            Vector3d up = cam.getUp();
            Vector3d right = new Vector3d();
            right.cross(view, up);
            // No sideways axis exists when the view and up vectors are parallel, so nothing moves.
            if (right.lengthSquared() == 0) return;
            right.normalize();
            Vector3d trueUp = new Vector3d();
            trueUp.cross(right, view);
            double h = Math.max(1, d_renderComp.getHeight());
            // World units per pixel: for an orthographic camera with view height 20 in a 400 pixel
            // view, 0.05, so a 10 pixel drag moves 0.5; a perspective camera uses the height
            // visible at the reference distance.
            double worldPerPixel = cam instanceof OrthoCamera o ? o.getViewHeight() / h
                    : cam.getLocation().distance(cam.getReference()) * 2 * Math.tan(((PerspectiveCamera) cam).getFOV() / 2) / h;
            Vector3d move = new Vector3d();
            move.scaleAdd(-dx * worldPerPixel, right, move);
            move.scaleAdd(dy * worldPerPixel, trueUp, move);
            Point3d loc = cam.getLocation();
            Point3d ref = cam.getReference();
            // location and reference are separate points from the camera, which lookAt then
            // applies.
            loc.add(move);
            ref.add(move);
            cam.lookAt(loc, ref, up);
        }

        /**
         * A factor below 1 zooms in and above 1 zooms out.
         */
        private void zoom(Camera cam, double factor) {
            if (cam instanceof OrthoCamera o) {
                // The orthographic view height never drops below 0.001.
                o.setViewHeight(Math.max(1e-3, o.getViewHeight() * factor));
                return;
            }
            Point3d ref = cam.getReference();
            Vector3d eye = new Vector3d();
            eye.sub(cam.getLocation(), ref);
            // A perspective zoom that would bring the camera closer than 0.001 to its reference is
            // refused, leaving the camera where it is.
            if (eye.length() * factor < 1e-3) return;
            eye.scale(factor);
            Point3d loc = new Point3d(ref);
            loc.add(eye);
            cam.lookAt(loc, ref, cam.getUp());
        }
    }

    /**
     * Builds a rectangle from any two corners: (50,80) and (20,30) give x 20, y 30, width 30,
     * height 50.
     */
    private static Rectangle rect(Point a, Point b) {
        return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
    }

    /** Draws the 2D overlays (origin, mouse guides, zoom box) over the render surface. */
    private class OverlayUI extends LayerUI<RenderComponent> {
        private static final long serialVersionUID = 1L;

        @Override
        public void installUI(JComponent c) {
            // Without this mask the layer UI would get no mouse events, since they go to the
            // render component inside the layer.
            super.installUI(c);
            ((JLayer<?>) c).setLayerEventMask(java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK
                    | java.awt.AWTEvent.MOUSE_EVENT_MASK);
        }

        @Override
        protected void processMouseMotionEvent(MouseEvent e, JLayer<? extends RenderComponent> l) {
            // Stores the point in layer coordinates, which the overlay paints in.
            d_mouse = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), l);
            l.repaint();
        }

        @Override
        protected void processMouseEvent(MouseEvent e, JLayer<? extends RenderComponent> l) {
            // Only leaving the view matters here: it clears the guides.
            if (e.getID() == MouseEvent.MOUSE_EXITED) {
                d_mouse = null;
                l.repaint();
            }
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
            // Draws on a copy so colour and stroke changes do not leak to other painting; the copy
            // is disposed in finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setColor(Color.GRAY);
                if (d_showOrigin.isSelected() && d_active == d_mode2d) {
                    Point o = toScreen(new Point3d(), c);
                    if (o != null) {
                        g2.setStroke(new BasicStroke(2));
                        g2.setColor(Color.RED);
                        g2.drawLine(o.x, o.y, o.x + 20, o.y);
                        g2.setColor(Color.GREEN.darker());
                        g2.drawLine(o.x, o.y, o.x, o.y - 20);
                    }
                }
                // Dashed lines, 4 pixels on and 4 off, through the mouse across the whole view.
                if (d_showGuides.isSelected() && d_mouse != null) {
                    g2.setColor(Color.LIGHT_GRAY);
                    g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {4, 4}, 0));
                    g2.drawLine(0, d_mouse.y, c.getWidth(), d_mouse.y);
                    g2.drawLine(d_mouse.x, 0, d_mouse.x, c.getHeight());
                }
                // The zoom box runs from the press point to the current mouse position, only while
                // the zoom box tool is dragging.
                if (d_toolMgr.getCurrentTool() instanceof NavTool nt && nt.d_kind == NavKind.ZOOM_BOX
                        && nt.d_start != null && d_mouse != null) {
                    Rectangle r = rect(nt.d_start, d_mouse);
                    g2.setColor(Color.DARK_GRAY);
                    g2.setStroke(new BasicStroke(1));
                    g2.drawRect(r.x, r.y, r.width, r.height);
                }
            } finally {
                g2.dispose();
            }
        }

        /** Projects a point with the 2D camera; null for the 3D camera. */
        private Point toScreen(Point3d p, JComponent c) {
            // Also null when the view has no height or the camera's up vector is parallel to its
            // view.
            if (!(d_active.getCamera() instanceof OrthoCamera cam) || c.getHeight() == 0) return null;
            Vector3d view = cam.getViewVector();
            Vector3d up = cam.getUp();
            Vector3d right = new Vector3d();
            right.cross(view, up);
            if (right.lengthSquared() == 0) return null;
            right.normalize();
            Vector3d trueUp = new Vector3d();
            trueUp.cross(right, view);
            Vector3d rel = new Vector3d();
            rel.sub(p, cam.getReference());
            // Pixels per world unit: a 600 pixel view with view height 30 gives 20.
            double scale = c.getHeight() / cam.getViewHeight();
            // The offset from the reference along right and true up is scaled from the view
            // centre, and y is subtracted since screen y grows downward; 2 units right lands at
            // width/2 + 40.
            return new Point((int) Math.round(c.getWidth() / 2.0 + rel.dot(right) * scale),
                    (int) Math.round(c.getHeight() / 2.0 - rel.dot(trueUp) * scale));
        }
    }
}
