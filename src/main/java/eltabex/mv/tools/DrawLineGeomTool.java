package eltabex.mv.tools;

import java.awt.Color;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.scene3d.tools.MouseHistory;

/**
 * Draws a line between two points on the working plane (HVAC ducts; with no object to make, it
 * measures). Id 0 carries the line and id 1 its length label; the second click finishes, and the
 * status line then keeps the length measured.
 */
public class DrawLineGeomTool extends ADrawTool implements MouseHistory.IListener {
    private LineSeg d_line;
    /**
     * Reset leaves d_length alone, so the status line keeps the last measured length after a
     * drawing ends.
     */
    private Double d_length;

    public DrawLineGeomTool(IToolController ctl, DrawProps props) {
        super(ctl, props, DrawProps.GeomSpace.S2D);
    }

    @Override
    public Class getGeomType() {
        return LineSeg.class;
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        update();
        // Finishes only on a committed second point that differs from the first.
        if (p.committed && history.committedSize() >= 2 && d_line != null)
            finish();
    }

    private void update() {
        fireRemove(0);
        fireRemove(1);
        d_line = null;
        List<Point3d> pts = getClickHistory().getAllPoints();
        // Equal end points give no line and no label.
        if (pts.size() >= 2 && !pts.get(0).equals(pts.get(pts.size() - 1))) {
            d_line = new LineSeg(pts.get(0), pts.get(pts.size() - 1));
            d_length = d_line.p1.distance(d_line.p2);
            fireUpdate(0, GeomNodeUtil.newNode(d_line), null);
            // The label sits at the midpoint and shows the length in the display unit.
            fireUpdate(1, IDimensionLabelSrc.getLabelTextSrc(List.of(Util3D.getMidpointAndDist(d_line.p1, d_line.p2)),
                    getModelView().getLengthUnits()[1], Color.GREEN));
        }
        updateStatusMessage();
        repaintSurface();
    }

    /** @return the length of the line drawn last (in model units), or null before the first */
    public Double getLength() {
        return d_length;
    }

    @Override
    protected String getStatusMessage() {
        // The distance shows only while no point is committed, that is after a drawing ends and
        // before the next click.
        if (getClickHistory().committedSize() == 0 && d_length != null)
            return Intl.intl("Distance:") + " " + IDimensionLabelSrc.newLabel(new Point3d(), d_length,
                    getModelView().getLengthUnits()[1], Color.GREEN, null).text;
        return super.getStatusMessage();
    }

    @Override
    public void finish() {
        getClickHistory().finalizePoints();
        update();
        fireFinish(d_line != null);
        super.finish();
    }

    @Override
    public void reset() {
        fireRemove(0);
        fireRemove(1);
        d_line = null;
        super.reset();
    }
}
