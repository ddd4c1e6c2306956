/*
 * Holds what one mesh draws: the twelve edges of its bounding box and the cell lines, both derived
 * from the mesh, plus the exterior faces and boundary edges passed in through setData. Three
 * visibility flags pick which of these getVisibleLines and getVisibleFaces return, and the object
 * counts as visible when any flag is set. A change of floor or data goes through changed(), which
 * rebuilds at once, or only marks the display dirty while pauses are open. The colour is the
 * selection colour when selected, otherwise the mesh's own colour, or black if the mesh has none.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.units.UnitDouble;

/**
 * The display of one mesh: its outline, its exterior boundary faces (drawn with the default
 * surface) and its cell lines. With an active floor, the cell lines are those of the floor's
 * plane. Changes made between pauseUpdates and resumeUpdates are applied together.
 */
public class GridDisplay extends Object3D implements IPyroDisplay, IDisplayable {
    private static final long serialVersionUID = 1L;

    private static final Color DEF_COLOR = new Color(0, 0, 0);
    private static final Color SEL_COLOR = new Color(0, 160, 255);

    /**
     * Java serialization skips transient fields, so only the colour, the selection, the visibility
     * flags and the pause state are written.
     */
    private final transient Grid d_grid;
    private transient NativeMaterial d_boundaryMat;
    private transient Surface d_surface;
    private transient Floor d_floor;
    private transient List<Face> d_faces = Collections.emptyList();
    private transient List<LineSeg> d_boundaryEdges = Collections.emptyList();
    private transient List<LineSeg> d_outline = Collections.emptyList();
    private transient List<LineSeg> d_divisions = Collections.emptyList();
    private Color d_color = DEF_COLOR;
    private boolean d_selected;
    private boolean d_outlineVis = true, d_boundaryVis = true, d_meshVis = true;
    /**
     * A nesting count: each pauseUpdates needs one matching resumeUpdates. d_dirty records that a
     * change arrived while the count was above zero.
     */
    private int d_paused;
    private boolean d_dirty;

    public GridDisplay(Grid grid, NativeMaterial boundaryMat, Surface surface) {
        d_grid = grid;
        d_boundaryMat = boundaryMat;
        d_surface = surface;
        rebuild();
    }

    public Grid getObject() {
        return d_grid;
    }

    public void pauseUpdates() {
        d_paused++;
    }

    public void resumeUpdates() {
        // The count is decremented only while it is positive, so an unmatched resume cannot push
        // it below zero. The rebuild runs once, on the call that brings the count to zero, and
        // only if something changed. For example, pause, pause, setActiveFloor and resume leave
        // the count at 1 with no rebuild; one more resume rebuilds.
        if (d_paused > 0 && --d_paused == 0 && d_dirty)
            rebuild();
    }

    private void changed() {
        if (d_paused > 0)
            d_dirty = true;
        else
            rebuild();
    }

    /** Recomputes the outline and cell lines from the mesh. */
    private void rebuild() {
        d_dirty = false;
        AABox b = d_grid.getBounds();
        List<LineSeg> outline = new ArrayList<>(12);
        // Each pair of corners is tested once, because j starts after i. Pairs that differ in two
        // or three coordinates are face or space diagonals and are skipped.
        Point3d[] v = b.getVerts();
        // the 12 edges join corners differing in exactly one coordinate
        for (int i = 0; i < v.length; i++)
            for (int j = i + 1; j < v.length; j++) {
                int diff = (v[i].x != v[j].x ? 1 : 0) + (v[i].y != v[j].y ? 1 : 0) + (v[i].z != v[j].z ? 1 : 0);
                if (diff == 1)
                    outline.add(new LineSeg(v[i], v[j]));
            }
        d_outline = outline;

        // The line positions are converted to Geometry.LU values. Lines on z are not used, so
        // every cell line lies in one horizontal plane.
        double[] xs = pos(d_grid.getXLinePositions()), ys = pos(d_grid.getYLinePositions());
        // The plane is the bottom of the box unless the active floor lies within [minZ, maxZ],
        // both ends included. For a box from z 0 to 3, a floor at 5 gives z = 0 and a floor at 2
        // gives z = 2.
        double z = b.getMinZ();
        if (d_floor != null) {
            double fz = d_floor.getElevation().getValue(Geometry.LU);
            if (fz >= b.getMinZ() && fz <= b.getMaxZ())
                z = fz;
        }
        List<LineSeg> div = new ArrayList<>();
        // Each x line spans the whole y extent and each y line spans the whole x extent, so there
        // are xs.length + ys.length cell lines in all.
        for (double x : xs)
            div.add(new LineSeg(new Point3d(x, b.getMinY(), z), new Point3d(x, b.getMaxY(), z)));
        for (double y : ys)
            div.add(new LineSeg(new Point3d(b.getMinX(), y, z), new Point3d(b.getMaxX(), y, z)));
        d_divisions = div;
    }

