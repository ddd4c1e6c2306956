package eltabex.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.vecmath.Point3d;

import eltabex.domain.geom.Vent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;

/**
 * The outer boundary of a set of meshes: the parts of each mesh's six sides that no other mesh
 * covers. Sides are split along the edges of neighbouring meshes and of the given vents, so each
 * boundary face is either fully open to the outside or fully covered.
 */
public final class GridMergeUtil {
    private GridMergeUtil() {
    }

    /**
     * Used both for a mesh touching the side's plane and as the least overlap width, so slivers
     * thinner than this are ignored.
     */
    private static final double TOL = 1e-9;

    /** The boundary of one mesh: its exterior faces (normals pointing out) and their outline. */
    public static final class BoundaryInfo {
        public final List<Face> faces;
        public final List<LineSeg> boundaryEdges;

        public BoundaryInfo(List<Face> faces, List<LineSeg> boundaryEdges) {
            this.faces = faces;
            this.boundaryEdges = boundaryEdges;
        }
    }

    public static final class MergeResult {
        /** The boundary of each mesh, in the order the meshes were given. */
        public final Map<Grid, BoundaryInfo> faces;
        /** All exterior faces together. */
        public final Model model;

        public MergeResult(Map<Grid, BoundaryInfo> faces, Model model) {
            this.faces = faces;
            this.model = model;
        }
    }

    public static MergeResult mergeGrids(Collection<Grid> grids, Collection<Vent> vents) {
        // Insertion order is kept so the result lists meshes in the order given.
        Map<Grid, AABox> boxes = new LinkedHashMap<>();
        for (Grid g : grids)
            boxes.put(g, g.getGeom().getBoundingBox(new AABox()));
        List<AABox> ventBoxes = new ArrayList<>();
        for (Vent v : vents)
            ventBoxes.add(v.getBounds());

        Map<Grid, BoundaryInfo> result = new LinkedHashMap<>();
        List<Face> all = new ArrayList<>();
        for (Map.Entry<Grid, AABox> e : boxes.entrySet()) {
            List<Face> faces = new ArrayList<>();
            List<LineSeg> edges = new ArrayList<>();
            AABox box = e.getValue();
            // A mesh with an invalid box still gets an entry, with no faces or edges.
            if (box.isValid()) {
                for (int axis = 0; axis < 3; axis++)
                    for (int side = 0; side < 2; side++)
                        boundary(e.getKey(), box, axis, side, boxes, ventBoxes, faces, edges);
            }
            result.put(e.getKey(), new BoundaryInfo(faces, edges));
            all.addAll(faces);
        }
        // One model over the exterior faces of every mesh.
        return new MergeResult(result, new Model(all));
    }

    private static double[] lo(AABox b) {
        return new double[] { b.getMinX(), b.getMinY(), b.getMinZ() };
    }

