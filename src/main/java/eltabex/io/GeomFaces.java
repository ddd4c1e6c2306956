package eltabex.io;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;

/** The faces of a model object's geometry in model coordinates, for the geometry file writers. */
final class GeomFaces {
    private GeomFaces() {}

    /** @return the object's polygons; a geometry without polygons gives the 6 faces of its bounding box. */
    static List<Point3d[]> faces(IPyroGeomSrc src) {
        List<Point3d[]> faces = new ArrayList<>();
        // An object without geometry gives no faces.
        if (src.getGeom() == null)
            return faces;
        IGeom geom = src.getGeom().flatten().getLocalGeom();
        if (geom == null)
            return faces;
        // Polygons with fewer than 3 vertices are skipped.
        for (IPolygon poly : GeomUtil.explode(geom, IPolygon.class))
            if (poly.getVerts().length >= 3)
                faces.add(poly.getVerts());
        if (faces.isEmpty()) {
            AABox b = geom.getBoundingBox(new AABox());
            // A box whose min x exceeds its max x is taken as empty, so the object gives no faces.
            if (b.getMinX() <= b.getMaxX())
                faces.addAll(boxFaces(b.getMin(), b.getMax()));
        }
        return faces;
    }

    /** @return the faces of a box, counter-clockwise seen from outside (flat boxes give duplicates). */
    static List<Point3d[]> boxFaces(Point3d lo, Point3d hi) {
        Point3d[] c = new Point3d[8];
        // Bit 0 of i picks the x bound, bit 1 y and bit 2 z. Corner 0 is lo, 7 is hi, and 3 is
        // (hi.x, hi.y, lo.z).
        for (int i = 0; i < 8; i++)
            c[i] = new Point3d((i & 1) == 0 ? lo.x : hi.x, (i & 2) == 0 ? lo.y : hi.y, (i & 4) == 0 ? lo.z : hi.z);
        int[][] quads = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        List<Point3d[]> faces = new ArrayList<>();
        for (int[] q : quads)
            faces.add(new Point3d[] {c[q[0]], c[q[1]], c[q[2]], c[q[3]]});
        return faces;
    }

    /** Splits a polygon into a fan of quads and triangles (a triangle repeats its last vertex). */
    static List<Point3d[]> quads(Point3d[] poly) {
        List<Point3d[]> out = new ArrayList<>();
        // A fan from vertex 0. Five vertices give {0,1,2,3} and {0,3,4,4}, four give one quad, and
        // three give {0,1,2,2}. Fewer than three give nothing.
        for (int i = 1; i + 1 < poly.length; i += 2) {
            Point3d d = i + 2 < poly.length ? poly[i + 2] : poly[i + 1];
            out.add(new Point3d[] {poly[0], poly[i], poly[i + 1], d});
        }
        return out;
    }
}
