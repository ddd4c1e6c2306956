package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.fds.v6.PredefSpeciesLoader;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.NameGenerator;

/**
 * Manager of exchange species.
 */
public class ExSpecList extends Composite<ExSpec> {

	static final long serialVersionUID = 1L;

	/**
	 * Holds the exchange species that have predefined material properties.
	 */
	public static final Map<String, ExSpec> PREDEFINED = new LinkedHashMap<>();
	
	/** Constant array containing names of RadCal surrogates. */
	public static final String[] RADCAL_SPECS = { 
		"CARBON DIOXIDE",
		"CARBON_MONOXIDE",
		"ETHANE",
		"ETHYLENE",
		"MMA",
		"METHANE",
		"METHANOL",
		"N-HEPTANE",
		"PROPANE",
		"PROPYLENE",
		"SOOT",
		"TOLUENE",
		"WATER VAPOR"
	};
	
	/**
	 * Identifies constituent air components in the lumped air model.
	 * Caution should be exercised when modifying this list.
	 */
	public static final List<String> LUMPED_AIR_COMPS = new ArrayList<>();
	/**
	 * Identifies common product components in the lumped product model.
	 * Caution should be exercised when modifying this list.
	 */
	public static final List<String> LUMPED_PRODUCT_COMPS = new ArrayList<>();
	
	@Deprecated
	private Collection<String> d_reacDefAlias = new ArrayList<>(); // the name of the exspec that represents the FUEL of the default (ie. prescribed) reaction
	
	// pre-defined radcal surrogates
	public static final String RC_CARBON_DIOXIDE 	= "CARBON DIOXIDE";
	public static final String RC_CARBON_MONOXIDE	= "CARBON_MONOXIDE";
	public static final String RC_ETHANE			= "ETHANE";
	public static final String RC_ETHYLENE			= "ETHYLENE";
	public static final String RC_MMA				= "MMA";
	public static final String RC_METHANE			= "METHANE";
	public static final String RC_METHANOL			= "METHANOL";
	public static final String RC_N_HEPTANE			= "N-HEPTANE";
	public static final String RC_PROPANE			= "PROPANE";
	public static final String RC_PROPYLENE			= "PROPYLENE";
	public static final String RC_SOOT				= "SOOT";
	public static final String RC_TOLUENE			= "TOLUENE";
	public static final String RC_WATER_VAPOR		= "WATER VAPOR";
	
	static {
		// These four names are looked up with getPredefinedSpecies when air is added, so each must
		// also be a key of PREDEFINED or the lookup returns null and the copy constructor receives
		// null.
		LUMPED_AIR_COMPS.add("NITROGEN");
		LUMPED_AIR_COMPS.add("OXYGEN");
		LUMPED_AIR_COMPS.add("CARBON DIOXIDE");
		LUMPED_AIR_COMPS.add("WATER VAPOR");
		
		LUMPED_PRODUCT_COMPS.add("CARBON DIOXIDE");
		LUMPED_PRODUCT_COMPS.add("WATER VAPOR");
		// Spelled with a space, unlike the RadCal surrogate "CARBON_MONOXIDE"; it must match the
		// Predefined entry name to resolve in PREDEFINED.
		LUMPED_PRODUCT_COMPS.add("CARBON MONOXIDE");
		LUMPED_PRODUCT_COMPS.add("SOOT");
		LUMPED_PRODUCT_COMPS.add("NITROGEN");
		LUMPED_PRODUCT_COMPS.add("HYDROGEN CYANIDE");
		
		// Runs after both lumped lists are filled and after the constant arrays above, since later
		// static lookups by name depend on PREDEFINED being populated.
		reloadPredefinedSpecies();
	}
	
	/**
	 * Publicly available exchange species names.
	 */
	public enum Predefined {
		AIR("AIR", "air"),
		PRODUCTS("PRODUCTS", "products"),
		CARBON_DIOXIDE("CARBON DIOXIDE", "CO2"),
		CARBON_MONOXIDE("CARBON MONOXIDE", "CO"),
		HYDROGEN_CYANIDE("HYDROGEN CYANIDE", "HCN"),
		NITROGEN("NITROGEN", "N2"),
		OXYGEN("OXYGEN", "O2"),
		SOOT("SOOT", "C"),
		WATER_VAPOR("WATER VAPOR", "H2O");
		
		private final ExSpec spec;
		
