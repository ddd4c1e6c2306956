package eltabex.gui.grid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.domain.Grid;
import eltabex.geom.Geometry;

import thunderheadeng.units.UnitDouble;

/**
 * The mesh alignment test: meshes that touch must share cell lines on their common face (the
 * lines of the coarser mesh must also be lines of the finer one), and meshes should not overlap.
 */
public final class Validator {
    private Validator() {
    }

    /**
     * Tolerance in Geometry.LU, used for all comparisons of line positions and shared extents.
     */
    private static final double TOL = 1e-6;

    /** The other meshes a mesh touches without alignment, or overlaps (aligned or not). */
    public static class Alignment {
        public final List<Grid> unalignedTouch = new ArrayList<>();
        public final List<Grid> unalignedOverlap = new ArrayList<>();
        public final List<Grid> alignedOverlap = new ArrayList<>();

        public boolean isValid() {
            return unalignedTouch.isEmpty() && unalignedOverlap.isEmpty() && alignedOverlap.isEmpty();
        }
    }

    /** Tests grid against each other enabled mesh of all. */
    public static Alignment getValidity(Collection<Grid> all, Grid grid) {
        Alignment result = new Alignment();
        double[][] lines = lines(grid);
        for (Grid other : all) {
            // The mesh itself and disabled meshes are never reported.
            if (other == grid || !other.isEnabled())
                continue;
            double[][] olines = lines(other);
            // shared extent per axis: lo > hi + TOL means apart; |hi - lo| <= TOL means touching
            int touching = 0;
            boolean apart = false;
            double[] lo = new double[3], hi = new double[3];
            for (int a = 0; a < 3; a++) {
                lo[a] = Math.max(lines[a][0], olines[a][0]);
                hi[a] = Math.min(last(lines[a]), last(olines[a]));
                if (lo[a] > hi[a] + TOL)
                    apart = true;
                else if (hi[a] - lo[a] <= TOL)
                    touching++;
            }
            // A shared region with zero width on two or more axes is only an edge or a corner.
            // Only a shared face, where exactly one axis has zero width, or a shared volume is
            // tested.
            if (apart || touching > 1)
                continue; // apart, or meeting only along an edge or at a corner
            boolean aligned = true;
            for (int a = 0; a < 3; a++) {
                // Only axes with positive shared width are compared. On the touching axis the
                // shared extent is the face plane itself. For example, meshes at x 0..2 and x 2..4
                // with equal y and z are compared on y and z only.
                if (hi[a] - lo[a] > TOL)
                    aligned &= aligned(lines[a], olines[a], lo[a], hi[a]);
            }
            if (touching == 1) {
                if (!aligned)
                    result.unalignedTouch.add(other);
            } else if (aligned) {
                result.alignedOverlap.add(other);
            } else {
                result.unalignedOverlap.add(other);
            }
        }
        return result;
    }

    private static double last(double[] a) {
        return a[a.length - 1];
    }

    private static double[][] lines(Grid g) {
        double[][] r = new double[3][];
        for (int a = 0; a < 3; a++) {
            UnitDouble[] pos = g.getLinePositions(a);
            r[a] = new double[pos.length];
            for (int i = 0; i < pos.length; i++)
                r[a][i] = pos[i].getValue(Geometry.LU);
        }
        return r;
    }

    /** Within [lo, hi], the lines of the mesh with fewer of them must all be lines of the other. */
    static boolean aligned(double[] a, double[] b, double lo, double hi) {
        List<Double> la = within(a, lo, hi), lb = within(b, lo, hi);
        // The mesh with fewer lines in the range is the coarse one; on a tie, a is coarse. For
        // example, a = 0,1,2 and b = 0,0.5,1,1.5,2 over [0,2] are aligned, because every line of a
        // is in b.
        List<Double> coarse = la.size() <= lb.size() ? la : lb, fine = coarse == la ? lb : la;
        if (coarse.isEmpty())
            return false;
        for (double c : coarse) {
            boolean found = false;
            for (double f : fine)
                if (Math.abs(c - f) <= TOL) {
                    found = true;
                    break;
                }
            if (!found)
                return false;
        }
        return true;
    }

    private static List<Double> within(double[] a, double lo, double hi) {
        List<Double> r = new ArrayList<>();
        for (double v : a)
            if (v >= lo - TOL && v <= hi + TOL)
                r.add(v);
        return r;
    }
}
