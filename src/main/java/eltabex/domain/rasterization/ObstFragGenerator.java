/*
 * Marks the mesh cells that one object's geometry fills. generate walks the flattened geometry
 * pieces and turns each polygon face into triangles in model coordinates, each tagged with a face
 * index that runs across all pieces. An axis-aligned block snaps its bounds to grid lines and
 * takes the props of each side from the faces pointing that way. Any other piece tests each cell
 * in its bounds with a ray-parity inside test and, for shells or when thickening is on, a test of
 * whether a triangle passes through the cell.
 */
package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.Grid;
import eltabex.domain.geom.FDSObject;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

/**
 * Fills the mesh cells of an object with faces (obstructions, holes). Axis-aligned boxes snap to
 * the nearest grid lines, as FDS does; other solids fill the cells whose centres lie inside them.
 * Thin geometry (and, with thickening, every face) fills the cells its faces pass through.
 */
public class ObstFragGenerator implements IFragGenerator {
    private final FDSObject d_obj;
    private final IFDSObjProps d_props;

    /** A face of the object in model coordinates, split into triangles, with its face index. */
    private record Tri(Point3d a, Point3d b, Point3d c, Vector3d n, int face) {
    }

    public ObstFragGenerator(FDSObject obj, RasterizationOptions options) {
        d_obj = obj;
        d_props = obj.getFragGenerator();
    }

    @Override
    public void generate(Grid grid, MeshRaster raster) {
        AABox meshBox = raster.getBounds();
        // A mesh with zero cells on any axis has invalid bounds, so nothing is filled.
        if (!meshBox.isValid())
            return;
        boolean thicken = d_props.thickenEnabled();
        int faceOffset = 0;
        for (GeomNodeUtil.QuickFlatten piece : GeomNodeUtil.quickFlatten(d_obj.getGeom())) {
            List<IPrimitive> prims = GeomUtil.prims(piece.geom);
            List<Tri> tris = new ArrayList<>();
            int face = faceOffset;
            for (IPrimitive prim : prims) {
                if (!(prim instanceof IFace))
                    continue;
                if (prim instanceof IPolygon poly)
                    addTris(poly, piece, face, tris);
                // Counts every IFace, even one that gives no triangles, so indices stay in step
                // with getFace.
                face++;
            }
            // The count carries into the next piece, so the face numbers of later pieces follow
            // on.
            faceOffset = face;
            AABox bounds = piece.ti.getBounds(piece.geom, new AABox());
            // Skipped pieces have already advanced the face count, so later pieces keep their
            // indices.
            if (tris.isEmpty() || !bounds.isValid() || !bounds.intersects(meshBox))
                continue;
            if (piece.geom.isAxisAlignedBlock(piece.ti))
                fillBox(raster, bounds, tris, thicken);
            else
                fillSolid(raster, bounds, tris, thicken || piece.geom.isShell());
        }
    }

