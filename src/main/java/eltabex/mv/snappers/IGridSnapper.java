package eltabex.mv.snappers;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IIsectCollector;

/** A grid the drawing tools snap to: points on its lines, and its cells. */
public interface IGridSnapper extends IDisplayableGeomSrc {
    /**
     * The visibility the owner sets; an implementation may still report itself invisible for other
     * reasons.
     */
    void setVisible(boolean visible);

    @Override
    boolean isVisible();

    @Override
    AABox getBounds();

    /** Reports the cell the ray hits first, as the hit point on it. */
    void pickCells(IIsectCollector isects, Point3d rayBegin, Vector3d rayDir, ITest<AABox> tester);
}
