package eltabex.mv.tools;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.scene3d.tools.IToggleListener;
import thunderheadeng.scene3d.tools.MouseHistory;

/**
 * Base of the tools that draw new objects from clicked points. Mouse moves and clicks become
 * points of the click history (projected onto the working plane z = LOCATION and snapped to the
 * controller's grid); subclasses turn the history into preview geometry and text under ids, which
 * the listeners (the draw tool bridge) show, and on finish commit. Escape cancels, the space bar
 * toggles the tool's mode, a right click shows the tool's actions.
 */
public abstract class ADrawTool implements Tool, IAdvancedTool {
    /** Hears the previews and the end of a drawing. */
    public interface Listener {
        void updateProps();

        void updateGeom(int id, IGeomNode geom, IPropsSrc displayProps);

        void updateText(int id, IDisplayableTextSrc text, IPropsSrc displayProps);

        void remove(int id);

        void doFinish(boolean commit);
    }

    /** What a drawing tool needs from the view beyond the render component and camera. */
    public interface IDrawController extends IToolController {
        /** @return the model's length unit and the unit lengths are shown in */
        Unit<?>[] getLengthUnits();

        /** @return the spacing points snap to in model units (0 for none) */
        default double getSnapSpacing() {
            return 0;
        }
    }

    /** Fills a tool menu. */
    public interface IMenuBuilder {
        void add(Action action);

        void addSeparator();

        /** Adds on/off actions of which exactly one is on. */
        void addMutuallyExclusive(BooleanAction... actions);
    }

    private final IToolController d_ctl;
    private DrawProps d_props;
    private final DrawProps.GeomSpace d_space;
    private final MouseHistory d_history = new MouseHistory();
    /**
     * Copy-on-write lists, so a listener can add or remove listeners during a fire without a
     * ConcurrentModificationException; each fire walks a snapshot.
     */
    private final List<Listener> d_listeners = new CopyOnWriteArrayList<>();
    private final List<IToggleListener> d_toggleListeners = new CopyOnWriteArrayList<>();
    private final Map<String, BiConsumer<ADrawTool, IMenuBuilder>> d_menus = new HashMap<>();
    /**
     * Counts nested pauseRepaint calls; while it is above zero, repaints are only recorded in
     * d_repaintWanted and run once at the last resume.
     */
    private int d_repaintPause;
    private boolean d_repaintWanted;
    /**
     * Set by a left-button drag and passed with the following release; it is cleared on every left
     * release and on reset.
     */
    private boolean d_dragging;