    private static void addTris(IPolygon poly, GeomNodeUtil.QuickFlatten piece, int face, List<Tri> out) {
        Point3d[] v = poly.getVerts();
        if (v.length < 3)
            return;
        Point3d[] w = new Point3d[v.length];
        // Each vertex is copied into a new point before it is moved into model coordinates.
        for (int m = 0; m < v.length; m++)
            w[m] = piece.ti.transform(new Point3d(v[m]));
        Vector3d n = new Vector3d();
        // Sums edge terms over the polygon; a counterclockwise unit square in the xy plane gives
        // (0, 0, 2), which normalizes to +z.
        for (int m = 0; m < w.length; m++) {
            Point3d a = w[m], b = w[(m + 1) % w.length];
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        // A degenerate polygon keeps a zero normal, which sideOf assigns to +x.
        if (n.lengthSquared() > 0)
            n.normalize();
        // Fans from the first vertex, so a pentagon gives three triangles.
        for (int m = 1; m + 1 < w.length; m++)
            out.add(new Tri(w[0], w[m], w[m + 1], n, face));
    }

    /** The side (0..5 = -x,+x,-y,+y,-z,+z) a face with this normal looks to. */
    private static int sideOf(Vector3d n) {
        double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
        // The largest component picks the axis, with ties going to x and then y; (0.6, -0.8, 0)
        // gives side 2 (-y).
        if (ax >= ay && ax >= az)
            return n.x < 0 ? 0 : 1;
        if (ay >= az)
            return n.y < 0 ? 2 : 3;
        return n.z < 0 ? 4 : 5;
    }

    /** The props of each side, taken from the faces that look that way (else from the first face). */
    private List<FaceProps> boxStyle(List<Tri> tris) {
        FaceProps[] sides = new FaceProps[6];
        for (Tri t : tris) {
            int s = sideOf(t.n);
            if (sides[s] == null)
                sides[s] = d_props.getFace(t.face);
        }
        // A side that no triangle faces takes the props of the first triangle's face.
        FaceProps first = d_props.getFace(tris.get(0).face);
        for (int s = 0; s < 6; s++)
            if (sides[s] == null)
                sides[s] = first;
        return Arrays.asList(sides);
    }

    private void fillBox(MeshRaster raster, AABox b, List<Tri> tris, boolean thicken) {
        double[] lo = { b.getMinX(), b.getMinY(), b.getMinZ() }, hi = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
        int[] i0 = new int[3], i1 = new int[3];
        for (int a = 0; a < 3; a++) {
            i0[a] = raster.snap(a, lo[a]);
            i1[a] = raster.snap(a, hi[a]);
            if (i1[a] <= i0[a]) {
                if (!thicken)
                    return;
                int c = raster.cellAt(a, 0.5 * (lo[a] + hi[a]));
                if (c < 0)
                    return;
                i0[a] = c;
                i1[a] = c + 1;
            }
        }
        // fill clamps the indices to the mesh.
        raster.fill(i0[0], i1[0], i0[1], i1[1], i0[2], i1[2], boxStyle(tris));
    }

    private void fillSolid(MeshRaster raster, AABox b, List<Tri> tris, boolean faceCells) {
        int[] c0 = new int[3], c1 = new int[3];
        double[] lo = { b.getMinX(), b.getMinY(), b.getMinZ() }, hi = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
        for (int a = 0; a < 3; a++) {
            int n = raster.getNumCells(a);
            // The bounds are clamped to the mesh first, so an object partly outside still finds
            // its end cells; -1 means that axis misses the mesh.
            int s = raster.cellAt(a, Math.max(lo[a], raster.getLine(a, 0)));
            int e = raster.cellAt(a, Math.min(hi[a], raster.getLine(a, n)));
            if (s < 0 || e < 0)
                return;
            c0[a] = s;
            c1[a] = e + 1;
        }
        for (int k = c0[2]; k < c1[2]; k++)
            for (int j = c0[1]; j < c1[1]; j++)
                for (int i = c0[0]; i < c1[0]; i++) {
                    Point3d p = new Point3d(raster.cellCenter(0, i), raster.cellCenter(1, j), raster.cellCenter(2, k));
                    Tri hit = null;
                    // A cell that any triangle passes through takes that triangle's face props
                    // before the inside test is run.
                    if (faceCells) {
                        AABox cell = new AABox(raster.getLine(0, i), raster.getLine(1, j), raster.getLine(2, k),
                            raster.getLine(0, i + 1), raster.getLine(1, j + 1), raster.getLine(2, k + 1));
                        for (Tri t : tris)
                            if (touches(t, cell)) {
                                hit = t;
                                break;
                            }
                    }
                    // A cell whose centre is inside takes the props of the triangle whose plane
                    // lies nearest to that centre.
                    if (hit == null && inside(p, tris))
                        hit = nearest(p, tris);
                    if (hit != null) {
                        FaceProps fp = d_props.getFace(hit.face);
                        raster.fill(i, i + 1, j, j + 1, k, k + 1, List.of(fp, fp, fp, fp, fp, fp));
                    }
                }
    }

    /** Parity of crossings of a ray from p (along a slightly skewed +x direction). */
    private static boolean inside(Point3d p, List<Tri> tris) {
        // The small skew makes it less likely that the ray runs exactly through an edge shared by
        // two triangles and is counted twice.
        Vector3d dir = new Vector3d(1, 1.3e-4, 2.7e-4);
        int crossings = 0;
        for (Tri t : tris)
            if (rayHits(p, dir, t))
                crossings++;
        // An odd count means inside; this holds only for closed geometry.
        return (crossings & 1) == 1;
    }

    private static boolean rayHits(Point3d o, Vector3d d, Tri t) {
        Vector3d e1 = new Vector3d(), e2 = new Vector3d(), h = new Vector3d(), s = new Vector3d(), q = new Vector3d();
        e1.sub(t.b, t.a);
        e2.sub(t.c, t.a);
        h.cross(d, e2);
        double det = e1.dot(h);
        // A ray parallel to the triangle's plane counts as no crossing.
        if (Math.abs(det) < 1e-14)
            return false;
        double f = 1.0 / det;
        s.sub(o, t.a);
        double u = f * s.dot(h);
        // u and v are barycentric coordinates; a value outside the triangle is a miss.
        if (u < 0 || u > 1)
            return false;
        q.cross(s, e1);
        double v = f * d.dot(q);
        if (v < 0 || u + v > 1)
            return false;
        // Only hits ahead of the origin count.
        return f * e2.dot(q) > 0;
    }

    private static Tri nearest(Point3d p, List<Tri> tris) {
        // Starting from the first triangle means the result is never null.
        Tri best = tris.get(0);
        double bestDist = Double.MAX_VALUE;
        for (Tri t : tris) {
            Vector3d d = new Vector3d();
            d.sub(p, t.a);
            // This is the distance to the triangle's infinite plane, not to the triangle itself.
            double dist = Math.abs(d.dot(t.n));
            if (dist < bestDist) {
                bestDist = dist;
                best = t;
            }
        }
        return best;
    }

    /** Whether the triangle passes through the box: bounds overlap and the plane cuts the box. */
    private static boolean touches(Tri t, AABox cell) {
        AABox tb = new AABox(t.a, t.b).add(t.c);
        if (!tb.intersects(cell))
            return false;
        Point3d c = cell.getCenter();
        Vector3d d = new Vector3d();
        d.sub(c, t.a);
        double dist = Math.abs(d.dot(t.n));
        // The half-extent of the cell along the normal: with normal (0, 0, 1) and a cell height of
        // 0.2, a plane within 0.1 of the centre cuts the cell.
        double reach = 0.5 * (Math.abs(t.n.x) * cell.getWidth() + Math.abs(t.n.y) * cell.getDepth() + Math.abs(t.n.z) * cell.getHeight());
        return dist <= reach;
    }
}
