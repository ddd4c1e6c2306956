/*
 * Holds the combustion settings of one reaction: its chemistry type, its fuel species or
 * stoichiometry map, yields, energy-release mode, temperatures and radiative fraction, plus notes,
 * tags and custom REAC record properties. Several settings are Variant values drawn from the
 * static VariantProfile constants, so a setting is either a profile entry or a user constant.
 * Copying goes through restoreFrom, which runs the setters between pauseUpdates and resumeUpdates
 * from a reference reaction. The dependency methods report the fuel or the map species, and
 * rewrite those references inside an undo session when a species is replaced. readObject fills
 * fields that older streams lack and migrates old energy settings.
 */
package eltabex.domain.reaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A Reaction represents all the information needed to describe a particular
 * fuel/oxidizer mixture involved in a fire.
 */
public class Reaction extends NamedPyroObject implements Serializable, ICustomFDSPropsContainer, IDirectDependent, ITaggable, IImprintable<Reaction> {
	
    static final long serialVersionUID = 1L;

	/**
	 * Chosen through setEnergyRelease; the constructor starts every reaction at COMPUTED, and
	 * readObject moves some older files to it.
	 */
	public static enum EnergyRelease {
		EPUMO2, HEAT_OF_COMBUSTION, COMPUTED;
	}

	/**
	 * Determine whether this Reaction is a Simple or Complex Chemistry Reaction
	 */
	public static enum ReacType {

		/**
		 * A Simple Chemistry Reaction uses a single Fuel species
		 */
		SIMPLE(Intl.intl("Simple Chemistry")),

		/**
		 * A Complex Chemistry Reaction is specified directly by the user
		 * through a Stoichiometry Map
		 */
		COMPLEX(Intl.intl("Complex Stoichiometry"));

		/**
		 * Holds the Intl.intl output, so the text depends on the active locale and cannot serve as
		 * a stable key.
		 */
		public final String id;

		private ReacType(String id) {
			this.id = id;
		}
	}

	/**
	 * Offers the default profile or a constant whose starting value is -273 °C.
	 */
	public static final VariantProfile AUTO_IGNIT_PROF = new VariantProfile(
			new DefaultProfile(Intl.intl("Default")),
			new ConstProfile(Intl.intl("Constant"), 1, new UnitDouble(-273., SI.CELSIUS)));

	/**
	 * Unlike the other profiles, this one has no DefaultProfile entry; it has only a constant that
	 * starts at zero.
	 */
	public static final VariantProfile HEAT_OF_COMB_PROF = new VariantProfile(
			new ConstProfile(Intl.intl("Constant"), 48, new UnitDouble(0, SIUS.unit(48))));

	public static final VariantProfile HRRPUA_PROF = new VariantProfile(
			new DefaultProfile(Intl.intl("Default")), new ConstProfile(Intl.intl("Constant"), 22, null));

	public static final VariantProfile HRRPUV_PROF = new VariantProfile(
			new DefaultProfile(Intl.intl("Default")), new ConstProfile(Intl.intl("Constant"), 25, null));

	/**
	 * The constant entry starts at 0.35; setRadiativeFraction(null) falls back to this profile's
	 * default.
	 */
	public static final VariantProfile RADIATIVE_FRAC_PROF = new VariantProfile(
			new DefaultProfile(Intl.intl("Default")),
			new ConstProfile(Intl.intl("Constant"), 28, SIUS.newud(0.35, 28)));

