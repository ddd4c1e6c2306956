/*
 * Holds the thermal properties of one solid material for an FDS MATL record, together with a note
 * and custom FDS properties. Each setter stores its value and fires changedEvt. imprint copies all
 * properties and the force-write flag from another material between pauseUpdates and
 * resumeUpdates. getRestoreObject imprints onto a new material of the same name to produce a copy.
 */
package eltabex.domain.boundcond.mat;

import java.util.Collection;
import java.util.Objects;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IImprintable;
import eltabex.domain.NamedPyroObject;

import thunderheadeng.units.UnitDouble;

/**
 * A solid material (FDS MATL record): the thermal properties of one component of a layered
 * surface. A null property is left for FDS to default.
 */
public class Material extends NamedPyroObject implements ICustomFDSPropsContainer, IImprintable<Material>
{
    private static final long serialVersionUID = 1L;

    private UnitDouble d_density;
    private UnitDouble d_conductivity;
    private UnitDouble d_specificHeat;
    /**
     * Unlike the UnitDouble properties, emissivity is a plain double and cannot be null, so it
     * always has a value, starting at 0.9.
     */
    private double d_emissivity = 0.9;
    private UnitDouble d_absorptionCoefficient;
    private String d_fyi = "";
    /**
     * Starts as the shared EMPTY props. One props object serves MATL, the only record type
     * offered.
     */
    private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

    public Material() { this(""); }

    public Material(String name) { super(name); }

    public UnitDouble getDensity() { return d_density; }
    public void setDensity(UnitDouble v) { d_density = v; changedEvt(); }

    public UnitDouble getConductivity() { return d_conductivity; }
    public void setConductivity(UnitDouble v) { d_conductivity = v; changedEvt(); }

    public UnitDouble getSpecificHeat() { return d_specificHeat; }
    public void setSpecificHeat(UnitDouble v) { d_specificHeat = v; changedEvt(); }

    public double getEmissivity() { return d_emissivity; }
    public void setEmissivity(double v) { d_emissivity = v; changedEvt(); }

    public UnitDouble getAbsorptionCoefficient() { return d_absorptionCoefficient; }
    public void setAbsorptionCoefficient(UnitDouble v) { d_absorptionCoefficient = v; changedEvt(); }

    public String getFYI() { return d_fyi; }
    /**
     * Null is stored as the empty string, so getFYI never returns null.
     */
    public void setFYI(String fyi) { d_fyi = fyi == null ? "" : fyi; changedEvt(); }

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) { recTypes.add("MATL"); }

    /**
     * The record type is ignored, since getCustomFDSTypes offers only MATL.
     */
    @Override
    public CustomFDSProps getCustomFDSProps(String recType) { return d_customFDSProps; }

    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props)
    {
        d_customFDSProps = props;
        changedEvt();
    }

    @Override
    public Material getRestoreObject() { return IImprintable.imprintOn(new Material(getName()), this); }

    @Override
    public void imprint(Material m)
    {
        // The name is not copied; getRestoreObject's new material already takes it from its
        // constructor.
        pauseUpdates();
        d_density = m.d_density;
        d_conductivity = m.d_conductivity;
        d_specificHeat = m.d_specificHeat;
        d_emissivity = m.d_emissivity;
        d_absorptionCoefficient = m.d_absorptionCoefficient;
        d_fyi = m.d_fyi;
        d_customFDSProps = m.d_customFDSProps;
        // The force-write flag is copied through its setter rather than by field assignment.
        setForceWrite(m.isForceWrite());
        changedEvt();
        resumeUpdates();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!super.equals(obj))
            return false;
        Material m = (Material) obj;
        // Emissivity is compared with ==, so any difference makes the materials unequal. The name
        // and other base-class state are left to super.equals.
        return Objects.equals(d_density, m.d_density) && Objects.equals(d_conductivity, m.d_conductivity)
            && Objects.equals(d_specificHeat, m.d_specificHeat) && d_emissivity == m.d_emissivity
            && Objects.equals(d_absorptionCoefficient, m.d_absorptionCoefficient)
            && Objects.equals(d_fyi, m.d_fyi) && Objects.equals(d_customFDSProps, m.d_customFDSProps);
    }

    @Override
    public int hashCode() { return super.hashCode(); }
}
