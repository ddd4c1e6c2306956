package eltabex.mv.tools;

import java.awt.Color;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ISurfObj;
import eltabex.gui.actions.Undo;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.MouseHistory;

/**
 * Paints or picks surfaces and colors. A click picks the smallest model object whose bounds hold
 * the clicked point; the painter gives it the tool's surface (Apply Surface) and color (Apply
 * Color), as one undoable edit; the picker takes its surface (Pick Surface) and color (Pick Color)
 * into the tool properties, which the painter shares.
 */
public class SurfaceTool extends ADrawTool implements MouseHistory.IListener {
    private final boolean d_pick;

    public SurfaceTool(IToolController ctl, DrawProps props, boolean pick) {
        super(ctl, props, DrawProps.GeomSpace.S3D);
        d_pick = pick;
    }

    public boolean isPicker() {
        return d_pick;
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        // Points that are not committed are ignored and leave the history as it is.
        if (!p.committed)
            return;
        FDSObject obj = objectAt(p.snap);
        if (obj != null && d_pick)
            pick(obj);
        else if (obj != null)
            paint(obj);
        // The history is reset after every committed click, even one that hits nothing, so each
        // click stands alone.
        reset();
    }

    @Override
    protected String getStatusMessage() {
        return d_pick ? Intl.intl("Click an object to pick its surface and color.")
                : Intl.intl("Click an object to paint it.");
    }

    /** @return the smallest model object whose bounds hold p, or null if there is none */
    private FDSObject objectAt(Point3d p) {
        PyroMod md = getProps().getDomain();
        FDSObject best = null;
        double bestSize = Double.POSITIVE_INFINITY;
        for (FDSObject o : md.getObstructions().flatten(FDSObject.class)) {
            AABox b = o.getBounds();
            // Objects with no bounds or invalid bounds can never be picked.
            if (b == null || !b.isValid() || !b.contains(p))
                continue;
            // Size is the box diagonal, so a 1×1×1 box scores √3 ≈ 1.73 and beats a larger box
            // around it. With strict '<', the first of two equal sizes wins.
            double size = b.getMin().distance(b.getMax());
            if (size < bestSize) {
                best = o;
                bestSize = size;
            }
        }
        return best;
    }

    private void pick(FDSObject obj) {
        DrawProps props = getProps();
        // Only the first surface and color are taken, so the arrays must hold at least one entry.
        if (props.get(DrawProps.SPECIFY_SURFACE) && obj instanceof ISurfObj s)
            props.set(DrawProps.SURFACE, s.getSurfaces()[0]);
        if (props.get(DrawProps.SPECIFY_COLOR))
            props.set(DrawProps.COLOR, obj.getColors()[0]);
        // The props are written back so the painter, which shares them, uses what was picked.
        setProps(props);
    }

    private void paint(FDSObject obj) {
        DrawProps props = getProps();
        // Objects that are not ISurfObj can only have their color painted.
        boolean surf = props.get(DrawProps.SPECIFY_SURFACE) && obj instanceof ISurfObj;
        boolean color = props.get(DrawProps.SPECIFY_COLOR);
        // When there is nothing to apply, no undo step is begun.
        if (!surf && !color)
            return;
        PyroMod md = props.getDomain();
        md.getTaskManager().exec(() -> {
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = md.undoStack().begin(Intl.intl("Paint Surface"))) {
                // The restore entry is recorded before the change, so undo brings back the earlier
                // surfaces and colors.
                undo.insertUndoEntry_restore(List.of(obj));
                if (surf)
                    ((ISurfObj) obj).setSurfaces(new Surface[] { props.getSurface() });
                if (color)
                    obj.setColors(new Color[] { props.get(DrawProps.COLOR) });
            }
        });
    }
}
