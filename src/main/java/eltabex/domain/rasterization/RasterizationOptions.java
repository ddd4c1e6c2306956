package eltabex.domain.rasterization;

import java.io.Serializable;

/**
 * How objects are converted into mesh-aligned blocks. Immutable: the setters return a changed
 * copy.
 */
public final class RasterizationOptions implements Serializable {
    static final long serialVersionUID = 1L;

    /** Convert objects together, so identical neighbouring blocks of several objects become one. */
    public final boolean mergeIdentical;
    /** Keep each converted object as one object whose geometry groups its blocks. */
    public final boolean geomGroups;
    /** Write complex geometry as FDS immersed geometry (GEOM) instead of blocks. */
    private final boolean d_fdsGeom;

    public RasterizationOptions() {
        this(false, false, false);
    }

    public RasterizationOptions(boolean mergeIdentical, boolean geomGroups, boolean fdsGeom) {
        this.mergeIdentical = mergeIdentical;
        this.geomGroups = geomGroups;
        d_fdsGeom = fdsGeom;
    }

    public boolean isFdsGeomEnabled() {
        return d_fdsGeom;
    }

    /**
     * Returns a new object, so any caller holding the old options does not see the change.
     */
    public RasterizationOptions setFdsGeomEnabled(boolean enabled) {
        return new RasterizationOptions(mergeIdentical, geomGroups, enabled);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RasterizationOptions o && o.mergeIdentical == mergeIdentical && o.geomGroups == geomGroups
            && o.d_fdsGeom == d_fdsGeom;
    }

    @Override
    public int hashCode() {
        // Each flag adds its own bit, so the hash is 0 to 7 and equal options always hash alike.
        // For example, merge plus GEOM gives 1 + 4 = 5.
        return (mergeIdentical ? 1 : 0) + (geomGroups ? 2 : 0) + (d_fdsGeom ? 4 : 0);
    }
}