	private String d_fyi;
	private Set<Tag> d_tags;
	@Deprecated public boolean d_active; // Activation of a Reaction is indicated by isEnabled()
	private ReacType d_type; // Simple or Complex Chemistry
	private ExSpec d_fuel;
	/**
	 * These four deprecated counts are still zeroed by the constructor and copied by restoreFrom
	 * through setFuelComp.
	 */
	@Deprecated private double d_H;
	@Deprecated private double d_C;
	@Deprecated private double d_O;
	@Deprecated private double d_N;
	private UnitDouble d_ambMassFracO2;
	private UnitDouble d_ambMassFracCO2;
	private boolean d_suppression;
	private Variant d_autoIgnitionTemp;
	private UnitDouble d_critFlameTemp;
	@Deprecated private UnitDouble d_hrrpuaSheet;
	@Deprecated private UnitDouble d_hrrpuvAvg;
	private double d_coYield;
	private double d_sootYield;
	private EnergyRelease d_energyType;
	private UnitDouble d_epumo2;
	private Variant d_heatOfCombustion;
	private boolean d_ideal;
	private Variant d_radiativeFraction;
	private double d_hcnYield;
	@Deprecated private double d_sootHFraction;
	/**
	 * The constructor, restoreFrom and readObject install a LinkedHashMap, so those maps keep
	 * insertion order; setComplexStoichiometry stores any map it is given as is.
	 */
	private Map<ExSpec, Double> d_stoichiometryMap; // Used for Complex
													// Stoichiometry
													// Reactions
	private CustomFDSProps d_customFDSProps; // custom props of the REAC record

	/**
	 * Set only by the constructor and not copied by restoreFrom; getRestoreObject uses the
	 * two-argument constructor, so a restore object is never predefined.
	 */
	private boolean d_isPredefined;

	
	public Reaction(String name, ReacType type) {
		this(name, false, type);
	}
	
	public Reaction(String name, boolean predefined, ReacType type) {
		super(name);
		
		d_type = type;
		d_isPredefined = predefined;
        
		// The fuel starts null, so toString prints "null" for the fuel until one is set.
		setFuel(null);
		setFuelComp(0, 0, 0, 0);
		setSuppression(true);

		//Combustion parameters
		setCritFlameTemp(new UnitDouble(1427, SI.CELSIUS));
		d_autoIgnitionTemp = AUTO_IGNIT_PROF.getDefault();
		setHrrpuaSheet(new UnitDouble(200.0, SI.KILO(SI.WATT).divide(SI.METER.pow(2))));
		setHrrpuvAvg(new UnitDouble(2500.0, SI.KILO(SI.WATT).divide(SI.METER.pow(3))));
		setCOYield(0);
		setSootYield(0);
		setHCNYield(0);
		// The 13100 kJ/kg EPUMO2 default is the same value that readObject tests for when it
		// migrates older files.
		setEnergyRelease(EnergyRelease.COMPUTED, new UnitDouble(13100.0, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)), HEAT_OF_COMB_PROF.getDefault());
		setIdeal(false);
		setSootHFraction(0.1);
		d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();

