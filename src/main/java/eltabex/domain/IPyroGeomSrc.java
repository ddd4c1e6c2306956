package eltabex.domain;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/**
 * A model object with geometry: it can be shown, picked, transformed (through get/setGeom) and
 * located in space.
 */
public interface IPyroGeomSrc extends IPyroObject, IDisplayableGeomSrc, IMutableGeomSrc {
    /** @return the geometry in model coordinates. */
    @Override
    IGeomNode getGeom();

    @Override
    void setGeom(IGeomNode geom);

    @Override
    boolean isVisible();

    void setVisible(boolean visible);

    /** @return whether the object takes part in the model's geometric proximity searches. */
    default boolean registerProximity() {
        // Off unless an implementation opts in.
        return false;
    }

    /** @return the bounds of the object's geometry. */
    @Override
    default AABox getBounds() {
        // Computed from the geometry on each call, so it follows the latest setGeom.
        return getGeom().getBoundingBox(new AABox());
    }
}
