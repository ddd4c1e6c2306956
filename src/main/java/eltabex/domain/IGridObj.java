package eltabex.domain;

import java.awt.Color;

import eltabex.domain.tags.ITaggable;

import thunderheadeng.units.UnitPoint3D;

/** An object of the mesh list: an FDS mesh (Grid) or a mesh refinement zone (GridRefinement). */
public interface IGridObj extends IPyroGeomSrc, INamed, IImprintable<IGridObj>, ICustomFDSPropsContainer, ITaggable {
    /**
     * Corners of the object's extent, with units.
     */
    UnitPoint3D getMinPoint();

    UnitPoint3D getMaxPoint();

    Color getColor();

    void setColor(Color color);

    /** @return the free comment written to the record (FDS FYI). */
    String getFYI();

    void setFYI(String fyi);
}
