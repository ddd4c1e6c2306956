package eltabex.domain.geom;

import thunderheadeng.cad.bim.BIMType;

/** How an obstruction entered the model: drawn or read from FDS, or imported from a building model. */
public enum ImportType {
    /** Drawn in the program or read from an FDS file. */
    NONE,
    /** Imported from a building model (BIM) with a known element type. */
    BIM;

    public static ImportType fromBIMType(BIMType type) {
        // Both null and UNKNOWN mean not imported. Every other building-element type counts as
        // BIM.
        return (type == null || type == BIMType.UNKNOWN) ? NONE : BIM;
    }
}
