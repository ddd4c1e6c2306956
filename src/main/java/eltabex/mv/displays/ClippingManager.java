package eltabex.mv.displays;

import java.util.List;

import eltabex.domain.view.SectionBox;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.Object3D;

/**
 * Clips the model view to the active view's section box. It knows the bounds of everything shown
 * before clipping, and which bounds a section box leaves visible.
 */
public class ClippingManager {
    private final DisplayManager d_dispMgr;
    private AABox d_box;
    private boolean d_enabled = true;

    public ClippingManager(DisplayManager dispMgr) {
        d_dispMgr = dispMgr;
    }

    /** The section box to clip to, or null for none. */
    public void setSectionBox(AABox box) {
        // The section box is stored and returned as a new AABox, so the caller's box and the
        // stored one are separate objects.
        d_box = box == null ? null : new AABox(box);
    }

    public AABox getSectionBox() {
        return d_box == null ? null : new AABox(d_box);
    }

    public void setEnabled(boolean enabled) {
        d_enabled = enabled;
    }

    public boolean isEnabled() {
        return d_enabled;
    }

    /** @return whether clipping currently applies */
    public boolean isClipping() {
        // A box that is not valid counts as no section box, so nothing is clipped.
        return d_enabled && d_box != null && d_box.isValid();
    }

    /** @return whether something with these bounds is at least partly inside the section box */
    public boolean isUnclipped(AABox bounds) {
        // Null or invalid bounds count as unclipped, so objects without usable bounds stay shown.
        return !isClipping() || bounds == null || !bounds.isValid() || d_box.intersects(bounds);
    }

    /** The bounds of every shown display but the section boxes' own, whatever the section box. */
    public AABox getUnclippedBounds() {
        BoundsCalculator calc = new BoundsCalculator();
        // Displays the section box hides count too: clipping is off while the bounds are taken.
        boolean enabled = d_enabled;
        d_enabled = false;
        d_dispMgr.refreshVisibility();
        for (Object src : d_dispMgr.getSources()) {
            // Section boxes are left out so the box does not widen the bounds it is meant to clip.
            if (src instanceof SectionBox) continue;
            for (Object d : d_dispMgr.getDisplayObjs(List.of(src))) {
                if (!((Object3D) d).isVisible()) continue;
                try {
                    calc.add((Object3D) d);
                } catch (RuntimeException e) {
                    // a source without usable geometry adds nothing
                }
            }
        }
        d_enabled = enabled;
        d_dispMgr.refreshVisibility();
        return calc.getBounds();
    }

    /** The shown bounds after clipping. */
    public AABox getClippedBounds() {
        AABox all = getUnclippedBounds();
        // Bounds that are not valid, as for an empty view, are returned as they are rather than
        // intersected.
        return isClipping() && all.isValid() ? all.intersection(d_box) : all;
    }
}
