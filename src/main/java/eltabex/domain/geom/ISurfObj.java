package eltabex.domain.geom;

import java.util.function.Predicate;

import eltabex.domain.boundcond.surf.Surface;

/** An FDS object whose faces carry surfaces (obstructions and vents). */
public interface ISurfObj extends FDSObject {
    int getNumFaces();

    /** @return one surface for all faces, or one per face. */
    Surface[] getSurfaces();

    /**
     * Takes one surface for all faces, or one per face, as getSurfaces returns them.
     */
    void setSurfaces(Surface[] surfs);

    /** @return which surfaces may be given to this object. */
    Predicate<Surface> getSurfFilter();

    TexOrigin getTextureOrigin();

    void setTextureOrigin(TexOrigin origin);

    /** Sets (set true) or clears the option bits in the mask. */
    void setOptions(int options, boolean set);

    /** @return whether all option bits in the mask are set. */
    boolean getOptions(int options);

    int getSetOptions();
}
