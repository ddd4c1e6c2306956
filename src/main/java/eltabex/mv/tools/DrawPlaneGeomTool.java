package eltabex.mv.tools;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.MouseHistory;

/**
 * Draws on the working plane: two points give an axis-aligned rectangle (id 0, for vents and
 * similar planar objects). Every clicked point also gives a cutting plane normal to the chosen
 * axis (AXIS, X when automatic) through it, used to split meshes. Enter finishes.
 */
public class DrawPlaneGeomTool extends ADrawTool implements MouseHistory.IListener {
    private AARectangle d_rect;

    public DrawPlaneGeomTool(IToolController ctl, DrawProps props) {
        super(ctl, props, DrawProps.GeomSpace.S2D);
    }

    @Override
    public Class getGeomType() {
        return AARectangle.class;
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        update();
        if (p.committed && history.committedSize() >= 2 && d_rect != null)
            finish();
    }

    private void update() {
        fireRemove(0);
        d_rect = null;
        List<Point3d> pts = getClickHistory().getAllPoints();
        if (pts.size() >= 2) {
            Point3d a = pts.get(0), b = pts.get(pts.size() - 1);
            // Both corners are moved onto the working plane before the rectangle is built, with a
            // tolerance of 1e-9.
            d_rect = AARectangle.construct(new Point3d(a.x, a.y, getWorkingPlaneZ()),
                    new Point3d(b.x, b.y, getWorkingPlaneZ()), 1e-9, false);
            // construct may return null, and then there is no preview.
            if (d_rect != null)
                fireUpdate(0, GeomNodeUtil.newNode(d_rect), null);
        }
        updateStatusMessage();
        repaintSurface();
    }

    /** @return the rectangle drawn so far, or null */
    public AARectangle getRectangle() {
        return d_rect;
    }

    /** @return one plane per clicked point, normal to the chosen axis */
    public List<Plane3d> getPlanes() {
        Geometry.Axis axis = getProps().get(DrawProps.AXIS);
        // Only Y and Z are picked out; X or no axis (automatic) gives the X normal.
        Vector3d n = axis == Geometry.Axis.Y ? new Vector3d(0, 1, 0)
                : axis == Geometry.Axis.Z ? new Vector3d(0, 0, 1) : new Vector3d(1, 0, 0);
        List<Plane3d> planes = new ArrayList<>();
        // Only committed points give planes; the hover point never does.
        for (MouseHistory.Point p : getClickHistory().getHistory())
            if (p.committed)
                planes.add(new Plane3d(p.snap, n));
        return planes;
    }

    @Override
    public void finish() {
        getClickHistory().finalizePoints();
        update();
        // Commits if there is a rectangle or at least one plane, so one click then Enter still
        // commits a cutting plane.
        fireFinish(d_rect != null || !getPlanes().isEmpty());
        super.finish();
    }

    @Override
    public void reset() {
        fireRemove(0);
        d_rect = null;
        super.reset();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        super.keyPressed(e);
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
            finish();
    }
}