		Predefined(final String id, final String formula) {
			this.spec = new ExSpec(id, ExSpec.TYPE_PREDEFINED);
			// AIR and PRODUCTS get type 5 and no chemical formula; every other constant carries
			// its formula instead.
			if ((id.equals("AIR")) || (id.equals("PRODUCTS"))) {
				this.spec.setType(ExSpec.TYPE_PREDEFINED_LUMPED);
			} else {
				this.spec.setChemFormula(formula);
			}
		}
		
		public String getName() {
			return spec.getName();
		}
		
	}

	/** Constructs new species group with default name 'Species'. */
	public ExSpecList(){
		this(Intl.intl("Species"));
	}
	
	/**
	 * Creates a new, empty ExSpecList with the given name.
	 */
	public ExSpecList(final String name) {
		super(name, ExSpec.class);
	}
	
	/**
	 * Rebuilds the predefined species map from the built-in constants,
	 * followed by the species loaded from the predefined species table.
	 */
	public static void reloadPredefinedSpecies() {
		// Clearing first lets a reload drop species that vanished from the table; the map is
		// shared and static, so every list sees the change at once.
		PREDEFINED.clear();
		// defined in code, and do not change
		for (final Predefined predef : Predefined.values()) {
			PREDEFINED.put(predef.spec.getName(), predef.spec);
		}
		// loaded from table, and can be changed if needed
		for (final ExSpec specFromTable : PredefSpeciesLoader.getSpecies()) {
			// putIfAbsent keeps the code-defined constants winning over a table entry with the
			// same name, so a table row named "AIR" cannot replace the built-in one.
			PREDEFINED.putIfAbsent(specFromTable.getName(), specFromTable);
		}
	}
	
	/**
	 * Returns the names of the predefined species that are not already
	 * in this list, sorted.
	 * 
	 * @return a list of the names of species not in the current specie
	 * manager
	 */
	public List<String> getPredefinedSpeciesNamesFree() {
		// Copies the key set so removals below do not alter PREDEFINED itself.
		List<String> names = new ArrayList<>(PREDEFINED.keySet());
		for (final ExSpec es : flatten()) {
			final String name = es.getName();
			if (names.contains(name)) {
				names.remove(name);
			}
		}
		Collections.sort(names);
		return names;
	}
	
	/**
	 * Returns true if the provided string identifier of the species is
	 * predefined.
	 * 
	 * @param id
	 *            the identifier of the specie
	 * @return true if the specie is in the predefined species set
	 * @see #getPredefinedSpeciesNamesFree()
	 */
	public static boolean isPredefinedSpecies(final String id) {
		return PREDEFINED.containsKey(id);
	}
	
	/**
	 * Returns true if the specie is a predefined specie and its compared
	 * properties are identical.
	 * 
	 * @param spec
	 *            the specie to search for in the master predefined
	 *            species set
	 * @return true if the specie Name, MW, initial mass fraction, primary
	 *         parameters, and custom FDS properties match exactly
	 */
	public static boolean equalsPredefinedSpecies(final ExSpec spec) {
		if (!isPredefinedSpecies(spec.getName())) {
			return false;
		}
		final ExSpec predefSpec = getPredefinedSpecies(spec.getName());
		// Mass fraction is compared with == on a primitive, so values differing only by rounding
		// count as different.
		return (spec.getMolecularWeight().equals(predefSpec.getMolecularWeight()))
				&& (spec.getMassFrac0() == predefSpec.getMassFrac0())
				&& (spec.getPrimParams().equals(predefSpec.getPrimParams()))
				&& (spec.getCustomFDSProps().equals(predefSpec.getCustomFDSProps()));
	}
	
	/**
	 * Returns true if the specie is AIR, PRODUCTS or one of the lumped
	 * air or product components.
	 * 
	 * @param id
	 *            the identifier of the implicit specie
	 * @return true if the implicit specie name string matches
	 */
	public static boolean isImplicitSpecies(final String id) {
		// Throws NullPointerException on a null id because equals is called on the argument.
		return (id.equals("AIR")) 
				|| (id.equals("PRODUCTS")) 
				|| (LUMPED_AIR_COMPS.contains(id)) 
				|| (LUMPED_PRODUCT_COMPS.contains(id));
	}
	
	/**
	 * Returns the predefined ExSpec with the provided identifier
	 * 
	 * @param id
	 *            the identifier of the predefined specie
	 * @return the predefined specie if the id matches its internal name
	 * @throws AssertionError
	 *             if the provided String does not contain a predefined
	 *             species
	 */
	public static ExSpec getPredefinedSpecies(final String id) {
		// Only checked when assertions are enabled; otherwise an unknown id returns null.
		assert isPredefinedSpecies(id);
		return PREDEFINED.get(id);
	}
	