    private static double[] pos(UnitDouble[] p) {
        double[] r = new double[p.length];
        for (int i = 0; i < p.length; i++)
            r[i] = p[i].getValue(Geometry.LU);
        return r;
    }

    public void setActiveFloor(Floor fl) {
        d_floor = fl;
        changed();
    }

    /**
     * Only stores the material and surface; nothing is rebuilt, because rebuild reads neither.
     */
    public void updateBoundarySurface(NativeMaterial mat, Surface surface) {
        d_boundaryMat = mat;
        d_surface = surface;
    }

    /** The exterior faces of the mesh and their outline. */
    public void setData(List<Face> faces, List<LineSeg> boundaryEdges) {
        // Null becomes an empty list, so the visible-line and visible-face getters can use the
        // lists without checks. Non-null lists are kept as given.
        d_faces = faces == null ? Collections.emptyList() : faces;
        d_boundaryEdges = boundaryEdges == null ? Collections.emptyList() : boundaryEdges;
        changed();
    }

    public void updateColors() {
        Color c = d_grid.getColor();
        // Selection overrides the mesh colour.
        d_color = d_selected ? SEL_COLOR : c != null ? c : DEF_COLOR;
    }

    public void updateSelected(boolean selected) {
        d_selected = selected;
        updateColors();
    }

    public void setSelected(boolean selected) {
        updateSelected(selected);
    }

    public void updateOutlineVisible(boolean vis) {
        d_outlineVis = vis;
    }

    public void updateBoundaryVisible(boolean vis) {
        d_boundaryVis = vis;
    }

    public void updateMeshVisible(boolean vis) {
        d_meshVis = vis;
    }

    /**
     * The flags are read only when lines or faces are asked for, so no rebuild is needed.
     */
    public void setVisible(boolean outline, boolean boundary, boolean mesh) {
        d_outlineVis = outline;
        d_boundaryVis = boundary;
        d_meshVis = mesh;
    }

    @Override
    public boolean isVisible() {
        return d_outlineVis || d_boundaryVis || d_meshVis;
    }

    public boolean isSelected() {
        return d_selected;
    }

    public Color getColor() {
        return d_color;
    }

    public NativeMaterial getBoundaryMaterial() {
        return d_boundaryMat;
    }

    public Surface getBoundarySurface() {
        return d_surface;
    }

    /** The lines drawn: outline, boundary edges and cell lines, as far as each is visible. */
    public List<LineSeg> getVisibleLines() {
        // The result is ordered as outline, then boundary edges, then cell lines.
        List<LineSeg> r = new ArrayList<>();
        if (d_outlineVis)
            r.addAll(d_outline);
        if (d_boundaryVis)
            r.addAll(d_boundaryEdges);
        if (d_meshVis)
            r.addAll(d_divisions);
        return r;
    }

    /** The boundary faces drawn, if visible. */
    public List<Face> getVisibleFaces() {
        return d_boundaryVis ? d_faces : Collections.emptyList();
    }

    @Override
    public void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> dOs) {
        // Only the NORMAL target gets this display; TRANSFORM_PREVIEW gets nothing.
        if (target == RenderTarget.NORMAL && isVisible())
            dOs.add(this);
    }

    @Override
    public AABox getBounds() {
        // The bounds come from the mesh itself, not from the stored faces.
        return d_grid.getBounds();
    }

    @Override
    public AABox getBoundingBox() {
        return getBounds();
    }
}
