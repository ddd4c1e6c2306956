package eltabex.domain.boundcond.surf;

import java.util.Objects;

import org.jscience.physics.units.SI;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;

/** A solid made of layers of materials, with heat conduction through it, optionally burning. */
public class LayeredSurfDesc extends AOutFlowSurfDesc
{
    private static final long serialVersionUID = 1L;

    public final IGeometry d_geometry;
    /** Inner radius of a cylindrical or spherical solid (FDS INNER_RADIUS), null for none. */
    public final UnitDouble d_innerRadius;
    public final Fuel.IReaction d_iReac;
    public final SurfComposition d_composition;
    public final SpecInjList d_specInj;
    /** Whether the obstruction disappears once its material is consumed. */
    public final boolean d_burnAway;
    public final ZonePath d_leakPath;
    public final TempRegulation d_temperature;
    /** Three-dimensional conduction, or null for conduction through the thickness only. */
    public final HeatTransfer3D d_ht3d;

    /**
     * Null geometry, reaction and composition are replaced by defaults. The inner radius, species
     * injection, leak path, temperature and 3D setting are kept as given and may be null.
     */
    public LayeredSurfDesc(IGeometry geometry, UnitDouble innerRadius, Fuel.IReaction reac,
        SurfComposition composition, SpecInjList specInj, ParticleInjection partInj, boolean burnAway,
        ZonePath leakPath, TempRegulation temperature, HeatTransfer3D ht3d)
    {
        super(partInj);
        d_geometry = geometry == null ? IGeometry.DEFAULT : geometry;
        d_innerRadius = innerRadius;
        // NoReac stands for "no reaction", so d_iReac is never null after construction.
        d_iReac = reac == null ? new Fuel.NoReac() : reac;
        d_composition = composition == null ? new SurfComposition() : composition;
        d_specInj = specInj;
        d_burnAway = burnAway;
        d_leakPath = leakPath;
        d_temperature = temperature;
        d_ht3d = ht3d;
    }

    /** A single-layer, non-burning solid with no layers yet. */
    public static LayeredSurfDesc newDefault()
    {
        return new LayeredSurfDesc(IGeometry.DEFAULT, null, new Fuel.NoReac(), new SurfComposition(),
            null, null, false, null, TempRegulation.newDefault(), null);
    }

    /** @return the total thickness of the layers in metres (layers without a thickness count 0) */
    public double getTotalThickness()
    {
        // Layers without a thickness are skipped here rather than rejected. checkComposition is
        // what reports them. Example: layers of 0.01 m and 0.02 m plus one with no thickness give
        // 0.03.
        double t = 0;
        for (SurfComposition.SurfLayer l : d_composition.d_layers)
            if (l.d_thickness != null)
                t += l.d_thickness.getValue(SI.METER);
        return t;
    }

    /**
     * The rules a usable composition keeps: at least one layer, each with a positive thickness and
     * materials whose mass fractions add up to 1.
     * @return null when the composition keeps them, else a message saying what is wrong
     */
    public static String checkComposition(SurfComposition comp)
    {
        if (comp == null || comp.d_layers.isEmpty())
            return Intl.intl("A layered surface needs at least one layer.");
        // Layer numbers in the messages count from 1, in layer order.
        int n = 1;
        for (SurfComposition.SurfLayer l : comp.d_layers)
        {
            // The negated comparison also rejects a NaN thickness, since NaN > 0 is false.
            if (l.d_thickness == null || !(l.d_thickness.getValue(SI.METER) > 0))
                return String.format(Intl.intl("Layer %d needs a thickness greater than 0."), n);
            if (l.getComponents().isEmpty())
                return String.format(Intl.intl("Layer %d needs at least one material."), n);
            double sum = 0;
            for (SurfComposition.SurfLayer.SurfComponent c : l.getComponents())
            {
                if (c.d_material == null)
                    return String.format(Intl.intl("Layer %d has a component without a material."), n);
                if (c.d_massFraction <= 0)
                    return String.format(Intl.intl("Layer %d has a mass fraction that is not positive."), n);
                sum += c.d_massFraction;
            }
            // Sums within 1e-6 of 1 pass, so 0.9999995 is accepted. Fractions 0.5 and 0.4 are
            // reported as adding up to 0.9.
            if (Math.abs(sum - 1) > 1e-6)
                return String.format(Intl.intl("The mass fractions of layer %d add up to %s, not 1."), n, sum);
            n++;
        }
        return null;
    }

    @Override
    public String getTypeName() { return Intl.intl("Layered"); }

    @Override
    public boolean equals(Object obj)
    {
        // super.equals is checked first. Then the pattern binds l, so the field comparisons only
        // run on another LayeredSurfDesc.
        return super.equals(obj) && obj instanceof LayeredSurfDesc l
            && Objects.equals(d_geometry, l.d_geometry) && Objects.equals(d_innerRadius, l.d_innerRadius)
            && Objects.equals(d_iReac, l.d_iReac) && Objects.equals(d_composition, l.d_composition)
            && Objects.equals(d_specInj, l.d_specInj) && d_burnAway == l.d_burnAway
            && Objects.equals(d_leakPath, l.d_leakPath) && Objects.equals(d_temperature, l.d_temperature)
            && Objects.equals(d_ht3d, l.d_ht3d);
    }

    /** Hashes a subset of the fields that equals compares. */
    @Override
    public int hashCode()
    {
        // The leak path and temperature are left out of the hash. Equal objects still hash alike,
        // since every hashed field is also compared in equals.
        return Objects.hash(d_geometry, d_innerRadius, d_iReac, d_composition, d_specInj, d_burnAway, d_ht3d);
    }
}
