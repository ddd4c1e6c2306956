/*
 * Holds the geometry, colour and visibility of a view's clipping region. Each setter returns early
 * when the value is unchanged and otherwise calls changedEvt, so listeners hear only of real
 * changes. getRestoreObject and imprint work as a pair: one snapshots the state as a clone, and
 * the other copies it back through the setters. The region is displayed as the outline of its
 * geometry, faced in its colour.
 */
package eltabex.domain.view;

import java.awt.Color;
import java.util.Objects;

import eltabex.domain.APyroObject;
import eltabex.domain.GeomUtil;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * The region of a view in which the model is shown; everything outside it is clipped away. It
 * is drawn as the outline of its geometry (normally a box) and can be moved with handles.
 */
public class SectionBox extends APyroObject implements IPyroGeomSrc, IImprintable<SectionBox> {
    static final long serialVersionUID = 1L;

    public static final Color DEF_COLOR = new Color(0xFF, 0x80, 0x00);

    private IGeom d_geom;
    private Color d_color = DEF_COLOR;
    private boolean d_visible = true;

    public SectionBox(IGeom geom) {
        d_geom = geom;
    }

    public IGeom get() {
        return d_geom;
    }

    public void set(IGeom geom) {
        // Compares by identity, so an equal but distinct geometry still counts as a change and
        // fires an event.
        if (geom == d_geom)
            return;
        d_geom = geom;
        changedEvt();
    }

    public Color getColor() {
        return d_color;
    }

    public void setColor(Color color) {
        // Compares with equals, so a new Color with the same value is not a change; null is
        // accepted.
        if (Objects.equals(color, d_color))
            return;
        d_color = color;
        changedEvt();
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible == d_visible)
            return;
        d_visible = visible;
        changedEvt();
    }

    @Override
    public IGeomNode getGeom() {
        // Wraps the single geometry in a new node on each call.
        return GeomNodeUtil.newNode(d_geom);
    }

    @Override
    public void setGeom(IGeomNode geom) {
        set(geom.flatten().getLocalGeom());
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // Builds face geometry in the current colour and converts it to an outline.
        return GeomUtil.convertToOutline(new DisplayGeom(getGeom(), new IPrimProps.Face(d_color, null, 0)));
    }

    /** @return a detached copy holding the current geometry, colour and visibility (for undo). */
    @Override
    public SectionBox getRestoreObject() {
        return (SectionBox) clone();
    }

    @Override
    public void imprint(SectionBox ref) {
        // The three setters run between pauseUpdates and resumeUpdates; each one changes and
        // signals only when its field differs from the reference.
        pauseUpdates();
        set(ref.d_geom);
        setColor(ref.d_color);
        setVisible(ref.d_visible);
        resumeUpdates();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality covers geometry and colour but not visibility, and the hash uses the same two
        // fields.
        return super.equals(obj) && Objects.equals(((SectionBox) obj).d_geom, d_geom)
            && Objects.equals(((SectionBox) obj).d_color, d_color);
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_geom, d_color);
    }
}
