package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.domain.Grid;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;

/**
 * The cells of one mesh that objects fill, each with the face props of its six sides (-x, +x, -y,
 * +y, -z, +z). {@link #merge()} joins filled cells of equal props into as few blocks as it can.
 */
public final class MeshRaster {
    /** A block of whole cells with the props of its six sides. */
    public record Block(AABox box, List<FaceProps> faces) {
    }

    public final Grid grid;
    /**
     * Line positions are held in Geometry.LU and must be ascending for the binary searches below.
     */
    private final double[][] d_lines = new double[3][];
    private final int d_nx, d_ny, d_nz;
    private final int[] d_ids;
    private final List<List<FaceProps>> d_styles = new ArrayList<>();
    private final Map<List<FaceProps>, Integer> d_styleIds = new HashMap<>();

    public MeshRaster(Grid grid) {
        this.grid = grid;
        for (int a = 0; a < 3; a++) {
            UnitDouble[] pos = grid.getLinePositions(a);
            d_lines[a] = new double[pos.length];
            for (int m = 0; m < pos.length; m++)
                d_lines[a][m] = pos[m].getValue(Geometry.LU);
        }
        // An axis with fewer than two lines has no cells, which leaves the raster empty.
        d_nx = Math.max(0, d_lines[0].length - 1);
        d_ny = Math.max(0, d_lines[1].length - 1);
        d_nz = Math.max(0, d_lines[2].length - 1);
        // -1 marks an empty cell. Any other value indexes d_styles.
        d_ids = new int[d_nx * d_ny * d_nz];
        Arrays.fill(d_ids, -1);
    }

    public int getNumCells(int axis) {
        return axis == 0 ? d_nx : axis == 1 ? d_ny : d_nz;
    }

    /** @return the position of grid line ix on the axis. */
    public double getLine(int axis, int ix) {
        return d_lines[axis][ix];
    }

    public AABox getBounds() {
        if (d_nx == 0 || d_ny == 0 || d_nz == 0)
            return new AABox();
        // With no cells, the box is empty and isValid fails, so generators skip this mesh.
        return new AABox(d_lines[0][0], d_lines[1][0], d_lines[2][0], d_lines[0][d_nx], d_lines[1][d_ny], d_lines[2][d_nz]);
    }

    /** @return the index of the grid line nearest to v (clamped to the mesh). */
    public int snap(int axis, double v) {
        double[] l = d_lines[axis];
        int ix = Arrays.binarySearch(l, v);
        if (ix >= 0)
            return ix;
        int hi = -ix - 1;
        if (hi <= 0)
            return 0;
        if (hi >= l.length)
            return l.length - 1;
        return (v - l[hi - 1] <= l[hi] - v) ? hi - 1 : hi;
    }

    /** @return the index of the cell holding v on the axis, or -1 outside the mesh. */
    public int cellAt(int axis, double v) {
        double[] l = d_lines[axis];
        if (l.length < 2 || v < l[0] || v > l[l.length - 1])
            return -1;
        int ix = Arrays.binarySearch(l, v);
        // The insertion point minus one is the line below v. For example, with lines {0, 1, 2}, v
        // = 0.5 gives cell 0, and v = 2 is clamped to cell 1 so the last line still counts as
        // inside.
        if (ix < 0)
            ix = -ix - 2;
        return Math.min(ix, l.length - 2);
    }

    public double cellCenter(int axis, int ix) {
        return 0.5 * (d_lines[axis][ix] + d_lines[axis][ix + 1]);
    }

    private int styleId(List<FaceProps> style) {
        // Copied so later changes to the caller's list cannot alter a key. Equal style lists share
        // one id.
        return d_styleIds.computeIfAbsent(List.copyOf(style), s -> {
            d_styles.add(s);
            return d_styles.size() - 1;
        });
    }

    /** Fills the cells [i0,i1) x [j0,j1) x [k0,k1) with the given side props. */
    public void fill(int i0, int i1, int j0, int j1, int k0, int k1, List<FaceProps> style) {
        int id = styleId(style);
        // Ranges are clamped to the mesh, so out-of-range parts are ignored. Later fills overwrite
        // earlier ones.
        for (int k = Math.max(0, k0); k < Math.min(k1, d_nz); k++)
            for (int j = Math.max(0, j0); j < Math.min(j1, d_ny); j++)
                for (int i = Math.max(0, i0); i < Math.min(i1, d_nx); i++)
                    d_ids[index(i, j, k)] = id;
    }

    /** Copies the filled cells of another raster of the same mesh over this one. */
    public void addAll(MeshRaster other) {
        // The check runs only with assertions on. Cell indexes line up only for the same grid.
        assert other.grid == grid;
        for (int m = 0; m < other.d_ids.length; m++)
            if (other.d_ids[m] >= 0)
                d_ids[m] = styleId(other.d_styles.get(other.d_ids[m]));
    }

    public boolean isEmpty() {
        for (int id : d_ids)
            if (id >= 0)
                return false;
        return true;
    }

    private int index(int i, int j, int k) {
        // x varies fastest, then y, then z.
        return i + d_nx * (j + d_ny * k);
    }

    /** Joins the filled cells into blocks: grown along x, then y, then z, over cells of equal props. */
    public List<Block> merge() {
        List<Block> result = new ArrayList<>();
        boolean[] done = new boolean[d_ids.length];
        for (int k = 0; k < d_nz; k++)
            for (int j = 0; j < d_ny; j++)
                for (int i = 0; i < d_nx; i++) {
                    int start = index(i, j, k);
                    int id = d_ids[start];
                    if (id < 0 || done[start])
                        continue;
                    // Greedy growth: a run along x, then whole rows along y, then whole slabs
                    // along z, stopping at a different style or a used cell. For example, 2x2x1
                    // cells of one style become one block.
                    int i1 = i + 1;
                    while (i1 < d_nx && free(i1, j, k, id, done))
                        i1++;
                    int j1 = j + 1;
                    while (j1 < d_ny && rowFree(i, i1, j1, k, id, done))
                        j1++;
                    int k1 = k + 1;
                    while (k1 < d_nz && slabFree(i, i1, j, j1, k1, id, done))
                        k1++;
                    // Marked used so later start cells skip them.
                    for (int kk = k; kk < k1; kk++)
                        for (int jj = j; jj < j1; jj++)
                            for (int ii = i; ii < i1; ii++)
                                done[index(ii, jj, kk)] = true;
                    AABox box = new AABox(d_lines[0][i], d_lines[1][j], d_lines[2][k], d_lines[0][i1], d_lines[1][j1], d_lines[2][k1]);
                    result.add(new Block(box, d_styles.get(id)));
                }
        return result;
    }

    private boolean free(int i, int j, int k, int id, boolean[] done) {
        int ix = index(i, j, k);
        return d_ids[ix] == id && !done[ix];
    }

    private boolean rowFree(int i0, int i1, int j, int k, int id, boolean[] done) {
        for (int i = i0; i < i1; i++)
            if (!free(i, j, k, id, done))
                return false;
        return true;
    }

    private boolean slabFree(int i0, int i1, int j0, int j1, int k, int id, boolean[] done) {
        for (int j = j0; j < j1; j++)
            if (!rowFree(i0, i1, j, k, id, done))
                return false;
        return true;
    }
}
