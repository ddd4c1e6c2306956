/*
 * Shows a point preview under the mouse and turns a click into a placed point. Each history point
 * replaces the id 0 preview, and a committed point ends the drawing through finish, which reports
 * whether anything was placed.
 */
package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;

import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.MouseHistory;

/**
 * Places a point on the working plane (devices, particles, HVAC nodes, zones). Id 0 carries the
 * point under the mouse; a click finishes.
 */
public class DrawPointGeomTool extends ADrawTool implements MouseHistory.IListener {
    private Point d_point;

    public DrawPointGeomTool(IToolController ctl, DrawProps props) {
        super(ctl, props, DrawProps.GeomSpace.S2D);
    }

    @Override
    public Class getGeomType() {
        return Point.class;
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        // Takes the newest point, committed or not, so the preview follows the mouse once the
        // history has a point.
        List<Point3d> pts = history.getAllPoints();
        d_point = new Point(pts.get(pts.size() - 1));
        fireUpdate(0, GeomNodeUtil.newNode(d_point), null);
        repaintSurface();
        if (p.committed)
            finish();
    }

    @Override
    protected String getStatusMessage() {
        return Intl.intl("Click to place the point; Escape cancels.");
    }

    @Override
    public void finish() {
        getClickHistory().finalizePoints();
        // Commits only when at least one click was committed and a point exists; super.finish then
        // runs reset, which removes the preview.
        fireFinish(getClickHistory().committedSize() > 0 && d_point != null);
        super.finish();
    }

    @Override
    public void reset() {
        fireRemove(0);
        d_point = null;
        super.reset();
    }
}
