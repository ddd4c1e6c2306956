package eltabex.gui.geom;

import thunderheadeng.geometry.objs.IGeom;

/** Edits the location of free points (devices placed anywhere, HVAC nodes, particles). */
public class FreePointGeomEditor extends PointGeomEditor<IGeom> {
    /**
     * Holds no state of its own; all editing comes from PointGeomEditor.
     */
    private static final long serialVersionUID = 1L;
}
