package eltabex.gui.geom;

import thunderheadeng.geometry.objs.IGeom;

/** Edits the location of points attached to a solid surface (solid-phase devices). */
public class AttachedPointGeomEditor extends PointGeomEditor<IGeom> {
    /**
     * Holds no state of its own; all editing comes from PointGeomEditor.
     */
    private static final long serialVersionUID = 1L;
}