		// Must be non-null because equals calls d_customFDSProps.equals without a null check.
		d_customFDSProps = CustomFDSProps.EMPTY;
		// Collections.emptySet is immutable, so tags have to be replaced through setTags rather
		// than added in place.
		d_tags = Collections.emptySet();
		d_stoichiometryMap = new LinkedHashMap<>();
	}


	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		// Only the REAC record type is offered; getCustomFDSProps and setCustomFDSProps ignore
		// recType and share one props object.
		recTypes.add("REAC");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType) {
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}

	@Override
	public Set<Tag> getTags() {
		return d_tags;
	}

	@Override
	public void setTags(Set<Tag> tags) {
		d_tags = tags;
		changedEvt();
	}

	public String getFYI() {
		// A null note reads as "", so restoreFrom copies "" rather than null.
		return d_fyi == null ? "" : d_fyi;
	}

	public void setFYI(String fyi) {
		d_fyi = fyi;
		changedEvt();
	}


	/**
	 * Only the base-class equality, the custom props and the tag identity sets are compared; fuel,
	 * yields and the other settings do not take part.
	 */
	@Override
	public boolean equals(Object obj) {
	    if(!(obj instanceof Reaction)) return false;
	    Reaction r = (Reaction)obj;

	    return super.equals(obj)
	            && d_customFDSProps.equals(r.d_customFDSProps)
	            && Util.identitySetsEqual(getTags(), r.getTags());
	}

	@Override
	public Reaction getRestoreObject() {
		// Builds a fresh reaction with the same name and type, then imprints this one onto it.
		return IImprintable.imprintOn(new Reaction(getName(), getReacType()), this);
	}

	@Override
	public void imprint(Reaction refObject) {
		restoreFrom(refObject);
	}

	/**
	 * setReacType runs early, so the later setters see the reference's type. The setters that fire
	 * change events run between pauseUpdates and resumeUpdates, and a final changedEvt follows.
	 */
	private void restoreFrom(Reaction refObject) {
        pauseUpdates();
		setFYI(refObject.getFYI());
		setReacType(refObject.getReacType());
		setCOYield(refObject.getCOYield());
		setSootYield(refObject.getSootYield());
		setHCNYield(refObject.getHCNYield());
		setFuelComp(refObject.getH(), refObject.getC(), refObject.getO(), refObject.getN());
		setAutoIgnitionTemp(refObject.getAutoIgnitionTemp());
		setCritFlameTemp(refObject.getCritFlameTemp());
		setFuel(refObject.getFuel());
		setEnergyRelease(refObject.getEnergyType(), refObject.getEpumo2(), refObject.getHeatOfCombustion());
		setHrrpuaSheet(refObject.getHrrpuaSheet());
		setHrrpuvAvg(refObject.getHrrpuvAvg());
		setIdeal(refObject.isIdeal());
		// A constant radiative fraction is copied as a constant; any other variant resets to the
		// profile default. For example, a reference at Constant 0.3 gives Constant 0.3, while one
		// on Default gives this reaction the Default entry.
		if(refObject.getRadiativeFraction().isConstant())
			setRadiativeFraction((UnitDouble) refObject.getRadiativeFraction().val);
		else
			setRadiativeFraction(null);
		setSootHFraction(refObject.getSootHFraction());
		setSuppression(refObject.allowSuppression());
		// The stoichiometry map is copied, so a later in-place change to one reaction's map leaves
		// the other's alone.
		setComplexStoichiometry(new LinkedHashMap<>(refObject.getComplexStoichiometry()));

		// Custom props and the tag set are stored by reference, so both reactions share the same
		// objects.
		setCustomFDSProps(refObject.getCustomFDSProps());
		setTags(refObject.getTags());
		setForceWrite(refObject.isForceWrite());

        changedEvt();
		resumeUpdates();
	}

	public boolean isActive() {
		return isEnabled();
	}
	public void setActive(boolean active) {
		setEnabled(active);
	}

	public boolean isPredefined() {
		return d_isPredefined;
	}

	/**
	 * Tests the passed species, not this reaction's own d_fuel.
	 */
	public boolean isDefaultSimpleChem( ExSpec fuel ) {
		return isSimpleChemReaction() && isDefaultFuel(fuel);
	}
	
	public static boolean isDefaultFuel(ExSpec fuel) {
		// Objects.equals gives true when both the AIR lookup and fuel are null.
		return Objects.equals(ExSpecList.getPredefinedSpecies("AIR"), fuel);
	}

	public ExSpec getFuel() {
		return d_fuel;
	}
	/**
	 * Unlike setFYI or setTags, this setter and most of the plain value setters below fire no
	 * change event.
	 */
	public void setFuel(ExSpec spec) {
		d_fuel = spec;
	}
	
	public void setFuelComp(double H, double C, double O, double N) {
		setH(H);
		setC(C);
		setO(O);
		setN(N);
	}
	
	public double getH() { return d_H; }
	public void setH(double h) { d_H = h; } 
	public double getC() { return d_C; }
	public void setC(double c) { d_C = c; }
	public double getO() { return d_O; }
	public void setO(double o) { d_O = o; }
	public double getN() { return d_N; }
	public void setN(double n) { d_N = n; }

	public boolean allowSuppression() {
		return d_suppression;
	}
	public void setSuppression(boolean suppression) {
		d_suppression = suppression;
	}

	public Variant getAutoIgnitionTemp() {
		return d_autoIgnitionTemp;
	}
	public void setAutoIgnitionTemp(UnitDouble autoIgnitionTemp) {
		// Always stores a constant; only the protected overload can put back a profile default.
		setAutoIgnitionTemp(Variant.constant(autoIgnitionTemp));
	}
	protected void setAutoIgnitionTemp(Variant autoIgnitionTemp){
		d_autoIgnitionTemp = autoIgnitionTemp;
	}

	public UnitDouble getCritFlameTemp() {
		return d_critFlameTemp;
	}
	public void setCritFlameTemp(UnitDouble critFlameTemp) {
		d_critFlameTemp = critFlameTemp;
	}
	
	public UnitDouble getHrrpuaSheet() { return d_hrrpuaSheet; }
	public void setHrrpuaSheet(UnitDouble hrrpuaSheet) { d_hrrpuaSheet = hrrpuaSheet; }

	public UnitDouble getHrrpuvAvg() { return d_hrrpuvAvg; }
	public void setHrrpuvAvg(UnitDouble hrrpuaAvg) {  d_hrrpuvAvg = hrrpuaAvg; }

	public Variant getRadiativeFraction(){ return d_radiativeFraction; }
	public void setRadiativeFraction(UnitDouble radFrac) {
		// A null value selects the profile default instead of a constant.
		if(radFrac == null) d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();
		else d_radiativeFraction = Variant.constant(radFrac);
	}
	public double getCOYield() {
		return d_coYield;
	}
	public void setCOYield(double coYield) {
		d_coYield = coYield;
	}

	public double getSootYield() {
		return d_sootYield;
	}
	public void setSootYield(double sootYield) {
		d_sootYield = sootYield;
	}

	public double getHCNYield() {
		return d_hcnYield;
	}
	public void setHCNYield(double hcnYield) {
		d_hcnYield = hcnYield;
	}

	@Deprecated
	public double getSootHFraction() {
		return d_sootHFraction;
	}
	@Deprecated
	public void setSootHFraction(double sootHFraction) {
		d_sootHFraction = sootHFraction;
	}

	public EnergyRelease getEnergyType() {
		return d_energyType;
	}

	/**
	 * A null epumo2 or hoc keeps the stored value, and only the type is always replaced. For
	 * example, setEnergyRelease(EPUMO2, null, null) switches the mode alone. This overload fires
	 * changedEvt; the Variant overload below does not.
	 */
	public void setEnergyRelease(EnergyRelease type, UnitDouble epumo2, UnitDouble hoc) {
		d_energyType = type;
		if (epumo2 != null)
			d_epumo2 = epumo2;
		if (hoc != null)
			d_heatOfCombustion = Variant.constant(hoc);
		changedEvt();
	}
	public void setEnergyRelease(EnergyRelease type, UnitDouble epumo2, Variant hoc) {
		d_energyType = type;
		if (epumo2 != null)
			d_epumo2 = epumo2;
		if (hoc != null)
			d_heatOfCombustion = hoc;
	}

	public UnitDouble getEpumo2() {
		return d_epumo2;
	}
	public Variant getHeatOfCombustion() {
		return d_heatOfCombustion;
	}

	public boolean isIdeal() {
		return d_ideal;
	}
	public void setIdeal(boolean ideal) {
		d_ideal = ideal;
	}

	public ReacType getReacType() {
	    return d_type;
	}
	public void setReacType(ReacType type) {
	    d_type = type;
	}

	/**
	 * Determine whether or not this Reaction is a Simple Chemistry Reaction.
	 * 
	 * @return true if the Reaction is a Simple Chemistry Reaction, false if
	 *         it is a Complex Chemistry Reaction
	 */
	public boolean isSimpleChemReaction() {
		// Would throw on a null type; readObject turns a missing type into SIMPLE.
		return d_type.equals(ReacType.SIMPLE);
	}

	/**
	 * Determine whether or not this Reaction is a Complex Chemistry Reaction.
	 * 
	 * @return true if the Reaction is a Complex Chemistry Reaction, false if it
	 *         is a Simple Chemistry Reaction
	 */
	public boolean isComplexChemReaction() {
		return d_type.equals(ReacType.COMPLEX);
	}

	/**
	 * Get the Chem Map defined for this Reaction.
	 * 
	 * @return the ChemMap of this Reaction
	 */
	public Map<ExSpec,Double> getComplexStoichiometry() {
		// Returns the live map, so in-place edits such as those in taskReplaceDep fire no change
		// event.
		return d_stoichiometryMap;
	}

	public void setComplexStoichiometry(Map<ExSpec,Double> chem) {
		d_stoichiometryMap = chem;
		changedEvt();
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		ITaggable.addTagsToDepSnapshot(this, deps);

		// A simple reaction depends on its fuel as a required link; a complex one depends on each
		// stoichiometry species as a weak link.
		if (getReacType().equals(ReacType.SIMPLE)){
			deps.add(DLink.REQUIRED, d_fuel);
		} else if(getReacType().equals(ReacType.COMPLEX)){
			for(ExSpec spec : d_stoichiometryMap.keySet()) {
				deps.add(DLink.WEAK, spec);
			}
		}
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		ITaggable.removeInvalidTagReplacements(old, objs);
		if(old instanceof ExSpec) {
			if(getReacType().equals(ReacType.SIMPLE)) {
				Util.keepIfNullOrMatchesType(objs, ExSpec.class);
			} else if(getReacType().equals(ReacType.COMPLEX)) {
				Util.keepIf(objs, o->o instanceof ExSpec && !d_stoichiometryMap.containsKey(o));
			}
		}
	}

	@Override
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
			IPyroObject replacement) {

		ITaggable.taskReplaceTagDep(undo, old, replacement, this); //Check for tag replacement first

		if(old instanceof ExSpec){

			// Both flags are computed before the task runs, so the callback acts on membership as
			// it stood when the replacement was requested.
			boolean isFuel = theUtil.equal(getFuel(), old);
			boolean isChem = getComplexStoichiometry().containsKey(old);

			Tasks.taskReplaceRef(undo, ExSpec.class, old, replacement, obj->{
				// A null target puts the default fuel in the fuel slot.
				ExSpec setSpec = obj==null ? ExSpecList.getDefaultFuel(true) : obj;
					if (isFuel)
						setFuel(setSpec);
					if (isChem) {
						ExSpec replaceKey;
						// If the callback is handed old itself, the entry stored under replacement
						// moves back to old; otherwise the entry under old moves to obj. For
						// example, replacing A with B moves A's coefficient to B, and a call with
						// A moves it from B back to A.
						if (theUtil.equal(old, obj))
							replaceKey = (ExSpec) replacement;
						else
							replaceKey = (ExSpec) old;

						Double value = getComplexStoichiometry().get(replaceKey);
						// A missing key leaves the map untouched; any fuel change made above still
						// stands.
						if (value == null)
							return;
						getComplexStoichiometry().remove(replaceKey);
						getComplexStoichiometry().put(obj, value);
					}
				});
		}
	}

	@Override
	public String toString() {
		String fuel = this.d_fuel != null ? this.d_fuel.getName() : "null";
		return String.format("%s[name=%s,active=%s,predefined=%s,fuel=%s]", getClass().getSimpleName(), getName(), isActive(), isPredefined(), fuel);
	}
	

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Fields that an older stream lacks come back null, so the default type, map and tags are
		// supplied here.
		in.defaultReadObject();

		if (d_type == null) {
			d_type = ReacType.SIMPLE;
		}

		if (d_stoichiometryMap == null) {
			d_stoichiometryMap = new LinkedHashMap<>();
		}
		
		if(d_tags == null) {
			d_tags = Collections.emptySet();
		}

		// Files older than stream version 181 get a migration: a predefined fuel whose EPUMO2 is
		// still the constructor default of 13100 kJ/kg is switched to COMPUTED. A reaction with no
		// fuel (complex chemistry) is left as it is.
		if (EltaBexObjectInputStream.getVersion(in) < 181){
			// Passing d_epumo2 and d_heatOfCombustion back keeps both values, so only the type
			// changes; the Variant overload fires no change event during deserialization.
			if (d_fuel != null && d_fuel.isPredefined() && d_epumo2 != null && d_epumo2.tolEquals(new UnitDouble(13100.0, SI.KILO(SI.JOULE).divide(SI.KILOGRAM))))
				setEnergyRelease(EnergyRelease.COMPUTED, d_epumo2, d_heatOfCombustion);
		}
			

	}

}
