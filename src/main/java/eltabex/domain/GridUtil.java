package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.util.Pair;

/** Mesh helpers: the six outer faces of a mesh and vents placed on them. */
public final class GridUtil {
    private GridUtil() {
    }

    /** A side of a mesh: the axis (0 x, 1 y, 2 z) and whether it is the max side. */
    public enum GridFace {
        XMIN(0, false), XMAX(0, true), YMIN(1, false), YMAX(1, true), ZMIN(2, false), ZMAX(2, true);

        public final int axis;
        public final boolean max;

        GridFace(int axis, boolean max) {
            this.axis = axis;
            this.max = max;
        }

        /** The side whose outward normal is n, or null when n is not along an axis. */
        public static GridFace of(Vector3d n) {
            double[] c = { n.x, n.y, n.z };
            for (GridFace gf : values())
                if (Math.abs(Math.abs(c[gf.axis]) - 1) < 1e-6 && (c[gf.axis] > 0) == gf.max)
                    return gf;
            return null;
        }
    }

    /**
     * One vent of the given surface for every exterior boundary face (from GridMergeUtil) of each
     * mesh that lies on side gf of that mesh; gf null takes every side. Meshes with no such face
     * are left out.
     */
    public static List<Pair<Grid, List<Vent>>> constructVents(Collection<Grid> grids,
            Map<Grid, GridMergeUtil.BoundaryInfo> faces, Surface surf, GridFace gf) {
        List<Pair<Grid, List<Vent>>> result = new ArrayList<>();
        for (Grid g : grids) {
            GridMergeUtil.BoundaryInfo info = faces.get(g);
            // Meshes missing from the map are skipped.
            if (info == null)
                continue;
            List<Vent> vents = new ArrayList<>();
            // Counted per side so that vents are numbered within each side.
            int[] perSide = new int[GridFace.values().length];
            for (Face f : info.faces) {
                GridFace side = GridFace.of(f.plane.getNormal());
                if (side == null || (gf != null && side != gf))
                    continue;
                AABox b = f.getBounds();
                double[] lo = { b.getMinX(), b.getMinY(), b.getMinZ() };
                // The face is flat, so its min along the axis is its plane.
                AARectangle rect = AARectangle.fromBox(b, side.axis, lo[side.axis], !side.max);
                int k = ++perSide[side.ordinal()];
                // The first vent on a side is named like "MESH-XMAX", later ones "MESH-XMAX-2",
                // "MESH-XMAX-3".
                String name = k == 1 ? String.format("%s-%s", g.getName(), side.name())
                        : String.format("%s-%s-%d", g.getName(), side.name(), k);
                vents.add(new Vent(name, surf, rect));
            }
            if (!vents.isEmpty())
                result.add(new Pair<>(g, vents));
        }
        return result;
    }
}