	/**
	 * Returns the list of RadCal surrogate species names
	 * 
	 * @return a string array of the surrogate species
	 */
	public static String[] getRadCalSurrogates() {
		return RADCAL_SPECS;
	}
	
	/**
	 * Returns true if the following string exists in RadCal model surrogates
	 * 
	 * @param id
	 *            the Name of surrogate specie
	 * @return true if it &epsilon; the RadCal Surrogate set
	 */
	public static boolean isRadCalSpecies(final String id) {
		for (final String spec : RADCAL_SPECS) {
			if (id.equals(spec)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the species in this list followed by any predefined species
	 * not already contained in it.
	 */
	public List<ExSpec> getAllNamedSpecs() {
		final List<ExSpec> specs = new ArrayList<>(flatten());
		for (final ExSpec predefSpec : PREDEFINED.values()) {
			// contains relies on ExSpec equality, so a list copy that equals a predefined entry
			// suppresses it.
			if (!specs.contains(predefSpec)) {
				specs.add(predefSpec);
			}
		}
		return specs;
	}
	
	/**
	 * Returns the first fuel species in this list, or null if there is none.
	 */
	@Deprecated
	public ExSpec getDefaultFuel() {
		for (final ExSpec spec : flatten()) {
			// Type 4 marks a fuel species, the same code the fuel generators below construct with.
			if (spec.getType() == ExSpec.TYPE_REAC_FUEL) {
				return spec;
			}
		}
		return null;
	}
	
	public ExSpec generateFuelForReaction(final Reaction reac, final boolean addToMgr) {
		final String fuelName = reac.getName() + Intl.intl("_fuel");
		return generateFuelForReaction(reac, fuelName, addToMgr);	
	}
	
	/**
	 * Links both directions, species to reaction and reaction to species, even when the species is
	 * not added to this list.
	 */
	public ExSpec generateFuelForReaction(final Reaction reac, final String specName, final boolean addToMgr) {
		final ExSpec fuelSpecies = new ExSpec(specName, ExSpec.TYPE_REAC_FUEL);
		fuelSpecies.setReactionForFuel(reac);
		reac.setFuel(fuelSpecies);
		if (addToMgr) {
			add(fuelSpecies);
		}
		return fuelSpecies;
	}
	
	public ExSpec generateFuelForReactionName(final String reacName) {
		final String fuelName = reacName + Intl.intl("_fuel");
		final ExSpec fuelSpecies = new ExSpec(fuelName, ExSpec.TYPE_REAC_FUEL);
		add(fuelSpecies);
		return fuelSpecies;
	}
	
	public ExSpec generateFuelPrescribedName(final String specName) {
		final ExSpec fuelSpecies = new ExSpec(specName, ExSpec.TYPE_REAC_FUEL);
		add(fuelSpecies);
		return fuelSpecies;
	}
	
	@Override
	public ExSpec get(final String name) {
		final ExSpec spec = super.get(name);
		// Falls back to the default fuel only when no real species has the name and the name was
		// registered as an alias; this may create and add REAC_FUEL to the application's list.
		if (spec == null && isReacDefaultAlias(name)) {
			return getDefaultFuel(true);
		}
		return spec;
	}
	
	public void addDefaults() {
		addImplicitSpecs();
	}
	
	/**
	 * Retrieves the exchange species with non-zero mass fractions
	 * 
	 * @return a collection of exchange species with non-zero mass fractions
	 */
	public Collection<ExSpec> getInitialFractions() {
		final List<ExSpec> initSpecs = new ArrayList<>();
		for (final ExSpec spec : flatten()) {
			if (spec.getMassFrac0() > 0.0) {
				initSpecs.add(spec);
			}
		}
		return initSpecs;
	}
	
	/**
	 * Adds the implicit species: <tt>AIR</tt> and <tt>PRODUCTS</tt> together
	 * with their lumped components.
	 */
	public void addImplicitSpecs() {
		addAirSpecs();
		addProductSpecs();
	}
	
	/**
	 * Each added species is a fresh copy, so edits in a model never change the shared PREDEFINED
	 * entries.
	 */
	public void addAirSpecs() {
		// air model
		addDefault(new ExSpec(getPredefinedSpecies("AIR")));
		
		// air components
		for (final String specName : LUMPED_AIR_COMPS) {
			addDefault(new ExSpec(getPredefinedSpecies(specName)));
		}
	}
	
	public void addProductSpecs() {
		// product model
		addDefault(new ExSpec(getPredefinedSpecies("PRODUCTS")));
		
		// product components
		for (final String specName : LUMPED_PRODUCT_COMPS) {
			addDefault(new ExSpec(getPredefinedSpecies(specName)));
		}
	}
	
	@Override
	public <T extends IPyroObject> T find(final String name, final Class<T> type, final boolean deep) {
		final T spec = super.find(name, type, deep);
		// Passes false, so unlike get this lookup never adds a new fuel to the domain.
		if (spec == null && type.isAssignableFrom(ExSpec.class) && isReacDefaultAlias(name)) {
			return (T)getDefaultFuel(false);
		}
		return spec;
	}
	
	public void taskSetBackgroundSpecies(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			final ExSpec spec) {
		final ExSpec background = getBackgroundSpecies();
		// Captures the previous background species before the change so undo can restore exactly
		// that one; at most one species is expected to hold the flag.
		final class BackgroundSpeciesSetter {
			@SuppressWarnings("unused")
			public void run() {
				if (background != null) {
					background.setIsBackgroundSpec(false);
				}
				if (spec != null) {
					spec.setIsBackgroundSpec(true);
				}
				// Called on both run and undo, presumably balancing a pause taken by the task
				// framework around the operation.
				resumeUpdates();
			}
			
			@SuppressWarnings("unused")
			public void undo() {
				if (spec != null) {
					spec.setIsBackgroundSpec(false);
				}
				if (background != null) {
					background.setIsBackgroundSpec(true);
				}
				resumeUpdates();
			}
		}
		final BackgroundSpeciesSetter bgsSetter = new BackgroundSpeciesSetter();
		Tasks.taskConvertToUndoOpAndPerform(undo, bgsSetter::run, bgsSetter::undo);
	}

	public ExSpec getBackgroundSpecies() {
		for (final ExSpec spec : flatten()) {
			if (spec.isBackgroundSpec()) {
				return spec;
			}
		}
		return null;
	}
	
	public void setBackgroundSpecies(final ExSpec spec) {
		final ExSpec background = getBackgroundSpecies();
		if (background != null) {
			background.setIsBackgroundSpec(false);
		}
		if (spec != null) {
			spec.setIsBackgroundSpec(true);
		}
	}
	
	/** 
	 * Gets the default FUEL species for prescribed reactions.
	 */
	@Deprecated
	public static ExSpec getDefaultFuel(final boolean addToDomain) {
		final PyroMod pyMod = EltaBex.getApp().getMediator();
		return getDefaultFuel(pyMod.getExSpecList(), pyMod.getNames(ExSpec.class), addToDomain);
	}
	
	/** 
	 * Gets the default FUEL species for prescribed reactions.
	 */
	@Deprecated
	public static ExSpec getDefaultFuel(final ExSpecList specList, final NameGenerator ng, final boolean addToDomain) {
		// Returns an existing type-4 species if one is present; otherwise a unique name derived
		// from "REAC_FUEL" is generated.
		if (specList.getDefaultFuel() != null) {
			return specList.getDefaultFuel();
		} 
		String fuelName = "REAC_FUEL";
		fuelName = ng.generateValidName(fuelName);
		final ExSpec reacFuel = new ExSpec(fuelName, ExSpec.TYPE_REAC_FUEL);
		// The alias is recorded only when the fuel is actually added, so lookups by alias find it
		// later.
		if (addToDomain) {
			specList.add(reacFuel);
			specList.setReacDefaultAlias(fuelName);
		}
		return reacFuel;
	}
	
	/**
	 * Set reaction default alias.
	 */
	@Deprecated
	public void setReacDefaultAlias(final String alias) {
		d_reacDefAlias.add(alias);
	}
	
	/**
	 * Check if the given alias is the name of the default reaction species (e.g. REAC_FUEL). 
	 */
	@Deprecated
	public boolean isReacDefaultAlias(final String alias) {
		return d_reacDefAlias.contains(alias);
	}
	
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Field initializers do not run during deserialization, so streams lacking the field leave
		// it null; those are given the "REAC_FUEL" alias.
		if (d_reacDefAlias == null) {
			d_reacDefAlias = new ArrayList<>();
			d_reacDefAlias.add("REAC_FUEL");
		}
		// Streams from versions before 141 get the implicit air and product species added before
		// the saved state is read.
		if (in instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)in).getVersion() < 141) {
			addDefaults();
		}
		in.defaultReadObject();
	}
	
}
