package eltabex.domain.particle;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.variant.Variant;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

/**
 * Represents a particle agent.
 */
public class Particle extends NamedPyroObject implements
    ISignalSink, ICustomFDSPropsContainer, IDirectDependent, ITaggable,
    IImprintable<Particle>
{
    static final long serialVersionUID = 1L;


    public enum Type
    {
        TRACER,
        LIQUID,
        SOLID
    }
    public enum Distribution
    {
        CONST, 
        ROSIN,
        LOGNORMAL, 
        ROSINLOGNORMAL  
    }
    public enum Drag
    {
        SPHERE(Intl.intl("Sphere")),
        CYLINDER(Intl.intl("Cylinder")),
        DISK(Intl.intl("Disk")),
        POROUS_MEDIA(Intl.intl("Porous Media")),
        SCREEN(Intl.intl("Screen")), 
        CUSTOM(Intl.intl("Custom")),
        /** @deprecated */
        @Deprecated COEF(Intl.intl("Coefficient"));
        
        private final String name;
        Drag(String name)
        {
            this.name = name;
        }
        public String toString()
        {
            return name;
        }
    }
    
    /** Type of particle. */
    private Type                d_type;
    /** FYI text for FDS records output. */
    private String              d_fyi;
    /** The output method for this particle. */
    private Output              d_output;
    /** The color of this particle. */
    private IColoring           d_coloring;
    /** Any custom FDS properties for the particle. */
    private CustomFDSProps      d_customFDSProps;
    /** The set of tags attached to this particle. */
    private Set<Tag>            d_tags;
    /** The "on"-triggered input pin for this particle. */
    private OneLogicInPin       d_inPin;
    /** The surface used for solid particles. */
    private Surface             d_surf;
    /** The species used for liquid particles. */
    private ExSpec              d_species;
    /** Is this particle static? */
    private boolean             d_isStatic;
    /** The distribution type. */
    private Distribution        d_distribution;
    /** The mean particle diameter. */
    private Variant             d_medDiam;
    /** The min particle diameter for Rosin-Rammler distributions. */
    private UnitDouble          d_minDiam;
    /** The max particle diameter for Rosin-Rammler distributions. */
    private UnitDouble          d_maxDiam;
    /** The lognormal standard deviation. */
    private Double              d_sigmaD;
    /** The Rosin-Rammler gamma parameter. */
    private double              d_gammaD;
    /** The drag law to use. */
    private Drag                d_dragType;
    /** The drag coefficient in X, Y ,and Z directions. */
    private UnitPoint3D	        d_dragCoef3D;
    /** Permeability in X, Y, and Z directions. */
    private UnitPoint3D         d_perm;
    /** Orientation exponent in X, Y, and Z directions. */
    private UnitPoint3D         d_orientation;
    /** Porous volume fraction. */
    private double              d_porousVolumeFrac;
    /** Dense volume fraction. */
    private double              d_denseVolumeFrac;
    /** Free Area Fraction. */
    private double              d_freeAreaFraction;
    /** Drag coefficient. */
    /** @deprecated */
    @Deprecated private double              d_dragCoef;

    
    /**
     * Liquid particles start with a 500 micrometre constant diameter; other types use the default
     * variant.
     */
    public Particle(String name, Type type, Output output, IColoring coloring)
    {
        super(name);
        d_type = type;
        d_distribution = Distribution.CONST;
        d_output = output;
        d_coloring = coloring;
        d_customFDSProps = CustomFDSProps.EMPTY;
        d_inPin = new OneLogicInPin(this);
        d_surf = null;
        d_species = null;
        d_isStatic = false;
        if (type == Type.LIQUID)
            setDiameter(new UnitDouble(500, 
                SI.MICRO(SI.METER)));
        else
            d_medDiam = Variant.DEFAULT;
        d_minDiam = new UnitDouble(20, SI.MICRO(SI.METER));
        // An infinite maximum leaves the Rosin-Rammler range open on the upper side.
        d_maxDiam = new UnitDouble(
            Double.POSITIVE_INFINITY, SI.MICRO(SI.METER));
        d_gammaD = 2.4;
        d_sigmaD = null;
        d_dragType = Drag.SPHERE;
        // Porous volume fraction and free area fraction are left at 0.
        d_denseVolumeFrac = 0.00001;
        d_dragCoef3D = new UnitPoint3D(0, 0, 0, Unit.ONE);
        d_perm = new UnitPoint3D(0, 0, 0, Unit.ONE);
        d_orientation = new UnitPoint3D(0, 0, 0, Unit.ONE);
        d_tags = Collections.<Tag>emptySet();
    }

    /**
     * Upgrades fields from older streams by file version; other stream types skip both version
     * checks.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Streams older than version 66 carry no drag type, so the sphere law is assumed.
        if(in instanceof EltaBexObjectInputStream &&
            ((EltaBexObjectInputStream)in).getVersion() < 66)
            d_dragType = Drag.SPHERE;
        // Before version 148 drag used a single deprecated coefficient; COEF becomes CUSTOM with
        // that value on the X axis, e.g. coefficient 0.8 becomes (0.8, 0, 0). The 3D fields did
        // not exist and are zeroed.
        if(in instanceof EltaBexObjectInputStream &&
            ((EltaBexObjectInputStream)in).getVersion() < 148)
        {
            if(d_dragType == Drag.COEF)
            {
                d_dragType = Drag.CUSTOM;
                d_dragCoef3D = new UnitPoint3D(d_dragCoef, 0, 0, 
                    Unit.ONE); 
            }
            else d_dragCoef3D = new UnitPoint3D(0, 0, 0, Unit.ONE);
            d_perm = new UnitPoint3D(0, 0, 0, Unit.ONE);
            d_orientation = new UnitPoint3D(0, 0, 0, 
                Unit.ONE);
        }
        if(d_tags == null)
            d_tags = Collections.<Tag>emptySet();
    }

    /**
     * Sets the type of this particle.
     * @param type - The type of this particle.
     */
    public void setType(Type type)
    {
        d_type = type;
        if(isSolidPart())
            d_species = null;
        else if(isLiquidPart())
            d_surf = null;
    }

    /**
     * Gets the type of this particle.
     * @return the type of this particle.
     */
    public Type getType()
    {
        return d_type;
    }

    /**
     * Returns whether or not this particle is a solid particle.
     * @return True if this particle is a solid particle, false otherwise.
     */
    public boolean isSolidPart()
    {
        return isType(Type.SOLID);
    }

    /**
     * Returns whether or not this particle is a liquid particle.
     * @return True if this particle is a liquid particle, false otherwise.
     */
    public boolean isLiquidPart()
    {
        return isType(Type.LIQUID);
    }

    /**
     * Checks to see if this particle is of the given type.
     * @param type - The type to match this particle to.
     * 
     * @return True if this particle is of the given type, false otherwise.
     */
    public boolean isType(Type type)
    {
        return d_type == type;
    }

    /**
     * Gets the particle distribution method to use.
     * @return the particle distribution method to use.
     */
    public Distribution getDistribution()
    {
        return d_distribution;
    }

    /**
     * Sets the particle distribution method to use.
     * @param dist - The particle distribution method to use.
     */
    public void setDistribution(Distribution dist)
    {
        d_distribution = dist;
    }

    /**
     * Checks to see if the particle distribution is of the given type.
     * @param dist - The distrubtion to compare to this particle.
     * 
     * @return True if the particle distribution is of the given type, false
     *         otherwise.
     */
    public boolean isDistributionType(Distribution dist)
    {
        return d_distribution == dist;
    }

    /**
     * Gets the mean diameter.
     * @return the mean particle diameter.
     */
    public Variant getDiameter()
    {
        return d_medDiam;
    }

    /**
     * Sets the mean diameter. If the diameter is null, the default value (
     * <code>Variant.DEFAULT</code>) is used.
     * @param diameter - The mean particle diameter to use or null.
     */
    public void setDiameter(UnitDouble diameter)
    {
        if(diameter != null)
            d_medDiam = Variant.constant(diameter);
        else
            d_medDiam = Variant.DEFAULT;
    }

    /**
     * Gets the minimum particle diameter.
     * @return the minimum particle diameter.
     */
    public UnitDouble getMinDiameter()
    {
        return d_minDiam;
    }

    /**
     * Sets the minimum particle diameter for the rosin method.
     * @param diameter - the minimum particle diameter.
     */
    public void setMinDiameter(UnitDouble diameter)
    {
        d_minDiam = diameter;
    }

    /**
     * Gets the maximum particle diameter.
     * @return the maximum particle diameter.
     */
    public UnitDouble getMaxDiameter()
    {
        return d_maxDiam;
    }

    /**
     * Sets the maximum particle diameter for the rosin method.
     * @param diameter - the maximum particle diameter.
     */
    public void setMaxDiameter(UnitDouble diameter)
    {
        d_maxDiam = diameter;
    }

    /**
     * Gets the lognormal sigma diameter for the Lognormal method.
     * @return the lognormal sigma diameter for the Lognormal method.
     */
    public Double getSigmaD()
    {
        return d_sigmaD;
    }

    /**
     * Sets the lognormal sigma diameter for the Lognormal method.
     * 
     * @param sigmaD - the lognormal sigma diameter for the Lognormal method.
     */
    public void setSigmaD(double sigmaD)
    {
        d_sigmaD = sigmaD;
    }

    /**
     * Gets the gamma diameter for the Rosin-Rammler method.
     * @return the gamma diameter for the Rosin-Rammler method.
     */
    public double getGammaD()
    {
        return d_gammaD;
    }

    /**
     * Sets the gamma diameter for the Rosin-Rammler method.
     * 
     * @param gammaD - the gamma diameter for the Rosin-Rammler method.
     */
    public void setGammaD(double gammaD)
    {
        d_gammaD = gammaD;
    }

    /**
     * Sets the distribution to the constant method.
     * 
     * @param diameter - the mean particle diameter.
     */
    public void setConstDistribution(UnitDouble diameter)
    {
        setDiameter(diameter);
        setDistribution(Distribution.CONST);
    }

    /**
     * Sets the distribution to the Rosin-Rammler method.
     * 
     * @param diameter - the mean particle diameter.
     * @param minDiam - the minimum particle diameter.
     * @param maxDiam - the maximum particle diameter.
     * @param gammaD - the gamma diameter for the Rosin-Rammler method.
     */
    public void setRosinRammler(UnitDouble diameter,
        UnitDouble minDiam, UnitDouble maxDiam, double gammaD)
    {
        setDiameter(diameter);
        setMinDiameter(minDiam);
        setMaxDiameter(maxDiam);
        setGammaD(gammaD);
        setDistribution(Distribution.ROSIN);
    }

    /**
     * Sets the distribution to the lognormal method.
     * 
     * @param diameter - the mean particle diameter.
     * @param minDiam - the minimum particle diameter.
     * @param maxDiam - the maximum particle diameter.
     * @param sigmaD - the sigma diameter for the lognormal method.
     */
    public void setLognormal(UnitDouble diameter,
        UnitDouble minDiam, UnitDouble maxDiam, double sigmaD)
    {
        setDiameter(diameter);
        setMinDiameter(minDiam);
        setMaxDiameter(maxDiam);
        setSigmaD(sigmaD);
        setDistribution(Distribution.LOGNORMAL);
    }

    /**
     * Sets the distribution to the Rosin-Rammler/lognormal method.
     * 
     * @param diameter - the mean particle diameter.
     * @param minDiam - the minimum particle diameter.
     * @param maxDiam - the maximum particle diameter.
     * @param gammaD - the gamma diameter for the Rosin-Rammler method.
     */
    public void setRosinRammlerLognormal(UnitDouble diameter,
        UnitDouble minDiam, UnitDouble maxDiam, double gammaD)
    {
        setDiameter(diameter);
        setMinDiameter(minDiam);
        setMaxDiameter(maxDiam);
        setGammaD(gammaD);
        setDistribution(Distribution.ROSINLOGNORMAL);
    }

    /**
     * Get the drag coefficient method.
     * @return the drag coefficient method.
     */
    public Drag getDragType()
    {
        return d_dragType;
    }

    /**
     * Sets the drag coefficient method to use.
     * @param drag - the drag coefficient method to use.
     */
    public void setDrag(Drag drag)
    {
        d_dragType = drag;
    }

    /**
     * Get the drag 3D coefficient.
     * @return the drag 3D coefficient.
     */
    public UnitPoint3D getDragCoef3D()
    {
        return d_dragCoef3D;
    }

    /**
     * Sets the drag 3D coefficient.
     * 
     * @param coeff - the drag 3D coefficient.
     */
    public void setDragCoef3D(UnitPoint3D coeff)
    {
        d_dragCoef3D = coeff;
    }
    /**
     * Sets the permeability coefficient.
     *
     * @param perm - the permeability coefficient.
     */
    public void setPermeability(UnitPoint3D perm)
    {
        d_perm = perm;
    }
    
    /**
     * Gets the permability coefficient.
     *
     * @return The permability coefficient.
     */
    public UnitPoint3D getPermeability()
    {
        return d_perm;
    }
    
    /**
     * Sets the orientation coefficient.
     *
     * @param ori - The orientation coefficient.
     */
    public void setOrientation(UnitPoint3D ori)
    {
        d_orientation = ori;
    }
    
    /**
     * Gets the orientation coefficient.
     *
     * @return the orientation angle coefficient.
     */
    public UnitPoint3D getOrientation()
    {
        return d_orientation;
    }
    /** Returns porous volume fraction. */
    public double getPorousVolumeFraction()
    {
        return d_porousVolumeFrac;
    }
    
    /** Set Porous Volume Fraction */
    public void setPorousVolumeFraction(double pvf)
    {
        d_porousVolumeFrac = pvf;
    }
    
    /** Returns Dense Volume Fraction. */
    public double getDenseVolumeFraction()
    {
        return d_denseVolumeFrac;
    }

    /** Set Dense Volume Fraction. */
    public void setDenseVolumeFraction(double dvf)
    {
        d_denseVolumeFrac = dvf;
    }

    /** Returns Free Area Fraction. */
    public double getFreeAreaFraction()
    {
        return d_freeAreaFraction;
    }
    /** Set Free Area Fraction. */
    public void setFreeAreaFraction(double faf)
    {
        d_freeAreaFraction = faf;
    }

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes)
    {
        recTypes.add("PART");
    }

    /**
     * Only the PART record type is reported, so one property set serves every record type
     * argument.
     */
    @Override
    public CustomFDSProps getCustomFDSProps(String recType)
    {
        return d_customFDSProps;
    }

    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props)
    {
        d_customFDSProps = props;
        changedEvt();
    }

    public String getFYI()
    {
        // A null FYI, as left by older streams or the constructor, reads as an empty string.
        return d_fyi == null ? "" : d_fyi;
    }

    public void setFYI(String fyi)
    {
        d_fyi = fyi;
        changedEvt();
    }

    @Override
    public Set<Tag> getTags()
    {
        return d_tags;
    }

    @Override
    public void setTags(Set<Tag> tags)
    {
        d_tags = tags;
        changedEvt();
    }

    /**
     * The input pin is cloned against the new particle so it is not shared with the original
     * owner.
     */
    @Override
    public Object clone()
    {
        Particle clone = (Particle)super.clone();
        clone.d_inPin = (OneLogicInPin)d_inPin.clone(clone);
        return clone;
    }

    /**
     * Full equality adds the base-class state and input pin to the property comparison.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj == this)
            return true;
        else if(!(obj instanceof Particle))
            return false;
        else
            return super.equals(obj) && ((Particle)obj).d_inPin.equals(d_inPin)
                && propEquals(obj);
    }

    /**
     * Compares static flag, output, coloring, custom properties and tags by identity; type,
     * diameters and drag settings are not compared.
     */
    public boolean propEquals(Object obj)
    {
        return obj == this ||
            (obj instanceof Particle) && 
            (
                ((Particle)obj).d_isStatic == d_isStatic &&
                ((Particle)obj).d_output.equals(d_output) &&
                theUtil.equal(((Particle)obj).d_coloring, d_coloring) &&
                ((Particle)obj).d_customFDSProps.equals(d_customFDSProps) &&
                Util.identitySetsEqual(getTags(), ((Particle)obj).getTags()));
    }

    /**
     * Sums only the fields propEquals compares; coloring may be null.
     */
    public int propHash()
    {
        return d_output.hashCode() + theUtil.hashCode(d_isStatic) +
            ((d_coloring == null) ? 0 : d_coloring.hashCode()) +
            d_tags.hashCode() + d_customFDSProps.hashCode();
    }

    @Override
    public IInPin getInputPin()
    {
        return d_inPin;
    }

    /**
     * Fires a change event only when the value really changed; null-safe.
     */
    private void fireEventIfChanged(Object before, Object after)
    {
        if (!theUtil.equal(before, after))
            changedEvt();
    }

    public Output getOutput()
    {
        return d_output;
    }

    public void setOutput(Output output)
    {
        Object old = d_output;
        d_output = output;
        fireEventIfChanged(old, d_output);
    }

    public IColoring getColoring()
    {
        return d_coloring;
    }

    public void setColoring(IColoring coloring)
    {
        Object old = d_coloring;
        d_coloring = coloring;
        fireEventIfChanged(old, d_coloring);
    }

    public Color getDefaultColor()
    {
        switch(d_type)
        {
            case TRACER:
                return Color.BLACK;
            case LIQUID:
                return Color.BLUE;
            case SOLID:
                return Color.ORANGE;
        }

        // Only reached if a new Type constant is added without a color here.
        throw new RuntimeException("Invalid particle type.");
    }

    public void setDefaultColor()
    {
        setColoring(new ConstColoring(getDefaultColor()));
    }

    public Surface getSurface()
    {
        return d_surf;
    }

    public void setSurface(Surface surf)
    {
        Object old = d_surf;
        d_surf = surf;
        fireEventIfChanged(old, d_surf);
    }

    public ExSpec getSpecies()
    {
        return d_species;
    }

    public void setSpecies(ExSpec species)
    {
        Object old = d_species;
        d_species = species;
        fireEventIfChanged(old, d_species);
    }

    public boolean isStatic()
    {
        return d_isStatic;
    }

    public void setStatic(boolean isStatic)
    {
        d_isStatic = isStatic;
        changedEvt();
    }

    /**
     * Surface and species are both added as required links; deps receives whichever is null as
     * well.
     */
    @Override
    public void takeDepSnapshot(DepList deps)
    {
        ITaggable.addTagsToDepSnapshot(this, deps);

        // Add all required dependencies.
        deps.add(DLink.REQUIRED, d_surf);
        deps.add(DLink.REQUIRED, d_species);
    }

    /**
     * Tag replacements are always filtered; species replacements are also limited to null or
     * ExSpec instances.
     */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old,
        Set<T> objs)
    {
        ITaggable.removeInvalidTagReplacements(old, objs);

        if( old instanceof ExSpec )
            Util.keepIfNullOrMatchesType(objs, ExSpec.class);
    }

    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
        IPyroObject replacement)
    {
        ITaggable.taskReplaceTagDep(undo, old, replacement, this);

        // A replacement is routed by the old object's class, so one old object is handled by the
        // tag, species or surface branch that matches.
        if( old instanceof ExSpec)
        {
            Tasks.taskReplaceRef(undo, ExSpec.class, old, replacement,
                this::setSpecies);
        }

        if( old instanceof Surface)
            Tasks.taskReplaceRef(undo, Surface.class, old, replacement,
                this::setSurface);
    }

    /**
     * A blank tracer with name and default output is built, then overwritten field by field by
     * imprint, so the starting values are irrelevant.
     */
    @Override
    public Particle getRestoreObject()
    {
        return IImprintable.imprintOn(new Particle( getName(),
            Particle.Type.TRACER, new Output(1), null), this);
    }

    @Override
    public void imprint(Particle refObject)
    {
        restoreFrom(refObject);
    }

    /**
     * Updates are paused so the many field writes raise one change event, fired before updates
     * resume. References are shared with the source rather than copied; the input pin is restored
     * in place.
     */
    public void restoreFrom(Particle particle)
    {
        pauseUpdates();
        d_type = particle.getType();
        getInputPin().restoreFrom(particle.getInputPin());
        d_fyi = particle.getFYI();
        d_output = particle.getOutput();
        d_coloring = particle.getColoring();
        d_customFDSProps = particle.getCustomFDSProps();
        d_tags = particle.getTags();
        d_surf = particle.getSurface();
        d_species = particle.getSpecies();
        d_isStatic = particle.isStatic();
        d_distribution = particle.getDistribution();
        // Diameters are read from the fields directly, keeping the same Variant instance.
        d_medDiam = particle.d_medDiam;
        d_minDiam = particle.d_minDiam;
        d_maxDiam = particle.d_maxDiam;
        d_sigmaD = particle.getSigmaD();
        d_gammaD = particle.getGammaD();
        d_dragType = particle.getDragType();
        d_dragCoef3D = particle.getDragCoef3D();
        d_perm = particle.getPermeability();
        d_orientation = particle.getOrientation();
        d_porousVolumeFrac = particle.getPorousVolumeFraction();
        d_denseVolumeFrac = particle.getDenseVolumeFraction();
        d_freeAreaFraction = particle.getFreeAreaFraction();
        setForceWrite(particle.isForceWrite());
        changedEvt();
        resumeUpdates();
    }
}