    private static double[] hi(AABox b) {
        return new double[] { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
    }

    /** Adds the uncovered parts of one side of a mesh. */
    private static void boundary(Grid grid, AABox box, int axis, int side, Map<Grid, AABox> boxes, List<AABox> vents,
            List<Face> faces, List<LineSeg> edges) {
        // u and v follow axis cyclically, so (u, v, axis) is right-handed: for axis 2 (z), u is x
        // and v is y.
        int u = (axis + 1) % 3, v = (axis + 2) % 3;
        double[] blo = lo(box), bhi = hi(box);
        double plane = side == 0 ? blo[axis] : bhi[axis];

        // rectangles (u0,v0,u1,v1) of neighbours covering this side
        List<double[]> covers = new ArrayList<>();
        // The breaks start with this side's own extent; the set drops exact duplicates only, so
        // values closer than TOL stay separate cells.
        TreeSet<Double> us = new TreeSet<>(List.of(blo[u], bhi[u])), vs = new TreeSet<>(List.of(blo[v], bhi[v]));
        for (Map.Entry<Grid, AABox> o : boxes.entrySet()) {
            if (o.getKey() == grid || !o.getValue().isValid())
                continue;
            double[] olo = lo(o.getValue()), ohi = hi(o.getValue());
            // the other mesh must lie on the far side of the plane, touching it
            double touch = side == 0 ? ohi[axis] : olo[axis];
            if (Math.abs(touch - plane) > TOL)
                continue;
            double[] r = clip(olo, ohi, blo, bhi, u, v);
            if (r != null) {
                covers.add(r);
                addBreaks(r, us, vs);
            }
        }
        for (AABox vb : vents) {
            double[] vlo = lo(vb), vhi = hi(vb);
            // A vent counts only if it is flat on this plane; vents add breaks but never cover.
            if (Math.abs(vlo[axis] - plane) > TOL || Math.abs(vhi[axis] - plane) > TOL)
                continue;
            double[] r = clip(vlo, vhi, blo, bhi, u, v);
            if (r != null)
                addBreaks(r, us, vs);
        }

        // Sorted ascending; clip keeps every break inside the side, so ub runs from blo[u] to
        // bhi[u].
        double[] ub = us.stream().mapToDouble(Double::doubleValue).toArray();
        double[] vb = vs.stream().mapToDouble(Double::doubleValue).toArray();
        int nu = ub.length - 1, nv = vb.length - 1;
        boolean[][] open = new boolean[nu][nv];
        for (int i = 0; i < nu; i++)
            for (int j = 0; j < nv; j++) {
                // Every cover edge is a break, so each cell is wholly inside or outside a cover
                // and its centre decides. With the side spanning u 0 to 10 and a cover from 4 to
                // 10, the breaks are 0, 4, 10: the cell centred at 2 is open, the one at 7
                // covered.
                double cu = 0.5 * (ub[i] + ub[i + 1]), cv = 0.5 * (vb[j] + vb[j + 1]);
                open[i][j] = covers.stream().noneMatch(r -> cu > r[0] && cu < r[2] && cv > r[1] && cv < r[3]);
            }

        for (int i = 0; i < nu; i++)
            for (int j = 0; j < nv; j++) {
                if (!open[i][j])
                    continue;
                faces.add(face(axis, side, plane, ub[i], vb[j], ub[i + 1], vb[j + 1]));
                // An edge is emitted only where an open cell meets the side's rim or a covered
                // cell, so lines between two open cells are left out.
                if (i == 0 || !open[i - 1][j])
                    edges.add(seg(axis, plane, ub[i], vb[j], ub[i], vb[j + 1]));
                if (i == nu - 1 || !open[i + 1][j])
                    edges.add(seg(axis, plane, ub[i + 1], vb[j], ub[i + 1], vb[j + 1]));
                if (j == 0 || !open[i][j - 1])
                    edges.add(seg(axis, plane, ub[i], vb[j], ub[i + 1], vb[j]));
                if (j == nv - 1 || !open[i][j + 1])
                    edges.add(seg(axis, plane, ub[i], vb[j + 1], ub[i + 1], vb[j + 1]));
            }
    }

    /** The part of the other box's (u,v) extent inside this side, or null if they do not overlap. */
    private static double[] clip(double[] olo, double[] ohi, double[] blo, double[] bhi, int u, int v) {
        double u0 = Math.max(olo[u], blo[u]), u1 = Math.min(ohi[u], bhi[u]);
        double v0 = Math.max(olo[v], blo[v]), v1 = Math.min(ohi[v], bhi[v]);
        // Overlap must exceed TOL in both directions; boxes meeting only along an edge or at a
        // corner give null.
        return (u1 - u0 > TOL && v1 - v0 > TOL) ? new double[] { u0, v0, u1, v1 } : null;
    }

    private static void addBreaks(double[] r, TreeSet<Double> us, TreeSet<Double> vs) {
        us.add(r[0]);
        us.add(r[2]);
        vs.add(r[1]);
        vs.add(r[3]);
    }

    private static Point3d point(int axis, double plane, double pu, double pv) {
        double[] c = new double[3];
        c[axis] = plane;
        c[(axis + 1) % 3] = pu;
        c[(axis + 2) % 3] = pv;
        return new Point3d(c[0], c[1], c[2]);
    }

    /** A rectangle of the side, wound so its normal points out of the mesh. */
    private static Face face(int axis, int side, double plane, double u0, double v0, double u1, double v1) {
        Point3d[] p = { point(axis, plane, u0, v0), point(axis, plane, u1, v0), point(axis, plane, u1, v1),
            point(axis, plane, u0, v1) };
        // (u, v, axis) is right-handed, so this winding faces +axis; reverse it for the min side
        if (side == 0) {
            List<Point3d> l = new ArrayList<>(Arrays.asList(p));
            java.util.Collections.reverse(l);
            p = l.toArray(new Point3d[0]);
        }
        return new Face(p);
    }

    private static LineSeg seg(int axis, double plane, double u0, double v0, double u1, double v1) {
        return new LineSeg(point(axis, plane, u0, v0), point(axis, plane, u1, v1));
    }
}
