package eltabex.domain.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * An obstruction (FDS OBST): solid geometry whose faces carry surfaces. Holes near it are cut out
 * of it for display and, where needed, when the input file is written.
 */
public interface IObstruction extends ISurfObj {
    UnitDouble getBulkDensity();

    void setBulkDensity(UnitDouble dens);

    String getObjectType();

    void setObjectType(String type);

    ImportType getImportType();

    void setImportType(ImportType type);

    void setBIMType(BIMType type);

    /**
     * Cuts the near holes out of this obstruction.
     *
     * @param getNearHoles the holes that may touch this obstruction
     * @param getHoleGeom holes whose overlap with the obstruction is returned as a piece of its own
     * @param fillSurf the surface of faces made by the cuts
     * @return empty if no hole changed the obstruction; otherwise one obstruction per selected
     *         hole (its overlap, paired with the hole) and last the cut obstruction (paired with
     *         null)
     */
    List<Pair<IObstruction, IHole>> intersectHoles(Supplier<Collection<? extends IHole>> getNearHoles,
            Predicate<IHole> getHoleGeom, Surface fillSurf);

    /**
     * The display props of the faces: each face shows its surface, with the object's color
     * laid over it unless surfsAsMats asks for the plain surface appearance.
     */
    default IPropsSrc getDisplayProps(boolean surfsAsMats) {
        Surface[] surfs = getSurfaces();
        Color[] colors = getColors();
        // One surface and one color give a single uniform entry for all faces.
        if (surfs.length == 1 && colors.length == 1)
            return new UniformProps(face(surfs[0], colors[0], surfsAsMats));
        // One entry per face. If there are more surfaces or colors than faces, the extra ones
        // still get entries. Example: 6 faces, 3 surfaces and 1 color give 6 entries.
        int n = Math.max(getNumFaces(), Math.max(surfs.length, colors.length));
        PropsBuilder props = new PropsBuilder();
        for (int m = 0; m < n; m++) {
            // Faces past the end of the array reuse the last surface. With 3 surfaces, faces 3 to
            // 5 use surfs[2]. The array must not be empty, or the index becomes -1.
            Surface surf = surfs[surfs.length == 1 ? 0 : Math.min(m, surfs.length - 1)];
            Color color = colors[colors.length == 1 ? 0 : Math.min(m, colors.length - 1)];
            props.add(face(surf, color, surfsAsMats));
        }
        return props.finalizeProps();
    }

    private static IPrimProps face(Surface surf, Color color, boolean surfsAsMats) {
        // For surfsAsMats the color is dropped, so the surface's own appearance shows.
        return FDSUtil.newObstFaceProps(surfsAsMats ? null : color, surf, 0);
    }

    /** @return the surface given to faces made by cutting holes: the first face surface or the model default. */
    default Surface getDefaultFillSurface() {
        Surface[] surfs = getSurfaces();
        // A null first surface falls through to the model default. The result is null when the
        // object has no domain.
        if (surfs.length > 0 && surfs[0] != null)
            return surfs[0];
        PyroMod domain = getDomain();
        return domain == null ? null : domain.getDefaultSurface();
    }
}
