/*
 * Catalogs the statistics that can be applied to a quantity, split by Type into temporal ones and
 * spatial ones. Each constant carries the quantity types it accepts, the geometry types it applies
 * to, a converter from the quantity's unit code to the statistic's unit code, a predicate for
 * which temporal statistics it may be combined with, and zero or more legacy numeric ids. Every
 * constructor funnels into the full one, which registers the constant in two static maps so it can
 * be found by legacy id or by its (type, fdsName) pair. Static helpers build the sets, predicates
 * and unit converters passed to the constructors, and list non-deprecated constants sorted by
 * display name.
 */
package eltabex.domain.quantity;

import static eltabex.Intl.intl;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.devices.statistics.IStatGeom;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public enum QuantityStat {

	/**
	 * Legacy ids are single-bit long values; a constant may list several, and each one resolves to
	 * it through fromLegacy. Constants built with this short constructor accept every quantity
	 * type and only non-spatial geometry types.
	 */
	STAT_TIME_AVERAGE(intl("Time Average"), "TIME AVERAGE", Integral.NONE, u -> u, 
			1L << 31, 1L << 42),
	STAT_RUNNING_AVERAGE(intl("Running Average"), "RUNNING AVERAGE", Integral.NONE, u -> u, 
			1L << 32, 1L << 43),
	STAT_INSTANT_VALUE(intl("Instant Value"), "INSTANT VALUE", Integral.NONE, u -> u, 
			1L << 33, 1L << 44),
	/**
	 * The TIME integral multiplies the quantity's unit by SI.SECOND through integrateTime, so its
	 * statistic unit differs from the quantity unit, unlike the identity converters around it.
	 */
	STAT_TIME_INTEGRAL(intl("Time Integral"), "TIME INTEGRAL", Integral.TIME, integrateTime(),
			1L << 24, 1L << 45),
	STAT_TEMPORAL_MIN(intl("Minimum"), "MIN", Integral.NONE, u -> u, 
			1L << 34, 1L << 46),
	STAT_TEMPORAL_MAX(intl("Maximum"), "MAX", Integral.NONE, u -> u, 
			1L << 35, 1L << 47),
	STAT_RMS(intl("RMS"), "RMS", Integral.NONE, u -> u, 
			1L << 27, 1L << 30),
	/**
	 * Covariance and correlation ignore the quantity unit and always give code 28, the same code
	 * toStatUnit returns when a conversion fails.
	 */
	STAT_COVARIANCE(intl("Covariance"), "COV", Integral.NONE, u -> 28, 
			1L << 28, 1L << 49),
	STAT_CORR_COEFFICIENT(intl("Correlation Coefficient"), "CORRCOEF", Integral.NONE, u -> 28, 
			1L << 29, 1L << 48),
	STAT_FAVRE_AVERAGE(intl("Favre Average"), "FAVRE AVERAGE", Integral.NONE, u -> u, 
			1L << 55, 1L << 57),
	STAT_FAVRE_RMS(intl("Favre RMS"), "FAVRE RMS", Integral.NONE, u -> u, 
			1L << 56, 1L << 58),
	/**
	 * These two pass no legacy ids, so fromLegacy never returns them; their converter always
	 * yields code 2.
	 */
	STAT_MIN_TIME(intl("Min Time"), "MIN TIME",Integral.NONE, u -> 2),
	STAT_MAX_TIME(intl("Max Time"), "MAX TIME", Integral.NONE, u -> 2),
	
	/**
	 * Spatial constructor: the geometry types are those whose spatial field equals VOLUME, and
	 * acceptAll makes the statistic combinable with any temporal statistic.
	 */
	STAT_MIN(intl("Minimum"), "MIN", allQuantTypes(), IStatGeom.SpatialType.VOLUME, Integral.NONE,
			u -> u, acceptAll(), 1L << 16),
	STAT_MAX(intl("Maximum"), "MAX", allQuantTypes(), IStatGeom.SpatialType.VOLUME, Integral.NONE,
			u -> u, acceptAll(), 1L << 17),
	STAT_MEAN(intl("Mean"), "MEAN", allQuantTypes(), IStatGeom.SpatialType.VOLUME, Integral.NONE,
			u -> u, acceptAll(), 1L << 18),
	STAT_VOLUME_MEAN(intl("Volume Mean"), "VOLUME MEAN", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE,
			u -> u, acceptAll(), 1L << 19),
	STAT_MASS_MEAN(intl("Mass Mean"), "MASS MEAN", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE,
			u -> u, acceptAll(), 1L << 20),
	
	STAT_VOLUME_INTEGRAL(intl("Volume Integral"), "VOLUME INTEGRAL", gasOnly(), IStatGeom.SpatialType.VOLUME, 
			Integral.VOLUME, integrateVolume(), acceptAll(), 1L << 21),
	STAT_MASS_INTEGRAL(intl("Mass Integral"), "MASS INTEGRAL", gasOnly(), IStatGeom.SpatialType.VOLUME, 
			Integral.MASS, integrateMass(), acceptAll(), 1L << 26),
	
	/**
	 * nonIntegrated() accepts only temporal statistics whose integral is NONE: CENTROID X with
	 * TIME AVERAGE passes, while with TIME INTEGRAL it fails because TIME is not in the set
	 * {NONE}.
	 */
	STAT_CENTROID_X(intl("Centroid X"), "CENTROID X", gasOnly(), IStatGeom.SpatialType.VOLUME, 
			Integral.NONE, u -> 0, nonIntegrated(), 1L << 52),
	STAT_CENTROID_Y(intl("Centroid Y"), "CENTROID Y", gasOnly(), IStatGeom.SpatialType.VOLUME, 
			Integral.NONE, u -> 0, nonIntegrated(), 1L << 53),
	STAT_CENTROID_Z(intl("Centroid Z"), "CENTROID Z", gasOnly(), IStatGeom.SpatialType.VOLUME, 
			Integral.NONE, u -> 0, nonIntegrated(), 1L << 54),
	
	STAT_MINLOC_X(intl("Min Location X"), "MINLOC X", gasOnly(), IStatGeom.SpatialType.VOLUME, 
			Integral.NONE, u -> 0, nonIntegrated(), 1L << 36),
	STAT_MINLOC_Y(intl("Min Location Y"), "MINLOC Y", gasOnly(), IStatGeom.SpatialType.VOLUME, 
			Integral.NONE, u -> 0, nonIntegrated(), 1L << 37),
	STAT_MINLOC_Z(intl("Min Location Z"), "MINLOC Z", gasOnly(), IStatGeom.SpatialType.VOLUME, 
			Integral.NONE, u -> 0, nonIntegrated(), 1L << 38),
	STAT_MAXLOC_X(intl("Max Location X"), "MAXLOC X", gasOnly(), IStatGeom.SpatialType.VOLUME, 
			Integral.NONE, u -> 0, nonIntegrated(), 1L << 39),
	STAT_MAXLOC_Y(intl("Max Location Y"), "MAXLOC Y", gasOnly(), IStatGeom.SpatialType.VOLUME, 
			Integral.NONE, u -> 0, nonIntegrated(), 1L << 40),
	STAT_MAXLOC_Z(intl("Max Location Z"), "MAXLOC Z", gasOnly(), IStatGeom.SpatialType.VOLUME, 
			Integral.NONE, u -> 0, nonIntegrated(), 1L << 41),
	
	
	STAT_AREA_INTEGRAL(intl("Area Integral"), "AREA INTEGRAL", gasOnly(), IStatGeom.SpatialType.AREA, 
			Integral.AREA, integrateArea(), acceptAll(), 1L << 22),
	STAT_AREA(intl("Area"), "AREA", gasOnly(), IStatGeom.SpatialType.AREA, 
			Integral.NONE, u -> 79, nonIntegrated(), 1L << 51),
	
	/**
	 * Full constructor: the surface statistics take every geometry type whose isSpatial() is true
	 * rather than one SpatialType, accept only solid quantities, and are not deprecated.
	 */
	STAT_SURFACE_INTEGRAL(intl("Surface Integral"), "SURFACE INTEGRAL", solidOnly(), Type.SPATIAL, 
			geomTypes(type -> type.isSpatial()),
			Integral.AREA, integrateArea(), acceptAll(), false, 1L << 23, 1L << 50),
	STAT_SURFACE_AREA(intl("Surface Area"), "SURFACE AREA", solidOnly(), Type.SPATIAL, 
			geomTypes(type -> type.isSpatial()),
			Integral.NONE, u -> 79, nonIntegrated(), false);
	
	
	/**
	 * The type is half of the fdsName lookup key, so the same fdsName may appear once per type.
	 */
	public static enum Type {SPATIAL, TEMPORAL};
	
	
	// Lazily created because the constants register themselves before static initializers run.
	private static Map<Long, QuantityStat> s_legacyLookup;
	/**
	 * Keyed on the pair so "MIN" can map to STAT_TEMPORAL_MIN under TEMPORAL and to STAT_MIN under
	 * SPATIAL without a clash.
	 */
	private static Map<Pair<Type, String>, QuantityStat> s_fdsLookup;
	
	/**
	 * Runs from the constructor as each constant is built. A legacy id already present is
	 * overwritten by the later constant, while the assert rejects a second constant with the same
	 * (type, fdsName); with assertions off, that duplicate would replace the earlier entry.
	 */
	private static void register(QuantityStat stat) {
		if (s_legacyLookup == null) s_legacyLookup = new HashMap<>();
		if (s_fdsLookup == null) s_fdsLookup = new HashMap<>();
		
		stat.legacyIds.forEach(id -> s_legacyLookup.put(id, stat));
		assert !s_fdsLookup.containsKey(new Pair<>(stat.type, stat.fdsName));
		s_fdsLookup.put(new Pair<>(stat.type, stat.fdsName), stat);
	}
	
	
	/**
	 * Temporal constants get all quantity types, the non-spatial geometry types, and an
	 * alwaysFalse compatibility predicate, since compatibility is only asked of spatial
	 * statistics.
	 */
	QuantityStat(String displayName, String fdsName, Integral integral, IToStatUnit toStatUnit, 
			long... legacyIds) {
		this(displayName, fdsName, allQuantTypes(), Type.TEMPORAL, geomTypes(type -> !type.isSpatial()),
				integral, toStatUnit, Predicates.alwaysFalse(), false, legacyIds);
	}
	
	QuantityStat(String displayName, String fdsName, Set<QuantityType> quantTypes, IStatGeom.SpatialType spatialType,  
			Integral spaceIntegral, IToStatUnit toStatUnit, Predicate<QuantityStat> compatibleTemporal, 
			long... legacyIds) {
		this(displayName, fdsName, quantTypes, Type.SPATIAL, geomTypes(type -> type.spatial == spatialType), 
				spaceIntegral, toStatUnit, compatibleTemporal, false, legacyIds);
	}

	/**
	 * Shorthand for a deprecated statistic: no geometry types, identity unit conversion,
	 * compatible with every temporal statistic, and deprecated set to true, so the nonDeprecated
	 * streams skip it.
	 */
	QuantityStat(String displayName, String fdsName, Set<QuantityType> quantTypes, Type type,  
			Integral spaceIntegral, long... legacyIds) {
		this(displayName, fdsName, quantTypes, type, Set.of(), 
				spaceIntegral, u -> u, acceptAll(), true, legacyIds);
	}
	
	QuantityStat(String displayName, String fdsName, Set<QuantityType> quantTypes, Type statType, 
			Set<IStatGeom.Type> geomTypes, Integral integral, IToStatUnit toStatUnit, 
			Predicate<QuantityStat> compatibleTemporal, boolean deprecated, long... legacyIds) {
		this.quantityTypes = quantTypes;
		this.type = statType;
		this.fdsName = fdsName;
		this.displayName = displayName;
		this.geomTypes = geomTypes;
		// Boxed into a set, so an id listed twice for one constant is kept once.
		this.legacyIds = LongStream.of(legacyIds).boxed().collect(Collectors.toSet());
		this.integral = integral;
		this.deprecated = deprecated;
		this.toStatUnit = toStatUnit;
		this.compatibleTemporal = compatibleTemporal;
		// Must stay last, because register reads legacyIds, type and fdsName, which are only set
		// by the lines above.
		register(this);
	}
	
	public final Set<QuantityType> quantityTypes;
	public final Type type;
	public final String displayName;
	public final String fdsName;
	public final Set<IStatGeom.Type> geomTypes;
	public final Set<Long> legacyIds;
	public final Integral integral;
	public final Predicate<QuantityStat> compatibleTemporal;
	public final boolean deprecated;
	
	private final IToStatUnit toStatUnit;
	
	
	/*
	 * Whether this {@link QuantityStat} is a statistic calculated in
	 * time ({@link #isTemporal()}) or space ({@link #isSpatial()})
	 */
	public boolean isSpatial() {
		// Both Type values return; the throw is reached only if Type gains a constant this switch
		// does not handle.
		switch (type) {
		case SPATIAL: return true;
		case TEMPORAL: return false;
		}
		throw new MatchException(null, null);
	}
	
	public boolean isTemporal() {
		switch (type) {
		case SPATIAL: return false;
		case TEMPORAL: return true;
		}
		throw new MatchException(null, null);
	}
	
	/** Whether a spatial {@link QuantityStat} such as volume mean is compatible with a temporal 
	 * {@link QuantityStat} such as time average (e.g. time average of volume mean).
	 * @param temporalStat */
	public boolean isCompatibleWith(QuantityStat temporalStat) {
		// Precondition: the receiver is spatial and the argument temporal; with assertions off,
		// the predicate is simply applied.
		assert this.isSpatial() && temporalStat.isTemporal();
		return this.compatibleTemporal.test(temporalStat);
	}
	
	/**
	 * Any exception from the converter, including MissingUnitTypeException, yields code 28;
	 * callers that must detect the failure use tryToStatUnit instead.
	 */
	public int toStatUnit(int quantityUnit) {
		try {
			return toStatUnit.convert(quantityUnit);
		} catch (Exception e) {
			return 28;
		}
	}
	
	protected int tryToStatUnit(int quantityUnit) throws MissingUnitTypeException {
		return toStatUnit.convert(quantityUnit);
	}
	
	public static class MissingUnitTypeException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public MissingUnitTypeException(Unit unit) {
			super(unit.toString());
		}
	}
	
	/**
	 * Takes and returns int unit codes of the kind SIUS and UnitSystem work with.
	 */
	public static interface IToStatUnit {
		int convert(int quantityUnit) throws MissingUnitTypeException;
	}
	
	/////////////////////////////// static methods ///////////////////////////////////////
	
	public static QuantityStat fromLegacy(long id) {
		// An unknown id trips the assert when assertions are enabled; otherwise it raises
		// IllegalArgumentException naming the id.
		QuantityStat result = s_legacyLookup.get(id);
		if (result == null) {
			assert false;
			throw new IllegalArgumentException(String.format(
					"Missing statistic entry in %s for legacy statistic ID, %d.", 
					QuantityStat.class.getSimpleName(), id));
		}
		return result;
	}
	
	public static QuantityStat fromFds(Type type, String fdsName) {
		// Returns null when no constant matches, unlike fromLegacy, which throws.
		return s_fdsLookup.get(new Pair<>(type, fdsName));
	}
	
	public static Stream<QuantityStat> nonDeprecated() {
		return nonDeprecated(Stream.of(values()));
	}
	
	public static Stream<QuantityStat> nonDeprecated(Stream<QuantityStat> statStream) {
		return statStream.filter(stat -> !stat.deprecated);
	}
	
	public static Stream<QuantityStat> getAllOfType(Stream<QuantityStat> statStream, Type type) {
		return statStream.filter(stat -> stat.type == type);
	}
	
	public static List<QuantityStat> getSupportedSpatialList() {
		// Sorted by displayName for presentation; ties such as two entries named "Minimum" cannot
		// occur here, since each one lies in a different type list.
		return getAllOfType(nonDeprecated(), QuantityStat.Type.SPATIAL)
				.sorted(Comparator.comparing(stat -> stat.displayName))
				.collect(Collectors.toList());
	}
	
	public static List<QuantityStat> getSupportedTemporalList() {
		return getAllOfType(nonDeprecated(), QuantityStat.Type.TEMPORAL)
				.sorted(Comparator.comparing(stat -> stat.displayName))
				.collect(Collectors.toList());
	}
	
	public static Set<QuantityStat> getSupportedTemporalSet() {
		// The EnumSet iterates in enum declaration order, so the result does not keep the
		// displayName sort.
		return getAllOfType(nonDeprecated(), QuantityStat.Type.TEMPORAL)
				.sorted(Comparator.comparing(stat -> stat.displayName))
				.collect(Collectors.toCollection(() -> EnumSet.noneOf(QuantityStat.class)));
	}
	
	@Override
	public String toString() {return displayName;}
	
	//////////////////////////// helper functions //////////////////////////////////////
	
	public static enum Integral {NONE, AREA, VOLUME, TIME, MASS}
	
	public static boolean isCompatible(QuantityStat spatial, QuantityStat temporal) {
		// A null on either side counts as compatible; otherwise the first argument must be spatial
		// and the second temporal, as isCompatibleWith asserts.
		return temporal == null || spatial == null || spatial.isCompatibleWith(temporal);
	}
	
	private static Set<QuantityType> accept(QuantityType... types) {
		return theUtil.toEnumSet(QuantityType.class, types);
	}
	
	private static Set<QuantityType> gasOnly() {
		return accept(QuantityType.GAS);
	}
	
	private static Set<QuantityType> solidOnly() {
		return accept(QuantityType.SOLID);
	}
	
	private static Set<QuantityType> allQuantTypes() {
		return accept(QuantityType.values());
	}
	
	private static <T> Predicate<T> acceptAll() {
		return Predicates.alwaysTrue();
	}
	
	private static Predicate<QuantityStat> nonIntegrated(Integral... exceptions) {
		// Integral.NONE is always added, so nonIntegrated(Integral.AREA) would accept temporal
		// statistics whose integral is NONE or AREA.
		EnumSet<Integral> intSet = theUtil.toEnumSet(Integral.class, exceptions);
		intSet.add(Integral.NONE);
		return stat -> intSet.contains(stat.integral);
	}
	
	private static Set<IStatGeom.Type> geomTypes(Predicate<? super IStatGeom.Type> filter) {
		// Returns the IStatGeom.Type constants accepted by the filter, for the geomTypes field.
		return theUtil.filterEnum(IStatGeom.Type.class, filter);
	}
	
	private static IToStatUnit integrateMass() {
		return integrate(SI.KILOGRAM);
	}
	
	private static IToStatUnit integrateArea() {
		return integrate(SI.METER.pow(2));
	}
	
	private static IToStatUnit integrateVolume() {
		return integrate(SI.METER.pow(3));
	}
	
	private static IToStatUnit integrateTime() {
		return integrate(SI.SECOND);
	}
	
	/**
	 * Builds a converter that looks up the quantity unit by code, multiplies it by siDelta, and
	 * maps the product back to a code; for example, a quantity in watts integrated with SI.SECOND
	 * becomes a W·s unit, and the result is whatever code SIUS assigns to it.
	 */
	private static IToStatUnit integrate(final Unit siDelta) {
		return i -> {
			Unit testUnit = SIUS.unit(i);
			// Any unit compatible with the dimensionless ONE is replaced by ONE, so the product is
			// exactly siDelta, such as m³ for a volume integral.
			if (testUnit.isCompatible(Unit.ONE)) testUnit = Unit.ONE;
			Unit integratedUnit = testUnit.multiply(siDelta);
			int result = SIUS.getInstance().getType(integratedUnit, true);
			// A product with no valid code throws, which toStatUnit turns into code 28.
			if (!UnitSystem.isValidUnit(result)) throw new MissingUnitTypeException(integratedUnit);
			return result;
		};
	}
}
