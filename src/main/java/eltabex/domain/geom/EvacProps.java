package eltabex.domain.geom;

import java.io.Serializable;
import java.util.Objects;

import eltabex.domain.Grid;

/**
 * Evacuation settings of an FDS object (the EVACUATION and MESH_ID parameters): whether the
 * object belongs to the evacuation calculation and, optionally, the evacuation mesh it is limited
 * to. Immutable; compared by value.
 */
public final class EvacProps implements Serializable {
    static final long serialVersionUID = 1L;

    public static final EvacProps DEFAULT = new EvacProps(false, null);

    public final boolean evacuation;
    public final Grid mesh;

    private EvacProps(boolean evacuation, Grid mesh) {
        this.evacuation = evacuation;
        this.mesh = mesh;
    }

    public static EvacProps get(boolean evacuation, Grid mesh) {
        // Both-default arguments share DEFAULT. Equality still compares by value, so callers must
        // not rely on identity.
        return (!evacuation && mesh == null) ? DEFAULT : new EvacProps(evacuation, mesh);
    }

    @Override
    public boolean equals(Object obj) {
        // The mesh is compared by instance, which is why hashCode uses its identity hash.
        return obj instanceof EvacProps o && o.evacuation == evacuation && o.mesh == mesh;
    }

    @Override
    public int hashCode() {
        return Objects.hash(evacuation, System.identityHashCode(mesh));
    }
}
