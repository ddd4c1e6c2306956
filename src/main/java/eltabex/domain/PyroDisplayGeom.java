package eltabex.domain;

import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Display geometry of a solid model object together with the props of its inside, used where a
 * clip plane or section box cuts the object open.
 */
public class PyroDisplayGeom extends DisplayGeom {
    public final IPrimProps innerProps;
    /** Bit 1: draw the object's outline (edges) as well. */
    public final int options;

    /**
     * Takes the node and props references from geom; geom itself is not kept, only these fields.
     */
    public PyroDisplayGeom(DisplayGeom geom, IPrimProps innerProps, int options) {
        super(geom.node, geom.props);
        this.innerProps = innerProps;
        this.options = options;
    }
}
