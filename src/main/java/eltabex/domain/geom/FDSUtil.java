package eltabex.domain.geom;

import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.geom.TexCoordGenerator;

import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;

/** Display helpers shared by the FDS objects of the model tree. */
public final class FDSUtil {
    private FDSUtil() {
    }

    /** The props of a face showing a surface, with an optional color laid over it. */
    public static IPrimProps newObstFaceProps(Color color, Surface surf, int options) {
        return new IPrimProps.Face(color, surf, options);
    }

    /** The texture coordinate sets of a new object: one set, generated from the object. */
    public static Map<String, IElemSource<Point2d>> getDefaultTexMapperSets() {
        return Map.of("uvset", TexCoordGenerator.DEFAULT_OBJ);
    }

    /**
     * Replaces the texture coordinates marked {@link TexCoordGenerator#DEFAULT_OBJ} by a mapping
     * generated from the node's geometry and the texture origin.
     */
    public static IGeomNode finalizeUVElements(IGeomNode node, TexOrigin origin) {
        // Names found in several nodes are kept once, in first-seen order.
        Set<String> sets = new LinkedHashSet<>();
        collectDefaultUVSets(node, sets);
        // With no default sets, the node is returned unchanged and no generator is built.
        if (sets.isEmpty())
            return node;
        // One generator serves the whole tree, so every set and child shares a single planar
        // mapping from the texture origin.
        PlanarCoordMapper gen = TexCoordGenerator.newGenerator(node, origin);
        IGeomNode result = node;
        for (String set : sets)
            result = result.applyUVElements(set, (pix, old) -> old == TexCoordGenerator.DEFAULT_OBJ ? gen : old);
        return result;
    }

    private static void collectDefaultUVSets(IGeomNode node, Set<String> sets) {
        for (Map.Entry<String, IElemSource<Point2d>> e : node.getLocalElements().get(Elements.UV).entrySet())
            if (e.getValue() == TexCoordGenerator.DEFAULT_OBJ)
                sets.add(e.getKey());
        for (IGeomNode c : node.getChildren())
            collectDefaultUVSets(c, sets);
    }

    /**
     * @return the object shown as its mesh-aligned blocks when the display asks for rasterized
     *         objects, or null to show its own geometry
     */
    public static DisplayGeom getRastDisplay(IPyroDisplayProps props, FDSObject obj, TexOrigin origin) {
        // No display props or no rasterizer means null, so the caller shows the object's own
        // geometry.
        FDSRasterization rast = (props == null) ? null : props.getRasterizer();
        if (rast == null)
            return null;
        FDSObjectRasterization r = rast.rasterize(obj);
        if (r == null)
            return null;
        DisplayGeom dg = r.getDisplayGeom();
        // The blocks get their texture coordinates from the same origin as the object.
        return new DisplayGeom(finalizeUVElements(dg.node, origin), dg.props);
    }
}
