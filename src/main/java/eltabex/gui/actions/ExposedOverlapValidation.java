/*
 * Reports meshes whose boxes intersect in all three axes. validateModel takes the leaf meshes of
 * the refinement results given to the constructor, or the model's current ones when none were
 * given, and keeps only enabled meshes. It tests each unordered pair once and collects both meshes
 * of any overlapping pair. The LinkedHashSet lists a mesh that overlaps several others only once,
 * in the order it was first found.
 */
package eltabex.gui.actions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.RefinementZoneUtil;

import thunderheadeng.geometry.AABox;

/** Meshes (after refinement) that overlap each other: FDS results in the shared volume are unreliable. */
public class ExposedOverlapValidation extends AWarnValidation
{
    /**
     * Least shared length along an axis that counts as overlap; boxes that only touch at a face,
     * or share less than this, are not reported.
     */
    private static final double TOL = 1e-6;
    private final RefinementZoneUtil.RefinementResults d_results;

    public ExposedOverlapValidation(EltaBex app, PyroMod mod, RefinementZoneUtil.RefinementResults results) {
        super(app, mod, Intl.intl("%d meshes overlap other meshes. Overlapping meshes can give wrong results where they overlap."),
                Intl.intl("Select Overlapping Meshes"));
        d_results = results;
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        // Null results fall back to the model's own refinement results, so the check also works
        // without a fresh refinement.
        List<Grid> grids = (d_results != null ? d_results.streamLeaves() : d_pyroMod.getRefinementResults().streamLeaves())
                .filter(Grid::isEnabled).toList();
        Set<IPyroObject> out = new LinkedHashSet<>();
        // j starts past i, so n meshes need n(n-1)/2 tests and no mesh is compared with itself.
        for (int i = 0; i < grids.size(); i++) {
            AABox a = grids.get(i).getBounds();
            for (int j = i + 1; j < grids.size(); j++) {
                AABox b = grids.get(j).getBounds();
                if (overlap(a.getMinX(), a.getMaxX(), b.getMinX(), b.getMaxX())
                        && overlap(a.getMinY(), a.getMaxY(), b.getMinY(), b.getMaxY())
                        && overlap(a.getMinZ(), a.getMaxZ(), b.getMinZ(), b.getMaxZ())) {
                    out.add(grids.get(i));
                    out.add(grids.get(j));
                }
            }
        }
        return out;
    }

    private static boolean overlap(double a0, double a1, double b0, double b1) {
        // The shared length along the axis is the lower of the two ends minus the higher of the
        // two starts. Example: [0,1] and [1,2] give min(1,2)-max(0,1) = 0, which is not an
        // overlap; [0,1] and [0.5,2] give 0.5, which is.
        return Math.min(a1, b1) - Math.max(a0, b0) > TOL;
    }
}
