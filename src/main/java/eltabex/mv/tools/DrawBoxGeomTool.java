package eltabex.mv.tools;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.UnitDouble;

/**
 * Draws a box from two opposite corners on the working plane; the box rises from the plane by the
 * height property the tool was made with (HEIGHT for blocks, THICKNESS for slabs). Id 0 carries
 * the box. The second click (or a drag) finishes.
 */
public class DrawBoxGeomTool extends ADrawTool implements MouseHistory.IListener {
    private final DrawProps.Prop<UnitDouble> d_heightProp;
    private AABoxGeom d_box;

    public DrawBoxGeomTool(IToolController ctl, DrawProps props, DrawProps.Prop<UnitDouble> heightProp) {
        super(ctl, props, DrawProps.GeomSpace.S3D);
        d_heightProp = heightProp;
    }

    @Override
    public Class getGeomType() {
        return AABoxGeom.class;
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        update();
        // Finishes only on a committed second point that gives a real box; a click that leaves the
        // box flat keeps the tool waiting.
        if (p.committed && history.committedSize() >= 2 && d_box != null)
            finish();
    }

    /** The box spanned by two corners on the plane z0, of the given height (negative heights go down). */
    public static AABoxGeom newBox(Point3d a, Point3d b, double z0, double height) {
        return new AABoxGeom(new Point3d(a.x, a.y, z0), new Point3d(b.x, b.y, z0 + height));
    }

    private void update() {
        // The old preview is removed first, so a flat point set leaves no preview.
        fireRemove(0);
        d_box = null;
        List<Point3d> pts = getClickHistory().getAllPoints();
        if (pts.size() >= 2) {
            // Only the first and last points count; the last may be the hover point.
            Point3d a = pts.get(0), b = pts.get(pts.size() - 1);
            UnitDouble h = getProps().get(d_heightProp);
            double height = h == null ? 0 : h.getValue(Geometry.LU);
            // Equal x or y, or a zero height, would give a box with no volume, so no box and no
            // preview are made.
            if (a.x != b.x && a.y != b.y && height != 0) {
                d_box = newBox(a, b, getWorkingPlaneZ(), height);
                fireUpdate(0, GeomNodeUtil.newNode(d_box), null);
            }
        }
        updateStatusMessage();
        repaintSurface();
    }

    /** @return the property that gives the box's height */
    public DrawProps.Prop<UnitDouble> getHeightProp() {
        return d_heightProp;
    }

    public AABoxGeom getBox() {
        return d_box;
    }

    @Override
    public void finish() {
        // Points are finalized before the last update so the committed box comes from them; commit
        // is true only if a box exists.
        getClickHistory().finalizePoints();
        update();
        fireFinish(d_box != null);
        super.finish();
    }

    @Override
    public void reset() {
        fireRemove(0);
        d_box = null;
        super.reset();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Enter finishes at any time; with fewer than two points there is no box, so listeners get
        // commit false.
        super.keyPressed(e);
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
            finish();
    }
}
