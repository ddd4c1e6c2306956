/*
 * Describes what a surface is made of: a backing, an ordered list of layers, an optional layer
 * divide and a variant for the inner surface temperature. All fields are final, and equality
 * covers each non-deprecated one. Each SurfLayer keys its components by material identity. When a
 * material is replaced, it merges the old component's mass fraction into the replacement inside an
 * undo session. SurfComponent pairs one material with its fraction, and readObject supplies a
 * default temperature variant for streams that lack one.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

/**
 * Serializable structure describing composition of a {@code Surface}. Consists
 * of a {@code Backing} material beneath a list of {@code SurfLayer}s.
 */
public class SurfComposition implements Serializable {

    static final long serialVersionUID = 1;

    /**
     * Profile for the inner surface temperature: either a constant or a
     * custom ramp over depth.
     */
    public static final VariantProfile TEMP_RAMP_INTERNAL = new VariantProfile(
        new ConstProfile(Intl.intl("Constant"), 1, new UnitDouble(
        20.0, SI.CELSIUS)), new DefRampProfile(Intl.intl("Custom"), 1,
        new DefRampProfile.Input[]{DefRampProfile.Input.DEPTH}));

    // profile to specify inner surface temperature
    public final Variant d_innerTempVariant;

    /**
     * Unmodifiable wrapper over the caller's list, not a copy, so later changes to that list still
     * show through.
     */
    public final List<SurfLayer> d_layers;
    public final Backing d_backing;
    
    /**
     * Null, or a value from 0 up to the number of layers, as the constructor's assertion checks;
     * with three layers, values 0 through 3 pass.
     */
    public final Double d_layerDivide;
    
    /**
     * Deprecated. Use {@link #d_innerTempVariant} instead.
     * Optional UnitDouble describing initial inner surface temperature.
     */
    @Deprecated
    public final UnitDouble d_initInnerTemp;

    /**
     * Deprecated. Use {@link #d_innerTempVariant} instead.
     * Optional TimeFunction describing behavior of inner surface temperature.
     */
    @Deprecated
    public final TimeFunction d_tempRamp;

    /**
     * Creates a new, empty descriptor.
     */
    public SurfComposition() {
        // Starts with no layers, no layer divide, a default backing and the default temperature
        // variant.
        this(TEMP_RAMP_INTERNAL.getDefault(), Backing.newDefault(), null, new ArrayList<SurfLayer>(0));
    }