    private final MouseAdapter d_mouse = new MouseAdapter() {
        @Override
        public void mouseMoved(MouseEvent e) {
            Point3d p = toModel(e);
            // Hover points are added only after a first point exists, so moving the mouse alone
            // never starts a drawing.
            if (p != null && d_history.size() > 0)
                d_history.addPoint(p, false);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Only drags with the left button held add points; drags with other buttons are
            // ignored.
            if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 0)
                return;
            Point3d p = toModel(e);
            if (p != null) {
                d_dragging = true;
                d_history.addPoint(p, false, true);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Platforms differ on whether the popup trigger comes with the press or the release,
            // so both handlers check for it.
            if (e.isPopupTrigger()) {
                showMenu(e);
                return;
            }
            // Only left-button releases place points.
            if (e.getButton() != MouseEvent.BUTTON1)
                return;
            Point3d p = toModel(e);
            if (p != null)
                d_history.addPoint(p, true, d_dragging);
            // Cleared even when the release hit no model point, so the next click is not taken as
            // the end of a drag.
            d_dragging = false;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger())
                showMenu(e);
        }
    };

    private final KeyAdapter d_keys = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            ADrawTool.this.keyPressed(e);
        }
    };

    protected ADrawTool(IToolController ctl, DrawProps props, DrawProps.GeomSpace space) {
        d_ctl = ctl;
        d_props = props;
        d_space = space;
        // The subclass is registered from this constructor, before its own fields are set; the
        // history is still empty, so it gets no call yet.
        if (this instanceof MouseHistory.IListener l)
            d_history.addListener(l);
    }

    /** @return the kind of geometry the tool draws (null if it is not fixed) */
    public Class getGeomType() {
        return null;
    }

    public DrawProps.GeomSpace getGeomSpace() {
        return d_space;
    }

    public DrawProps getProps() {
        return d_props;
    }

    /** Takes new properties; the previews are remade with them. */
    public void setProps(DrawProps props) {
        d_props = props;
        for (Listener l : d_listeners)
            l.updateProps();
    }

    public MouseHistory getClickHistory() {
        return d_history;
    }

    /**
     * Each call without an IDrawController builds a new adapter with model units plus meters and
     * no snapping, so don't compare results by identity.
     */
    public IDrawController getModelView() {
        if (d_ctl instanceof IDrawController c)
            return c;
        return new IDrawController() {
            @Override
            public Component getRenderComponent() {
                return d_ctl == null ? null : d_ctl.getRenderComponent();
            }

            @Override
            public Camera getCamera() {
                return d_ctl == null ? null : d_ctl.getCamera();
            }

            @Override
            public Unit<?>[] getLengthUnits() {
                // Index 0 is the model unit and index 1 the display unit; the line tool labels
                // lengths with index 1.
                return new Unit<?>[] { Geometry.LU, SI.METER };
            }
        };
    }

    public void addListener(Listener l) {
        d_listeners.add(l);
    }

    public void removeListener(Listener l) {
        d_listeners.remove(l);
    }

    @Override
    public void addToggleListener(IToggleListener l) {
        d_toggleListeners.add(l);
    }

    @Override
    public void removeToggleListener(IToggleListener l) {
        d_toggleListeners.remove(l);
    }

    /** Switches the tool's mode (e.g. the wall alignment). */
    public void toggle() {
        for (IToggleListener l : d_toggleListeners)
            l.toolToggled(this);
    }

    public void setMenuBuilder(String key, BiConsumer<ADrawTool, IMenuBuilder> builder) {
        d_menus.put(key, builder);
    }

    /** @return the menu with the given key filled by the tool, or null if the tool has none */
    public JPopupMenu buildMenu(String key) {
        BiConsumer<ADrawTool, IMenuBuilder> b = d_menus.get(key);
        if (b == null)
            return null;
        JPopupMenu menu = new JPopupMenu();
        b.accept(this, new IMenuBuilder() {
            @Override
            public void add(Action action) {
                menu.add(new JMenuItem(action));
            }

            @Override
            public void addSeparator() {
                // A separator is never put at the top of a still empty menu.
                if (menu.getComponentCount() > 0)
                    menu.addSeparator();
            }

            @Override
            public void addMutuallyExclusive(BooleanAction... actions) {
                // Each call gets its own group, so its actions exclude only one another, not those
                // of other calls.
                ButtonGroup group = new ButtonGroup();
                for (BooleanAction a : actions) {
                    JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
                    group.add(item);
                    menu.add(item);
                }
            }
        });
        return menu;
    }

    private void showMenu(MouseEvent e) {
        JPopupMenu m = buildMenu(PyroToolHooks.Menu.TOOL_ACTIONS.key);
        // A menu without items is not shown, so a right click then does nothing.
        if (m != null && m.getComponentCount() > 0)
            m.show(e.getComponent(), e.getX(), e.getY());
    }

    // --- preview events

    protected void fireUpdate(int id, IGeomNode geom, IPropsSrc displayProps) {
        for (Listener l : d_listeners)
            l.updateGeom(id, geom, displayProps);
    }

    /**
     * Text previews always go out with null display props.
     */
    protected void fireUpdate(int id, IDisplayableTextSrc text) {
        for (Listener l : d_listeners)
            l.updateText(id, text, null);
    }

    protected void fireRemove(int id) {
        for (Listener l : d_listeners)
            l.remove(id);
    }

    protected void fireFinish(boolean commit) {
        for (Listener l : d_listeners)
            l.doFinish(commit);
    }

    // --- tool

    @Override
    public void activate() {
        Component c = d_ctl == null ? null : d_ctl.getRenderComponent();
        if (c != null) {
            // Without a controller or render component the tool gets no input, but reset still
            // runs and clears any earlier drawing.
            c.addMouseListener(d_mouse);
            c.addMouseMotionListener(d_mouse);
            c.addKeyListener(d_keys);
        }
        reset();
    }

    @Override
    public void deactivate() {
        // Resets while the listeners are still attached, so subclass resets can remove their
        // previews and the status is updated before input stops.
        reset();
        Component c = d_ctl == null ? null : d_ctl.getRenderComponent();
        if (c != null) {
            c.removeMouseListener(d_mouse);
            c.removeMouseMotionListener(d_mouse);
            c.removeKeyListener(d_keys);
        }
    }

    /** Ends the drawing; subclasses fire finish first. The tool is then ready for a new drawing. */
    @Override
    public void finish() {
        // Subclasses fire finish before calling this, so listeners see the result before the
        // history is cleared.
        reset();
    }

    /** Drops the points of the drawing in progress. */
    @Override
    public void reset() {
        // The history is cleared before the status is updated, so the status text is the one for
        // an empty drawing.
        d_history.clear();
        d_dragging = false;
        updateStatusMessage();
        repaintSurface();
    }

    /** @return whether points are projected onto the working plane */
    protected boolean getSnapToWorkingPlane() {
        return true;
    }

    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
            // Finish is fired with commit false before the reset, so listeners drop the drawing,
            // and the subclass reset then removes the previews.
            case KeyEvent.VK_ESCAPE -> {
                fireFinish(false);
                reset();
            }
            // Key events come only while the render component has the keyboard focus.
            case KeyEvent.VK_SPACE -> toggle();
            default -> {
            }
        }
    }

    /**
     * Each pause must be matched by one resumeRepaint; nested pauses are allowed.
     */
    protected void pauseRepaint() {
        d_repaintPause++;
    }

    protected void resumeRepaint(boolean repaintNow) {
        // Extra resumes never take the count below zero.
        if (d_repaintPause > 0)
            d_repaintPause--;
        // Repaints once at the last resume, if a repaint was asked for meanwhile or repaintNow is
        // set.
        if (d_repaintPause == 0 && (repaintNow || d_repaintWanted)) {
            d_repaintWanted = false;
            repaintSurface();
        }
    }

    protected void repaintSurface() {
        // While paused, the repaint is only recorded; it happens at the last resume.
        if (d_repaintPause > 0) {
            d_repaintWanted = true;
            return;
        }
        if (d_ctl != null && d_ctl.getRenderComponent() != null)
            d_ctl.repaintSurface();
    }

    protected String getStatusMessage() {
        // Only committed points count, so hover points never change the text.
        return d_history.committedSize() == 0 ? "Click to place the first point." : "Click the next point; Enter finishes, Escape cancels.";
    }

    protected void updateStatusMessage() {
        if (d_ctl != null)
            d_ctl.setStatusMessage(getStatusMessage());
    }

    // --- mouse to model

    /** @return the height of the working plane, in model units */
    protected double getWorkingPlaneZ() {
        // With no props or no LOCATION value the plane is z = 0; LOCATION is converted to model
        // units.
        return d_props == null || d_props.get(DrawProps.LOCATION) == null ? 0
                : d_props.get(DrawProps.LOCATION).getValue(Geometry.LU);
    }

    /** @return the model point under the mouse on the working plane (snapped), or null if there is none */
    protected Point3d toModel(MouseEvent e) {
        Component c = d_ctl == null ? null : d_ctl.getRenderComponent();
        Camera cam = d_ctl == null ? null : d_ctl.getCamera();
        // A zero height would divide by zero in the focal length and in the ortho scale below.
        if (c == null || cam == null || c.getHeight() == 0)
            return null;
        Vector3d view = cam.getViewVector();
        Vector3d up = cam.getUp();
        Vector3d right = new Vector3d();
        right.cross(view, up);
        // The cross product is zero when the view vector is parallel to up, or either is zero;
        // there is then no screen frame and no point.
        if (right.lengthSquared() == 0)
            return null;
        right.normalize();
        Vector3d trueUp = new Vector3d();
        // Rebuilds up at right angles to the view, so a tilted up vector does not skew the ray.
        trueUp.cross(right, view);
        trueUp.normalize();
        Vector3d dir = new Vector3d(view);
        dir.normalize();
        // Pixel offset from the component's center with y flipped, since Swing y grows downward;
        // e.g. 800x600, click (500, 100) gives sx 100, sy 200.
        double sx = e.getX() - c.getWidth() / 2.0, sy = c.getHeight() / 2.0 - e.getY();
        Point3d origin;
        if (cam instanceof PerspectiveCamera p) {
            // Focal distance in pixels; getFOV is passed to Math.tan, which takes radians. E.g.
            // 600 px high and 90 degrees gives f = 300.
            double f = c.getHeight() / 2.0 / Math.tan(p.getFOV() / 2);
            origin = cam.getLocation();
            dir.scale(f);
            // The ray runs from the eye through the clicked pixel: f along the view, sx along
            // right, sy along up.
            dir.scaleAdd(sx, right, dir);
            dir.scaleAdd(sy, trueUp, dir);
            dir.normalize();
        } else {
            // Pixels per model unit; e.g. 600 px over a view height of 30 gives 20, so sx 100 is 5
            // units right. Other cameras use a view height of 1.
            double scale = c.getHeight() / (cam instanceof OrthoCamera o ? o.getViewHeight() : 1);
            origin = cam.getReference();
            origin.scaleAdd(sx / scale, right, origin);
            origin.scaleAdd(sy / scale, trueUp, origin);
        }
        double z = getWorkingPlaneZ();
        Point3d hit;
        // A ray parallel to the plane never meets it; its origin is taken instead and snap then
        // moves it onto the plane.
        if (Math.abs(dir.z) < 1e-9) {
            hit = new Point3d(origin);
        } else {
            // t may be negative, so a plane behind the camera still gives a point.
            double t = (z - origin.z) / dir.z;
            hit = new Point3d(origin);
            hit.scaleAdd(t, dir, hit);
        }
        return snap(hit);
    }

    /** @return the point on the controller's snap grid nearest to p (p itself if there is no grid) */
    protected Point3d snap(Point3d p) {
        // Snapping changes p in place and also returns it.
        double s = getModelView().getSnapSpacing();
        if (s > 0) {
            // Rounds x and y to the nearest multiple of the spacing; e.g. spacing 0.5 turns 1.26
            // into 1.5. z is never rounded.
            p.x = Math.round(p.x / s) * s;
            p.y = Math.round(p.y / s) * s;
        }
        if (getSnapToWorkingPlane())
            p.z = getWorkingPlaneZ();
        return p;
    }
}
