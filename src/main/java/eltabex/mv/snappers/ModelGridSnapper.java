/*
 * Snaps pick rays to one mesh's cell line crossings. hit() finds how far along a ray it first
 * meets the mesh's box, using a slab test on each axis. When the active floor lies within the
 * mesh's z range, hit() instead finds where the ray crosses the floor's plane inside the box's x
 * and y extent. pickPoints moves that point to the nearest line position on each axis and reports
 * it, while pickCells reports the point unsnapped. Line positions are read once and cached until
 * resetData; the snapper draws nothing.
 */
package eltabex.mv.snappers;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.mv.displays.GridDisplayManager;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;

/**
 * Snapping to the cell lines of one mesh. A ray hit on the mesh's box (or, with an active floor
 * inside the mesh, on the floor's plane) is moved to the nearest cell line crossing.
 */
public class ModelGridSnapper implements IGridSnapper {
    private final GridDisplayManager d_dispMgr;
    private final Grid d_grid;
    private Floor d_floor;
    private boolean d_visible = true;
    /**
     * d_lines[a] holds the line positions on axis a (0 x, 1 y, 2 z) in Geometry.LU units. It is
     * null until the first call to lines() and again after resetData.
     */
    private double[][] d_lines;

    public ModelGridSnapper(GridDisplayManager dispMgr, Grid grid) {
        d_dispMgr = dispMgr;
        d_grid = grid;
    }

    public Grid getGrid() {
        return d_grid;
    }

    public GridDisplayManager getDisplayManager() {
        return d_dispMgr;
    }

    public void setActiveFloor(Floor floor) {
        d_floor = floor;
    }

    /** Forgets the cached cell lines after the mesh changed. */
    public void resetData() {
        d_lines = null;
    }

    private double[][] lines() {
        if (d_lines == null) {
            double[][] l = new double[3][];
            for (int a = 0; a < 3; a++) {
                UnitDouble[] p = d_grid.getLinePositions(a);
                l[a] = new double[p.length];
                for (int i = 0; i < p.length; i++)
                    l[a][i] = p[i].getValue(Geometry.LU);
            }
            d_lines = l;
        }
        return d_lines;
    }

    @Override
    public void setVisible(boolean visible) {
        d_visible = visible;
    }

    @Override
    public boolean isVisible() {
        // All three conditions must hold: the snapper's own flag, the mesh being visible and the
        // mesh being enabled.
        return d_visible && d_grid.isVisible() && d_grid.isEnabled();
    }

    @Override
    public AABox getBounds() {
        return d_grid.getBounds();
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // The geometry is empty, so the snapper takes part in picking only.
        return DisplayGeom.EMPTY;
    }

    /** The elevation of the active floor if it lies within the mesh, else NaN. */
    private double floorZ() {
        if (d_floor == null)
            return Double.NaN;
        double z = d_floor.getElevation().getValue(Geometry.LU);
        AABox b = getBounds();
        // Callers test the result with Double.isNaN; NaN means there is no usable floor plane.
        return z >= b.getMinZ() && z <= b.getMaxZ() ? z : Double.NaN;
    }

    /** Distance along the ray to where it first meets the box (or the floor plane), or -1. */
    private double hit(Point3d o, Vector3d d) {
        AABox b = getBounds();
        double fz = floorZ();
        if (!Double.isNaN(fz)) {
            // A ray parallel to the floor plane never meets it, so it counts as a miss.
            if (Math.abs(d.z) < 1e-12)
                return -1;
            // t solves o.z + t*d.z = fz; for example, o.z = 10, d.z = -1 and fz = 2 give t = 8.
            // The hit counts only in front of the origin and within the box's x and y bounds, both
            // ends included.
            double t = (fz - o.z) / d.z;
            Point3d p = new Point3d(o.x + t * d.x, o.y + t * d.y, fz);
            return t >= 0 && p.x >= b.getMinX() && p.x <= b.getMaxX() && p.y >= b.getMinY() && p.y <= b.getMaxY() ? t : -1;
        }
        double[] lo = { b.getMinX(), b.getMinY(), b.getMinZ() }, hi = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
        double[] oo = { o.x, o.y, o.z }, dd = { d.x, d.y, d.z };
        // tmin starts at 0, so entries behind the origin are cut off; a ray starting inside the
        // box returns 0.
        double tmin = 0, tmax = Double.POSITIVE_INFINITY;
        for (int a = 0; a < 3; a++) {
            // On an axis the ray runs parallel to, its coordinate never changes: it misses if
            // outside that slab, and otherwise the axis sets no limit.
            if (Math.abs(dd[a]) < 1e-12) {
                if (oo[a] < lo[a] || oo[a] > hi[a])
                    return -1;
                continue;
            }
            double t1 = (lo[a] - oo[a]) / dd[a], t2 = (hi[a] - oo[a]) / dd[a];
            // Entry is the latest near-slab distance and exit the earliest far one. For a box 0..1
            // on every axis, o = (-1, 0.5, 0.5) and d = (1, 0, 0): x gives 1 and 2, y and z are
            // skipped, and the result is 1.
            tmin = Math.max(tmin, Math.min(t1, t2));
            tmax = Math.min(tmax, Math.max(t1, t2));
        }
        return tmin <= tmax ? tmin : -1;
    }

    /**
     * Scans every value and keeps the earlier one on a tie; the array must have at least one
     * element.
     */
    private static double nearest(double[] lines, double v) {
        double best = lines[0];
        for (double l : lines)
            if (Math.abs(l - v) < Math.abs(best - v))
                best = l;
        return best;
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, ITest<AABox> tester) {
        if (!isVisible() || !filter.acceptPickObject(this))
            return;
        // rayDirN is used as given, so t and maxDist compare as distances only when it is unit
        // length.
        double t = hit(rayBegin, rayDirN);
        if (t < 0 || t > maxDist)
            return;
        double[][] l = lines();
        Point3d p = new Point3d(rayBegin.x + t * rayDirN.x, rayBegin.y + t * rayDirN.y, rayBegin.z + t * rayDirN.z);
        double fz = floorZ();
        // Each axis snaps on its own; with a floor plane, z stays at the floor elevation. For
        // lines at x = {0, 1, 2}, a hit at x = 1.4 snaps to 1.
        Point3d snapped = new Point3d(nearest(l[0], p.x), nearest(l[1], p.y), Double.isNaN(fz) ? nearest(l[2], p.z) : fz);
        // The distance is measured from the ray's origin to the snapped point, which can differ
        // from t.
        isects.add(new IsectInfo(this, snapped, null, rayBegin.distance(snapped)));
    }

    @Override
    public void pickCells(IIsectCollector isects, Point3d rayBegin, Vector3d rayDir, ITest<AABox> tester) {
        if (!isVisible())
            return;
        Vector3d d = new Vector3d(rayDir);
        // A zero-length direction cannot be normalised. Normalising makes t the true distance that
        // is reported.
        if (d.length() == 0)
            return;
        d.normalize();
        double t = hit(rayBegin, d);
        if (t < 0)
            return;
        Point3d p = new Point3d(rayBegin.x + t * d.x, rayBegin.y + t * d.y, rayBegin.z + t * d.z);
        isects.add(new IsectInfo(this, p, null, t));
    }

    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
        // The whole mesh box is tested against the hull.
        if (isVisible() && filter.acceptPickObject(this) && box.test(getBounds()).positive)
            result.add(this);
    }

    @Override
    public void getAll(Consumer<Object> result, IIsectFilter filter) {
        if (isVisible() && filter.acceptPickObject(this))
            result.accept(this);
    }
}