    public SurfComposition(
            Variant innerTempVariant, Backing backing, Double layerDivide, List<SurfLayer> layers) {
        d_innerTempVariant = innerTempVariant;
        d_backing = backing;
        d_layerDivide = layerDivide;
        d_layers = Collections.unmodifiableList(layers);
        assert(d_layerDivide == null || (d_layerDivide <= d_layers.size() && d_layerDivide >= 0));
        // Deprecated.
        d_initInnerTemp = null;
        d_tempRamp = null;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + theUtil.hashCode(d_backing);
        hash = 31 * hash + theUtil.hashCode(d_layerDivide);
        hash = 31 * hash + theUtil.hashCode(d_innerTempVariant);
        hash = 31 * hash + theUtil.hashCode(d_layers);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SurfComposition))
            return false;
        final SurfComposition comp = (SurfComposition) obj;
        // The backing and the temperature variant are dereferenced directly, while the layer
        // divide goes through the null-tolerant theUtil.equal.
        return (d_backing.equals(comp.d_backing)
                && theUtil.equal(d_layerDivide, comp.d_layerDivide)
                && d_innerTempVariant.equals(comp.d_innerTempVariant)
                && d_layers.equals(comp.d_layers));
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // specify default Inner Surface Temp variant (if read from older save file)
        if (this.d_innerTempVariant == null) {
            try {
                // A reflection failure becomes an IOException, which ends deserialization of this
                // object.
                Util.assignFinalField(this, "d_innerTempVariant", TEMP_RAMP_INTERNAL.getDefault());
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Middle layer for a {@code SurfComposition}. Consists of one or more
     * different {@code Material}s with defined mass fraction for each.
     */
    public static class SurfLayer implements IDirectDependent, Serializable {

        static final long serialVersionUID = 1;

        public final UnitDouble d_thickness;
        /**
         * Keyed by material identity; two components for the same material leave only the later
         * one.
         */
        private final Map<Material, SurfComponent> d_components;

        public SurfLayer(UnitDouble thickness, Collection<SurfComponent> comps) {
            d_thickness = thickness;
            d_components = new LinkedIdentityHashMap<>();
            for (SurfComponent comp : comps)
                d_components.put(comp.d_material, comp);
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 31 * hash + theUtil.hashCode(d_thickness);
            hash = 31 * hash + theUtil.hashCode(d_components);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SurfLayer))
                return false;
            final SurfLayer layer = (SurfLayer) obj;
            // Components are compared with Util.identityMapsEqual, consistent with the identity
            // keys.
            return (theUtil.equal(d_thickness, layer.d_thickness) && Util.identityMapsEqual(d_components, layer.d_components));
        }

        public Collection<SurfComponent> getComponents() {
            return d_components.values();
        }

        @Override
        public void takeDepSnapshot(DepList deps) {
            // Every material in the layer is recorded as a required link, unlike the weak links of
            // species and particle injections.
            deps.add(DLink.REQUIRED, d_components.keySet());
        }

        @Override
        public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
            Util.keepIfNullOrMatchesType(objs, Material.class);
        }

        @Override
        public void taskReplaceDep(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, final IPyroObject old, final IPyroObject replacement) {
            if (d_components.containsKey(old)) {
                var repl = new Object() {

                    private Map<Material, SurfComponent> d_oldComp;

                    // Restores the full snapshot taken by run, entry order included, and then
                    // releases it.
                    public void undo() {
                        d_components.clear();
                        d_components.putAll(d_oldComp);
                        d_oldComp = null;
                    }

                    public void run() {
                        // save a copy of the old values
                        d_oldComp = new LinkedIdentityHashMap<>(d_components);
                        // remove old mat
                        SurfComponent oldComp = d_components.remove(old);
                        // The total mass fraction is kept: with M1 at 0.3 and M2 at 0.7, replacing
                        // M1 by M2 leaves M2 at 1.0, while replacing M1 by an unused M3 leaves M2
                        // at 0.7 and M3 at 0.3.
                        SurfComponent existingComp = d_components.get(replacement);
                        // add mass fraction of old to the replacement (if any)
                        // or a copy with the old material substituted
                        if (existingComp == null) {
                            SurfComponent newComp = new SurfComponent(oldComp.d_massFraction, (Material) replacement);
                            d_components.put((Material) replacement, newComp);
                        } else {
                            SurfComponent combinedComp = new SurfComponent(
                                    oldComp.d_massFraction + existingComp.d_massFraction, (Material) replacement);
                            d_components.put((Material) replacement, combinedComp);
                        }
                    }
                };
                Tasks.taskConvertToUndoOpAndPerform(undo, repl::run, repl::undo);
            }
        }

        /**
         * A material species making up a portion of a {@code SurfLayer}.
         */
        public static class SurfComponent implements Serializable {

            static final long serialVersionUID = 1;

            public final double d_massFraction;
            public final Material d_material;

            public SurfComponent(double massFraction, Material mat) {
                d_massFraction = massFraction;
                d_material = mat;
            }

            @Override
            public int hashCode() {
                int hash = 7;
                hash = 31 * hash + theUtil.hashCode(d_massFraction);
                hash = 31 * hash + theUtil.hashCode(d_material);
                return hash;
            }

            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof SurfComponent))
                    return false;
                final SurfComponent comp = (SurfComponent) obj;
                // Fractions must match exactly under ==, so a fraction computed as 0.1+0.2 differs
                // from 0.3.
                return (d_massFraction == comp.d_massFraction && d_material.equals(comp.d_material));
            }
        }
    }
}
