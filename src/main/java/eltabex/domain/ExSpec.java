/*
 * Holds one species definition: its kind, weight or formula, initial mass fraction, composition of
 * other species by mass fraction, tags, free-form SPEC record properties and, in the nested
 * parameter class, the physical properties of a primitive species. Nearly every setter fires
 * changedEvt, and the nested parameters send their own events through the owning spec.
 * Deserialization runs readObject first, which fills gaps and converts old ramps, then
 * readResolve, which swaps static instances for the shared predefined species. Dependency methods
 * replace a component species inside the composition under an undo session, and restoreFrom copies
 * all state from another instance for undo snapshots.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.MutableDouble;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class ExSpec extends NamedPyroObject
        implements Serializable, Cloneable, ICustomFDSPropsContainer,
        IDirectDependent, ITaggable, IImprintable<ExSpec> {

    /**
     * Version Number
     */
    static final long serialVersionUID = 1;

    /**
     * Three-way value held by the lumped-component-only rule; AUTO is what new specs get and what
     * readResolve fills in when a stream carries none.
     */
    public enum LUMPED_RULE {
        AUTO(Intl.intl("AUTO")),
        TRUE(Intl.intl("TRUE")),
        FALSE(Intl.intl("FALSE"));

        /**
         * Label looked up through Intl.intl when the enum class initializes; compare the constants
         * themselves rather than this text.
         */
        public final String id;

        LUMPED_RULE(String id) {
            this.id = id;
        }
    }

    /**
     * Species Type
     * <DL>
     * <DD>Predefined</DD>
     * <DD>Primitive</DD>
     * <DD>Lumped Species (Maximum Local Mass Fraction)</DD>
     * <DD>Lumped Species (Maximum Local Volume Fraction)</DD>
     * <DD>Reaction Fuel Species</DD>
     * </DL>
     */
    public static final int TYPE_PREDEFINED          = 0;
    public static final int TYPE_PRIMITIVE           = 1;
    public static final int TYPE_LUMPED_MASS         = 2;
    public static final int TYPE_LUMPED_VOLUME       = 3;
    /**
     * Only isReacFuel checks this value; compareTo gives it no rank of its own, so it sorts with
     * the remaining types by identity hash.
     */
    @Deprecated
    public static final int TYPE_REAC_FUEL           = 4;
    /**
     * Counts as both kinds: isPredefined and isLumped each accept it, but compareTo's predefined
     * group does not, so it falls through to the lumped checks.
     */
    public static final int TYPE_PREDEFINED_LUMPED   = 5;

    //Constants for the Molecular Weight / Chemical Formula setting
    public static final int WT_NO_WEIGHT_SET        = 0;
    /**
     * setMolecularWeight and setChemFormula rewrite this kind as a side effect; setWtType sets it
     * directly.
     */
    public static final int WT_MOL_WEIGHT_SET       = 1;
    public static final int WT_FORMULA_SET          = 2;

    //Constants for missing (Don't Show) values
    public static final int ID_NONE = 0;

    /**
     * Shared by specific heat and, in PrimitiveParams, liquid specific heat; like the two profiles
     * below, its custom ramp takes heat as input and its constant starts at 0.0 in SI.
     */
    public static final VariantProfile SPECHEAT_PROFILE
            = newVarProf(11,
            DefRampProfile.Input.HEAT, 0.0);

    public static final VariantProfile DIFFUSIVITY_PROFILE
            = newVarProf(27, DefRampProfile.Input.HEAT,
                    0.0);

    public static final VariantProfile VISCOSITY_PROFILE
            = newVarProf(41,
            DefRampProfile.Input.HEAT, 0.0);

    /**
     * Builds a three-way choice: a default, a constant in the given unit whose starting value is
     * defValSI converted through SIUS.newud, and a custom ramp over the single given input; the
     * labels come from Intl.intl.
     */
    private static VariantProfile
    newVarProf(int unit, DefRampProfile.Input input, double defValSI) {
        return new VariantProfile(
                new DefaultProfile(Intl.intl("Default")),
                new ConstProfile(Intl.intl("Constant"), unit,
                           SIUS.newud(defValSI, unit)),
                new DefRampProfile(
                        Intl.intl("Custom"), unit, new DefRampProfile.Input[] { input }));
    }



    /* Instance Variables */
    private String d_fyi;             // For your information field
    /**
     * Starts as the immutable Collections.emptySet, so tags change by passing a whole new set to
     * setTags rather than by adding to this one.
     */
    private Set<Tag> d_tags;
    private int d_type;               // Speices Type, constants defined above
    /**
     * True for the shared predefined instances; readResolve uses it to swap a deserialized object
     * for the one in ExSpecList, and the copy constructor always clears it.
     */
    private boolean d_isStatic;

    @Deprecated
    private Reaction d_fuelReaction;
    private UnitDouble d_molWt;       //Molar Weight of species
    private double d_massFrac0;     //Initial mass frac of species
    private String d_formula;       //Chemical formula
    //One of: no weight spec'd, mol weight set, formula set
    private int d_wtType;
    //Key: ExSpec, value: massFraction of the component
    private Map<ExSpec, Double> d_composition;
    private LUMPED_RULE d_lumpedOnlyRule;
    /**
     * Explicit background flag; isFirstPrimitive and isFirstLumped also treat a BACKGROUND custom
     * prop of .TRUE. as background.
     */
    private boolean d_background;

    // These fields correspond to Primitive species fields
    private PrimitiveParams d_primParams;

    // This field allows unmodeled ADVANCED properties to be stored
    private CustomFDSProps d_advancedProps;


    /* Constructor */
    public ExSpec(String name, int type) {
        // Delegates with isStatic false, so specs built here are never replaced on
        // deserialization.
        this(name, type, false);
    }

    /**
     * Defaults: empty FYI and formula, zero initial fraction, a weight of 29.0 in the SI molecular
     * weight unit marked WT_MOL_WEIGHT_SET, AUTO lumped rule, EMPTY custom props, no tags, and
     * fresh primitive parameters.
     */
    public ExSpec(String name, int type, boolean isStatic) {
        super(name);

        UnitSystem uSys = SIUS.getInstance();

        d_type = type;
        d_fyi = "";
        d_isStatic = isStatic;
        d_massFrac0 = 0.0;
        d_molWt = new UnitDouble(29.0, uSys.getMolecularWeightUnit());
        d_formula = "";
        d_wtType = WT_MOL_WEIGHT_SET;
        d_background = false;

        d_composition = new LinkedHashMap<>();

        d_lumpedOnlyRule = LUMPED_RULE.AUTO;

        // Passing this makes parameter edits fire this spec's change events.
        d_primParams = new PrimitiveParams(this);
        d_advancedProps = CustomFDSProps.EMPTY;

        d_tags = Collections.emptySet();
    }

    /**
     * Builds an editable copy through the public setters, so each step fires changedEvt; the copy
     * is never static.
     */
    public ExSpec(ExSpec o) {
        d_isStatic = false;

        //Copy all persistent fields
        this.setName(o.getName());
        this.setFYI(o.getFYI());
        this.setMassFrac0(o.getMassFrac0());
        this.setMolecularWeight(o.getMolecularWeight());
        this.setChemFormula(o.getChemFormula());
        // Must run after setMolecularWeight and setChemFormula, which both rewrite the weight
        // type; e.g. a source with weight 0 and WT_MOL_WEIGHT_SET would otherwise end as
        // WT_NO_WEIGHT_SET here.
        this.setWtType(o.getWtType());
        // Copies the map so the two specs do not share composition entries; the component ExSpec
        // keys themselves are shared.
        this.setComposition(o.getType(), new LinkedHashMap<>(o.getComposition()));
        this.setType(o.getType());
        this.setLumpedComponentOnlyRule(o.getLumpedComponentOnlyRule());
        this.setIsBackgroundSpec(o.isBackgroundSpec());
        // setPrimParams clones the parameters and makes this spec their owner.
        this.setPrimParams(o.getPrimParams());
        this.setCustomFDSProps(o.getCustomFDSProps());
        this.setTags(o.getTags());
    }

    /**
     * Runs after readObject. A stream with a non-empty formula but WT_NO_WEIGHT_SET is upgraded to
     * WT_FORMULA_SET, matching what setChemFormula would have set.
     */
    private Object readResolve() throws ObjectStreamException {
        if (getWtType() == WT_NO_WEIGHT_SET && getChemFormula().length() > 0) {
            setWtType(WT_FORMULA_SET);
        }

        // Static instances resolve to the shared predefined species by name, so the stream's copy
        // is dropped and the later fix-up is skipped for it.
        if (isStaticInstance()) {
            return ExSpecList.getPredefinedSpecies(getName());
        }

        // Streams written without this field leave it null.
        if (d_lumpedOnlyRule == null) {
            d_lumpedOnlyRule = LUMPED_RULE.AUTO;
        }

        return this;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public boolean isStaticInstance() {
        return d_isStatic;
    }

    /**
     * After default deserialization this points the parameters back at this instance, normalizes
     * the composition map, rebuilds old time-unit ramps for viscosity and diffusivity, and
     * replaces missing tags with an empty set.
     */
    private void readObject(ObjectInputStream in) throws
            IOException, ClassNotFoundException {
        in.defaultReadObject();
        d_primParams.d_spec = this;

        // Copying into a LinkedHashMap keeps the stream map's iteration order while giving the
        // insertion-ordered type the constructors build.
        if (d_composition == null) {
            d_composition = new LinkedHashMap<>();
        } else if (!(d_composition instanceof LinkedHashMap)) {
            d_composition = new LinkedHashMap<>(d_composition);
        }

        // A null result means the ramp needed no change, so the stored variant stays.
        Variant convertedViscosity
                = convertRampTimeHeat(d_primParams.d_viscosityVar);
        if (convertedViscosity != null) {
            d_primParams.d_viscosityVar = convertedViscosity;
        }

        Variant convertedDiffusivity
                = convertRampTimeHeat(d_primParams.d_diffusivityVar);
        if (convertedDiffusivity != null) {
            d_primParams.d_diffusivityVar = convertedDiffusivity;
        }

        if (d_tags == null) {
            d_tags = Collections.emptySet();
        }
    }

    // Rebuilds a ramp of unit type 2 as a heat ramp, moving the time values onto a Celsius axis
    private static Variant convertRampTimeHeat(Variant var) {
        // Anything that is not a ramp with time unit type 2 returns null. Only the unit changes,
        // not the number: an entry at 60 s becomes 60 °C with its f value unchanged.
        if (var.isRamp()) {
            Ramp ramp = (Ramp) var.val;
            if (ramp.getTUnitType() == 2) {
                ArrayList<Ramp.Entry> convertedEntries = new ArrayList<>();
                for (Ramp.Entry record : ramp.getRecords()) {
                    convertedEntries.add(new Ramp.Entry(
                            new UnitDouble(
                                    record.t.getValue(SI.SECOND), SI.CELSIUS),
                            record.f));
                }
                // Both inputs become HEAT while the original f unit type is kept.
                return Variant.ramp(new Ramp(convertedEntries,
                        RampInputs.HEAT, RampInputs.HEAT, ramp.getFUnitType()));
            }
        }
        return null;
    }

    //======================================

    public String getFYI() {
        // Null reads as empty so equals can compare FYI text without a null check.
        return d_fyi == null ? "" : d_fyi;
    }

    public void setFYI(String fyi) {
        d_fyi = fyi;
        changedEvt();
    }

    @Override
    public Set<Tag> getTags() {
        return d_tags;
    }

    @Override
    public void setTags(Set<Tag> tags) {
        // Stores the caller's set itself, not a copy.
        this.d_tags = tags;
        changedEvt();
    }

    @Override
    public Object clone() {
        // Goes through the copy constructor, so the clone is not static and gets its own
        // composition map and parameter object.
        return new ExSpec(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares name, FYI, weight, initial fraction, primitive parameters, lumped rule,
        // composition, custom props, and tags through Util.identitySetsEqual; type, formula and
        // weight type are not part of the comparison.
        if (!(obj instanceof ExSpec)) {
            return false;
        }
        ExSpec t = (ExSpec) obj;
        return this.getName().equals(t.getName())
                && this.getFYI().equals(t.getFYI())
                && this.getMolecularWeight().equals(t.getMolecularWeight())
                && this.getMassFrac0() == t.getMassFrac0()
                && this.getPrimParams().equals(t.getPrimParams())
                && this.getLumpedComponentOnlyRule().equals(
                        t.getLumpedComponentOnlyRule())
                && Util.isObjMapEqual(this.getComposition(), t.getComposition())
                && this.getCustomFDSProps().equals(t.getCustomFDSProps())
                && Util.identitySetsEqual(this.getTags(), t.getTags());
    }

    public int getType() {
        return d_type;
    }

    public void setType(int type) {
        d_type = type;
        changedEvt();
    }

    /**
     * Type and composition change together with one change event; the map is stored as given, so
     * later edits by the caller show through here.
     */
    public void setComposition(int type, Map<ExSpec, Double> comp) {
        d_type = type;
        d_composition = comp;
        changedEvt();
    }

    /**
     * Returns the live map; taskReplaceDep edits it in place.
     */
    public Map<ExSpec, Double> getComposition() {
        return d_composition;
    }

    public double getMassFrac0() {
        return d_massFrac0;
    }

    public void setMassFrac0(double massFrac) {
        d_massFrac0 = massFrac;
        changedEvt();
    }

    public UnitDouble getMolecularWeight() {
        return d_molWt;
    }

    /**
     * A positive value marks WT_MOL_WEIGHT_SET, and zero or below marks WT_NO_WEIGHT_SET even if a
     * formula was set before; e.g. 44.0 gives WT_MOL_WEIGHT_SET, 0.0 gives WT_NO_WEIGHT_SET.
     */
    public void setMolecularWeight(UnitDouble molWt) {
        d_molWt = molWt;

        //If molWt value is zero, no weight has been set
        if (molWt.getValueNoUnit() > 0) {
            d_wtType = WT_MOL_WEIGHT_SET;
        } else {
            d_wtType = WT_NO_WEIGHT_SET;
        }
        changedEvt();
    }

    public String getChemFormula() {
        return d_formula;
    }

    /**
     * The formula must not be null. A non-empty one switches the weight type to WT_FORMULA_SET; an
     * empty one leaves the type as it was.
     */
    public void setChemFormula(String formula) {
        d_formula = formula;
        if (formula.length() > 0) {
            d_wtType = WT_FORMULA_SET;
        }
        changedEvt();
    }

    public int getWtType() {
        return d_wtType;
    }

    /**
     * Sets the kind directly and, unlike the other setters, fires no change event.
     */
    public void setWtType(int type) {
        d_wtType = type;
    }

    public LUMPED_RULE getLumpedComponentOnlyRule() {
        return d_lumpedOnlyRule;
    }

    public void setLumpedComponentOnlyRule(LUMPED_RULE rule) {
        d_lumpedOnlyRule = rule;
        changedEvt();
    }

    public boolean isBackgroundSpec() {
        return d_background;
    }

    public void setIsBackgroundSpec(boolean background) {
        d_background = background;
        changedEvt();
    }

    /**
     * Matches only the exact text .TRUE. under the BACKGROUND key; a missing key or any other
     * value gives false.
     */
    public boolean isAdvancedRecBackgroundSpec() {
        if ((d_advancedProps.getProps().containsKey("BACKGROUND"))
                && d_advancedProps.getProps().get("BACKGROUND").equals(".TRUE.")) {
            return true;
        }
        return false;
    }

    /**
     * Stored without a change event.
     */
    public void setReactionForFuel(Reaction r) {
        d_fuelReaction = r;
    }

    public Reaction getReactionForFuel() {
        return d_fuelReaction;
    }

    /**
     * This spec contributes one custom record type, SPEC.
     */
    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) {
        recTypes.add("SPEC");
    }

    @Override
    public CustomFDSProps getCustomFDSProps(String recType) {
        return d_advancedProps;
    }

    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props) {
        d_advancedProps = props;
        changedEvt();
    }

    public PrimitiveParams getPrimParams() {
        return d_primParams;
    }

    /**
     * Takes a clone owned by this spec, so edits fire this spec's events and never reach the
     * source's parameters. The clone is shallow and shares the Variant and UnitDouble values; the
     * setters here replace those references.
     */
    private void setPrimParams(PrimitiveParams primParams) {
        d_primParams = primParams.clone(this);
        changedEvt();
    }

    /**
     * Optional values are tracked either with a separate set flag (sigma, epsilon, reference
     * temperature) or as a Variant whose default state means unset; each setter notifies the
     * owning spec.
     */
    public static class PrimitiveParams
            implements Serializable, Cloneable {

        private static final long serialVersionUID = 1;

        /**
         * Owning spec, reassigned by clone(spec) and by ExSpec.readObject so events reach the
         * right instance.
         */
        private ExSpec d_spec;
        private Variant d_diffusivityVar;
        private Variant d_viscosityVar;
        private double d_sigmaLJ;
        private boolean d_sigmaLJSet;
        private double d_epsilonKLJ;
        private boolean d_epsilonKLJSet;
        private String d_radCalSurrogate;
        private boolean d_aerosol;
        private UnitDouble d_densitySolid;
        private UnitDouble d_conductivitySolid;
        private UnitDouble d_meanDiameter;
        private Variant d_specHeat;
        private UnitDouble d_refTemp;
        private boolean d_refTempSet;
        private Variant d_refEnthalpyVar;
        private Variant d_densityLiquidVar;
        private Variant d_specHeatLiquidVar;
        private Variant d_vapTempVar;
        private Variant d_meltTempVar;
        private Variant d_HoVaporizationVar;
        private Variant d_EoFormationVar;
        private Variant d_hvRefTempVar;

        /**
         * Defaults: solid density 1800 kg/m3, solid conductivity 0.26 W/(m·K), mean diameter 1e-6
         * m, reference temperature 25 °C marked unset; diffusivity, viscosity and both specific
         * heats start at their profile defaults, the rest at Variant.DEFAULT.
         */
        public PrimitiveParams(ExSpec spec) {
            d_spec = spec;

            d_diffusivityVar = DIFFUSIVITY_PROFILE.getDefault();
            d_viscosityVar = VISCOSITY_PROFILE.getDefault();

            d_sigmaLJ = 0.0;
            d_sigmaLJSet = false;
            d_epsilonKLJ = 0.0;
            d_epsilonKLJSet = false;

            d_radCalSurrogate = "";

            d_aerosol = false;
            d_densitySolid = new UnitDouble(
                    1800.0, SI.KILOGRAM.divide(SI.METER.pow(3)));
            d_conductivitySolid = new UnitDouble(
                    0.26, SI.WATT.divide(SI.METER).divide(SI.KELVIN));
            d_meanDiameter = new UnitDouble(1.0e-6, SI.METER);
            d_specHeat = SPECHEAT_PROFILE.getDefault();
            d_refTemp = new UnitDouble(25.0, SI.CELSIUS);
            d_refTempSet = false;
            d_refEnthalpyVar = Variant.DEFAULT;

            d_densityLiquidVar = Variant.DEFAULT;
            d_specHeatLiquidVar = SPECHEAT_PROFILE.getDefault();
            d_vapTempVar = Variant.DEFAULT;
            d_meltTempVar = Variant.DEFAULT;
            d_HoVaporizationVar = Variant.DEFAULT;
            d_EoFormationVar = Variant.DEFAULT;
            d_hvRefTempVar = Variant.DEFAULT;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PrimitiveParams)) {
                return false;
            }
            PrimitiveParams t = (PrimitiveParams) obj;

            return theUtil.equal(
                    this.getDiffusivity(), t.getDiffusivity())
                    && theUtil.equal(
                            this.getViscosity(), t.getViscosity())
                    && compareBoolDoublePair(this.isSigmaLJSet(), t.isSigmaLJSet(),
                            this.getSigmaLJ(), t.getSigmaLJ())
                    && compareBoolDoublePair(this.isEpsilonKLJSet(), t.isEpsilonKLJSet(),
                            this.getEpsilonKLJ(), t.getEpsilonKLJ())
                    && theUtil.equal(
                            this.getRadCalSurrogate(), t.getRadCalSurrogate())
                    && theUtil.equal(this.isAerosol(), t.isAerosol())
                    && theUtil.equal(
                            this.getDensitySolid(), t.getDensitySolid())
                    && theUtil.equal(
                            this.getConductivitySolid(),
                            t.getConductivitySolid())
                    && theUtil.equal(
                            this.getMeanDiameter(), t.getMeanDiameter())
                    && theUtil.equal(
                            this.getSpecHeat(), t.getSpecHeat())
                    && theUtil.equal(this.getRefTemp(), t.getRefTemp())
                    && theUtil.equal(
                            this.getRefEnthalpy(), t.getRefEnthalpy())
                    && theUtil.equal(
                            this.getDensityLiquid(), t.getDensityLiquid())
                    && theUtil.equal(
                            this.getSpecHeatLiquid(), t.getSpecHeatLiquid())
                    && theUtil.equal(this.getVapTemp(), t.getVapTemp())
                    && theUtil.equal(this.getMeltTemp(), t.getMeltTemp())
                    && theUtil.equal(
                            this.getHoVaporization(), t.getHoVaporization())
                    && theUtil.equal(
                            this.getEoFormation(), t.getEoFormation())
                    && theUtil.equal(this.getHVRefTemp(), t.getHVRefTemp());
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 31 * hash + theUtil.hashCode(d_diffusivityVar);
            hash = 31 * hash + theUtil.hashCode(d_viscosityVar);
            hash = 31 * hash + theUtil.hashCode(d_sigmaLJ);
            hash = 31 * hash + theUtil.hashCode(d_sigmaLJSet);
            hash = 31 * hash + theUtil.hashCode(d_epsilonKLJ);
            hash = 31 * hash + theUtil.hashCode(d_epsilonKLJSet);
            hash = 31 * hash + theUtil.hashCode(d_radCalSurrogate);
            hash = 31 * hash + theUtil.hashCode(d_aerosol);
            hash = 31 * hash + theUtil.hashCode(d_densitySolid);
            hash = 31 * hash + theUtil.hashCode(d_conductivitySolid);
            hash = 31 * hash + theUtil.hashCode(d_meanDiameter);
            hash = 31 * hash + theUtil.hashCode(d_specHeat);
            hash = 31 * hash + theUtil.hashCode(d_refTemp);
            hash = 31 * hash + theUtil.hashCode(d_refTempSet);
            hash = 31 * hash + theUtil.hashCode(d_refEnthalpyVar);
            hash = 31 * hash + theUtil.hashCode(d_densityLiquidVar);
            hash = 31 * hash + theUtil.hashCode(d_specHeatLiquidVar);
            hash = 31 * hash + theUtil.hashCode(d_vapTempVar);
            hash = 31 * hash + theUtil.hashCode(d_meltTempVar);
            hash = 31 * hash + theUtil.hashCode(d_HoVaporizationVar);
            hash = 31 * hash + theUtil.hashCode(d_EoFormationVar);
            hash = 31 * hash + theUtil.hashCode(d_hvRefTempVar);
            return hash;
        }

        /**
         * An unset value counts as zero: set 0.0 equals unset, set 3.5 differs from unset, two set
         * values need exact equality, and two unset values match whatever numbers they hold.
         */
        public boolean compareBoolDoublePair(
                boolean isSet1, boolean isSet2, double d1, double d2) {
            if (isSet1) {
                if (isSet2) {
                    return (d1 == d2);
                } else {
                    return (d1 == 0);
                }
            } else {
                if (isSet2) {
                    return (d2 == 0);
                } else {
                    return true;
                }
            }
        }

        /**
         * Shallow copy through Object.clone that only rewires the owner; the catch cannot run
         * because the class implements Cloneable.
         */
        public PrimitiveParams clone(ExSpec spec) {
            try {
                PrimitiveParams clone
                        = (PrimitiveParams) super.clone();
                clone.d_spec = spec;

                return clone;
            } catch (CloneNotSupportedException e) {
                assert (false);
                return null;
            }
        }

        /**
         * Forwards to the owner, so d_spec must be set before any setter runs.
         */
        protected void changedEvt() {
            d_spec.changedEvt();
        }

        //=====================================
        public Variant getDiffusivity() {
            return d_diffusivityVar;
        }

        public void setDiffusivity(Variant v) {
            d_diffusivityVar = v;
            changedEvt();
        }

        /**
         * Set means the variant is anything other than the default profile choice; the other
         * isXSet methods on Variant fields follow the same rule.
         */
        public boolean isDiffusivitySet() {
            return !d_diffusivityVar.isDefault();
        }

        //=====================================
        public Variant getViscosity() {
            return d_viscosityVar;
        }

        public void setViscosity(Variant v) {
            d_viscosityVar = v;
            changedEvt();
        }

        public boolean isViscositySet() {
            return !d_viscosityVar.isDefault();
        }

        //=====================================
        public double getSigmaLJ() {
            return d_sigmaLJ;
        }

        /**
         * Value and flag are stored independently, so a number can be kept while marked unset;
         * equals then treats it as zero.
         */
        public void setSigmaLJ(double sigmaLJ, boolean state) {
            d_sigmaLJ = sigmaLJ;
            d_sigmaLJSet = state;
            changedEvt();
        }

        public boolean isSigmaLJSet() {
            return d_sigmaLJSet;
        }

        //=====================================
        public double getEpsilonKLJ() {
            return d_epsilonKLJ;
        }

        public void setEpsilonKLJ(double epsilonKLJ, boolean state) {
            d_epsilonKLJ = epsilonKLJ;
            d_epsilonKLJSet = state;
            changedEvt();
        }

        public boolean isEpsilonKLJSet() {
            return d_epsilonKLJSet;
        }

        //=====================================
        public String getRadCalSurrogate() {
            return d_radCalSurrogate;
        }

        public void setRadCalSurrogate(String radCalSurrogate) {
            d_radCalSurrogate = radCalSurrogate;
            changedEvt();
        }

        //=====================================
        public boolean isAerosol() {
            return d_aerosol;
        }

        public void setAerosol(boolean aerosol) {
            d_aerosol = aerosol;
            changedEvt();
        }

        //=====================================
        public UnitDouble getDensitySolid() {
            return d_densitySolid;
        }

        public void setDensitySolid(UnitDouble densitySolid) {
            d_densitySolid = densitySolid;
            changedEvt();
        }

        //=====================================
        public UnitDouble getConductivitySolid() {
            return d_conductivitySolid;
        }

        public void setConductivitySolid(UnitDouble conductivitySolid) {
            d_conductivitySolid = conductivitySolid;
            changedEvt();
        }

        //=====================================
        public UnitDouble getMeanDiameter() {
            return d_meanDiameter;
        }

        public void setMeanDiameter(UnitDouble meanDiameter) {
            d_meanDiameter = meanDiameter;
            changedEvt();
        }

        //=====================================
        public Variant getSpecHeat() {
            return d_specHeat;
        }

        public void setSpecHeat(Variant specHeat) {
            d_specHeat = specHeat;
            changedEvt();
        }

        public boolean isSpecHeatSet() {
            return !d_specHeat.isDefault();
        }

        //=====================================
        public UnitDouble getRefTemp() {
            return d_refTemp;
        }

        /**
         * As with sigma, the value and its flag are stored independently.
         */
        public void setRefTemp(UnitDouble refTemp, boolean state) {
            d_refTemp = refTemp;
            d_refTempSet = state;
            changedEvt();
        }

        public boolean isRefTempSet() {
            return d_refTempSet;
        }

        //=====================================
        public Variant getRefEnthalpy() {
            return d_refEnthalpyVar;
        }

        /**
         * Null selects Variant.DEFAULT, which isRefEnthalpySet reports as unset; any value becomes
         * a constant variant. The other UnitDouble setters below follow this pattern.
         */
        public void setRefEnthalpy(UnitDouble refEnthalpy) {
            if (refEnthalpy != null) {
                d_refEnthalpyVar = Variant.constant(refEnthalpy);
            } else {
                d_refEnthalpyVar = Variant.DEFAULT;
            }
            changedEvt();
        }

        public boolean isRefEnthalpySet() {
            return !d_refEnthalpyVar.isDefault();
        }

        //=====================================
        public Variant getDensityLiquid() {
            return d_densityLiquidVar;
        }

        public void setDensityLiquid(UnitDouble densityLiquid) {
            if (densityLiquid != null) {
                d_densityLiquidVar = Variant.constant(densityLiquid);
            } else {
                d_densityLiquidVar = Variant.DEFAULT;
            }
            changedEvt();
        }

        public boolean isDensityLiquidSet() {
            return !d_densityLiquidVar.isDefault();
        }

        //=====================================
        public Variant getSpecHeatLiquid() {
            return d_specHeatLiquidVar;
        }

        /**
         * Takes a whole Variant, so ramps and profile choices pass through unchanged, unlike the
         * UnitDouble setters around it.
         */
        public void setSpecHeatLiquid(Variant specHeat) {
            d_specHeatLiquidVar = specHeat;
            changedEvt();
        }

        public boolean isSpecHeatLiquidSet() {
            return !d_specHeatLiquidVar.isDefault();
        }

        //=====================================
        public Variant getVapTemp() {
            return d_vapTempVar;
        }

        public void setVapTemp(UnitDouble vapTemp) {
            if (vapTemp != null) {
                d_vapTempVar = Variant.constant(vapTemp);
            } else {
                d_vapTempVar = Variant.DEFAULT;
            }
            changedEvt();
        }

        public boolean isVapTempSet() {
            return !d_vapTempVar.isDefault();
        }

        //=====================================
        public Variant getMeltTemp() {
            return d_meltTempVar;
        }

        public void setMeltingTemp(UnitDouble meltTemp) {
            if (meltTemp != null) {
                d_meltTempVar = Variant.constant(meltTemp);
            } else {
                d_meltTempVar = Variant.DEFAULT;
            }
            changedEvt();
        }

        public boolean isMeltingTempSet() {
            return !d_meltTempVar.isDefault();
        }

        //=====================================
        public Variant getHoVaporization() {
            return d_HoVaporizationVar;
        }

        public void setHoVaporization(UnitDouble HoVaporization) {
            if (HoVaporization != null) {
                d_HoVaporizationVar = Variant.constant(HoVaporization);
            } else {
                d_HoVaporizationVar = Variant.DEFAULT;
            }
            changedEvt();
        }

        public boolean isHoVaporizationSet() {
            return !d_HoVaporizationVar.isDefault();
        }

        //=====================================
        public Variant getEoFormation() {
            return d_EoFormationVar;
        }

        public void setEoFormation(UnitDouble eoFormation) {
            if (eoFormation != null) {
                d_EoFormationVar = Variant.constant(eoFormation);
            } else {
                d_EoFormationVar = Variant.DEFAULT;
            }
            changedEvt();
        }

        public boolean isEoFormationSet() {
            return !d_EoFormationVar.isDefault();
        }

        //=====================================
        public Variant getHVRefTemp() {
            return d_hvRefTempVar;
        }

        public void setHVRefTemp(UnitDouble hvRefTemp) {
            if (hvRefTemp != null) {
                d_hvRefTempVar = Variant.constant(hvRefTemp);
            } else {
                d_hvRefTempVar = Variant.DEFAULT;
            }
            changedEvt();
        }

        public boolean isHVRefTempSet() {
            return !d_hvRefTempVar.isDefault();
        }
        //=====================================
    }

    /**
     * Ranks in groups: background predefined or primitive species first, then predefined, then
     * primitive, then a background lumped species, then the rest; within a group order follows
     * identity hash codes. Example: a background primitive sorts before a non-background
     * predefined species.
     */
    public int compareTo(ExSpec that) {
        if (this.isFirstPrimitive() && that.isFirstPrimitive()) {
            return defaultCompare(this, that);
        } else if (this.isFirstPrimitive()) {
            return -1;
        } else if (that.isFirstPrimitive()) {
            return 1;
        }

        if (this.getType() == TYPE_PREDEFINED && that.getType() == TYPE_PREDEFINED) {
            return defaultCompare(this, that);
        } else if (this.getType() == TYPE_PREDEFINED) {
            return -1;
        } else if (that.getType() == TYPE_PREDEFINED) {
            return 1;
        }

        if (this.getType() == TYPE_PRIMITIVE && that.getType() == TYPE_PRIMITIVE) {
            return defaultCompare(this, that);
        } else if (this.getType() == TYPE_PRIMITIVE) {
            return -1;
        } else if (that.getType() == TYPE_PRIMITIVE) {
            return 1;
        }

        // A background lumped species goes ahead of everything still left.
        if (this.isFirstLumped()) {
            return -1;
        } else if (that.isFirstLumped()) {
            return 1;
        }

        return defaultCompare(this, that);
    }

    /**
     * Identity hash codes give an order with no link to names or fields; it can differ between
     * runs, and two objects can tie with 0.
     */
    private static int defaultCompare(ExSpec o1, ExSpec o2) {
        return Integer.compare(
                System.identityHashCode(o1),
                System.identityHashCode(o2));
    }

    public boolean isPredefined() {
        return (d_type == TYPE_PREDEFINED || d_type == TYPE_PREDEFINED_LUMPED);
    }

    public boolean isReacFuel() {
        return (d_type == TYPE_REAC_FUEL);
    }

    public boolean isPrimitive() {
        return (d_type == TYPE_PRIMITIVE);
    }

    public boolean isLumped() {
        return (d_type == TYPE_LUMPED_MASS || d_type == TYPE_LUMPED_VOLUME
                || d_type == TYPE_PREDEFINED_LUMPED);
    }

    /**
     * Only TYPE_PREDEFINED and TYPE_PRIMITIVE qualify, and only with the explicit flag or the
     * BACKGROUND custom prop.
     */
    private boolean isFirstPrimitive() {
        return (d_type == TYPE_PREDEFINED || d_type == TYPE_PRIMITIVE)
                && (this.isBackgroundSpec() || this.isAdvancedRecBackgroundSpec());
    }

    private boolean isFirstLumped() {
        return this.isLumped()
                && (this.isBackgroundSpec() || this.isAdvancedRecBackgroundSpec());
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        // Each composition component becomes a weak dependency; tags are added afterwards.
        for (ExSpec ds : d_composition.keySet()) {
            deps.add(DLink.WEAK, ds);
        }
        ITaggable.addTagsToDepSnapshot(this, deps);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(
            T old, Set<T> objs) {
        // Tag rules go first; when they handle old, no species filtering runs.
        if (ITaggable.removeInvalidTagReplacements(old, objs)) {
            return;
        }
        // Candidates to replace a species are narrowed to non-lumped species; for any other old
        // object the predicate rejects every candidate, leaving only what keepIfNullOr keeps
        // regardless.
        if (old instanceof ExSpec) {
            Util.keepIfNullOr(objs, o -> o instanceof ExSpec
                    && !((ExSpec) o).isLumped());
        } else {
            Util.keepIfNullOr(objs, Predicates.alwaysFalse());
        }
    }

    @Override
    public void taskReplaceDep(
            UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            IPyroObject oldObj, IPyroObject replacementObj) {
        // Tag references are swapped first, in the same undo session.
        ITaggable.taskReplaceTagDep(undo, oldObj, replacementObj, this);

        if (oldObj instanceof ExSpec) {
            // Captures the old component's fraction before the swap so reversing can put it back.
            MutableDouble oldVal = new MutableDouble(
                    d_composition.get((ExSpec) oldObj));
            // NaN means not yet captured: the replacement's earlier fraction is read on the first
            // apply only, so a repeated apply does not pick up the merged sum.
            MutableDouble replacementValOld = new MutableDouble(Double.NaN);

            Tasks.taskReplaceRef(undo, ExSpec.class, oldObj, replacementObj, toAdd -> {
                // Applying: the old entry is dropped and the replacement gets both fractions
                // added; e.g. old 0.3 and replacement already at 0.2 give replacement 0.5. With a
                // null replacement the old entry is just removed. Re-adding moves an entry to the
                // end of the insertion order.
                if (toAdd == replacementObj) {
                    if (Double.isNaN(replacementValOld.val)) {
                        replacementValOld.set(d_composition.getOrDefault(
                                ((ExSpec) replacementObj), 0.0));
                    }
                    d_composition.remove((ExSpec) oldObj);
                    if (replacementObj != null) {
                        d_composition.put(toAdd,
                                oldVal.val + replacementValOld.val);
                    }
                } else if (toAdd == oldObj) {
                    if (replacementValOld.val > 0) {
                        d_composition.put((ExSpec) replacementObj, replacementValOld.val);
                    } else {
                        d_composition.remove((ExSpec) replacementObj);
                    }
                    d_composition.put((ExSpec) oldObj, oldVal.val);
                }
            });
        }
    }

    @Override
    public String toString() {
        // Shows the raw type number, not a name.
        return String.format("ExSpec[name=%s, type=%s, isStatic=%s]",
                this.getName(), this.d_type, this.d_isStatic);
    }

    // IImprintable Implementation ======================================
    //===================================================================
    @Override
    public ExSpec getRestoreObject() {
        // Snapshot: a fresh spec of the same name and type receives this spec's state through
        // imprint.
        return IImprintable.imprintOn(new ExSpec(getName(), getType()), this);
    }

    @Override
    public void imprint(ExSpec refObject) {
        restoreFrom(refObject);
    }

    /**
     * Copies every field from refObject between pauseUpdates and resumeUpdates with one
     * changedEvt. Composition, tags and custom props are shared with refObject by reference; only
     * the primitive parameters are cloned.
     */
    public void restoreFrom(ExSpec refObject) {
        pauseUpdates();

        d_fyi = refObject.d_fyi;
        d_tags = refObject.d_tags;
        d_type = refObject.d_type;
        d_isStatic = refObject.d_isStatic;
        d_fuelReaction = refObject.d_fuelReaction;
        d_molWt = refObject.d_molWt;
        d_massFrac0 = refObject.d_massFrac0;
        d_formula = refObject.d_formula;
        d_wtType = refObject.d_wtType;
        d_composition = refObject.d_composition;
        d_lumpedOnlyRule = refObject.d_lumpedOnlyRule;
        d_background = refObject.d_background;
        // Cloned with this as owner so parameter events go to this spec, not to refObject.
        d_primParams = refObject.d_primParams.clone(this);
        d_advancedProps = refObject.d_advancedProps;
        // Carries over the force-write flag, which the copy constructor does not set.
        this.setForceWrite(refObject.isForceWrite());

        changedEvt();
        resumeUpdates();
    }
}
