/*
 * Supplies the English (US) unit system as a fixed table from integer unit-type ids to JScience
 * units, filled once when the class loads and read by both the instance methods and the static
 * helpers. getUnit and unit perform the same lookup, streamUnits hands every entry to the base
 * class as a pair, and newud wraps a number in the unit for an id. Ids with no entry in the table
 * yield null from every lookup.
 */
package eltabex.unitsystem;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class EnglishUS extends UnitSystem {
	// Keyed by unit type id
	private static final Map<Integer, Unit> s_unitMap = new HashMap<>();
	static {
		// Built with JScience unit algebra: foot times second is formed first, then root(2) takes
		// its square root, giving a compound unit that no predefined constant covers.
		s_unitMap.put(3, NonSI.FOOT.multiply(SI.SECOND).root(2));
		s_unitMap.put(0, NonSI.FOOT);
		s_unitMap.put(1, NonSI.FAHRENHEIT);
		s_unitMap.put(2, SI.SECOND);
		s_unitMap.put(4, NonSI.POUND.divide(NonSI.FOOT.pow(3)));
		s_unitMap.put(5, NonSI.RANKINE.divide(NonSI.FOOT));
		s_unitMap.put(6, NonSI.FOOT.divide(SI.SECOND.pow(2)));
		s_unitMap.put(7, NonSI.INCH_OF_MERCURY);
		s_unitMap.put(8, NonSI.FOOT.divide(SI.SECOND));
		s_unitMap.put(9, NonSI.INCH);
		s_unitMap.put(10, NonSI.BTU.divide(NonSI.POUND));
		s_unitMap.put(11, NonSI.BTU.divide(NonSI.POUND).divide(NonSI.RANKINE));
		s_unitMap.put(13, NonSI.FOOT.pow(-1));
		s_unitMap.put(15, NonSI.BTU.divide(SI.MOLE));
		s_unitMap.put(16, NonSI.FOOT);
		s_unitMap.put(17, SI.GRAM.divide(SI.MOLE));
		// alternate gives the dimensionless unit its own symbol, so values show as lb/lb rather
		// than as a bare ONE while staying dimensionless.
		s_unitMap.put(18, Unit.ONE.alternate("lb/lb"));
		s_unitMap.put(27, NonSI.FOOT.pow(2).divide(SI.SECOND));
		s_unitMap.put(19, NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.multiply(NonSI.RANKINE)));
		s_unitMap.put(20, NonSI.POUND.divide(NonSI.FOOT.pow(2)).divide(SI.SECOND));
		s_unitMap.put(21, NonSI.FOOT.pow(2).divide(NonSI.POUND.multiply(SI.SECOND)));
		s_unitMap.put(88, NonSI.BTU.divide(SI.SECOND).divide(NonSI.FOOT));
		s_unitMap.put(22, NonSI.BTU.divide(SI.SECOND).divide(NonSI.FOOT.pow(2)));
		s_unitMap.put(25, NonSI.BTU.divide(SI.SECOND).divide(NonSI.FOOT.pow(3)));
		s_unitMap.put(23, NonSI.POUND.divide(NonSI.FOOT.pow(2)));
		s_unitMap.put(24, NonSI.FOOT.pow(3).divide(NonSI.MINUTE).alias("cfm"));
		s_unitMap.put(26, Unit.ONE.alternate("lb/lb"));
		s_unitMap.put(28, Unit.ONE);
		s_unitMap.put(31, NonSI.PERCENT.divide(NonSI.FOOT));
		s_unitMap.put(34, Unit.ONE.divide(NonSI.FOOT).label("1/ft"));
		s_unitMap.put(30, NonSI.GALLON_LIQUID_US.divide(NonSI.MINUTE));
		s_unitMap.put(32, Unit.ONE.alternate("mol/mol"));
		s_unitMap.put(12, NonSI.POUND_FORCE.divide(NonSI.INCH.pow(2)).label("psi"));
		s_unitMap.put(29, NonSI.DEGREE_ANGLE);
		s_unitMap.put(33, NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.pow(2)));
		s_unitMap.put(35, SI.SECOND.pow(-1));
		s_unitMap.put(36, NonSI.FOOT.divide(SI.SECOND).pow(2));
		s_unitMap.put(37, NonSI.BTU.divide(NonSI.HOUR));
		s_unitMap.put(38, NonSI.POUND.divide(SI.SECOND));
		s_unitMap.put(39, NonSI.BAR);
		s_unitMap.put(40, NonSI.OUNCE.divide(NonSI.FOOT.pow(3)));
		s_unitMap.put(41, NonSI.POUND.divide(NonSI.FOOT).divide(SI.SECOND));
		s_unitMap.put(42, NonSI.ANGSTROM);
		s_unitMap.put(43, SI.KELVIN);
		s_unitMap.put(44, NonSI.POUND.divide(NonSI.FOOT.pow(2)).divide(SI.SECOND));
		s_unitMap.put(45, NonSI.POUND.divide(NonSI.FOOT.pow(2)).divide(SI.SECOND));
		s_unitMap.put(46, NonSI.BTU.divide(NonSI.POUND));
		s_unitMap.put(47, NonSI.BTU.divide(NonSI.POUND));
		s_unitMap.put(48, NonSI.BTU.divide(NonSI.POUND));
		s_unitMap.put(50, SI.SECOND.pow(-1).label("1/s"));
		s_unitMap.put(51, SI.METER.pow(-1).label("1/m"));
		s_unitMap.put(52, NonSI.FOOT.pow(2).divide(NonSI.POUND));
		s_unitMap.put(53, Unit.ONE.divide(SI.SECOND));
		s_unitMap.put(54, NonSI.BTU.divide(SI.KILO(SI.MOLE)));
		// Intl.intl runs once, during class initialization, so this symbol keeps the language that
		// was active when the class loaded.
		s_unitMap.put(55, Unit.ONE.alternate(Intl.intl("Particles")).divide(NonSI.FOOT.pow(3)));
		s_unitMap.put(56, NonSI.FOOT.pow(3));
		s_unitMap.put(57, NonSI.PERCENT.divide(NonSI.FOOT));
		s_unitMap.put(58, NonSI.GALLON_LIQUID_US.divide(NonSI.MINUTE).divide(NonSI.POUND_FORCE.divide(NonSI.INCH.pow(2)).root(2)));
		s_unitMap.put(59, NonSI.ATMOSPHERE);
		s_unitMap.put(60, NonSI.FOOT.divide(SI.SECOND).root(2));
		s_unitMap.put(61, NonSI.INCH);
		s_unitMap.put(62, NonSI.BTU.divide(NonSI.FOOT.pow(3)));
		s_unitMap.put(63, Unit.ONE.divide(NonSI.FOOT));
		s_unitMap.put(64, NonSI.PERCENT);
		s_unitMap.put(65, NonSI.BTU.divide(NonSI.POUND));
		s_unitMap.put(66, NonSI.POUND.multiply(NonSI.FOOT.pow(2)));
		s_unitMap.put(67, NonSI.POUND_FORCE);
		s_unitMap.put(68, NonSI.INCH.pow(2));
		s_unitMap.put(69, NonSI.POUND_FORCE.divide(NonSI.FOOT.divide(SI.SECOND)));
		s_unitMap.put(70, Unit.ONE.alternate("rps"));
		s_unitMap.put(71, Unit.ONE.alternate("pers").divide(NonSI.FOOT.pow(2)));
		s_unitMap.put(72, Unit.ONE.alternate("pers").divide(SI.SECOND));
		// The symbol is HTML markup, which Swing components render as formatted text with
		// superscripts.
		s_unitMap.put(73, Unit.ONE.divide(SI.SECOND).alternate("<html>ft<sup>2</sup>/(sft<sup>2</sup>)</html>"));
		s_unitMap.put(74, NonSI.RANKINE.divide(NonSI.MINUTE));
		s_unitMap.put(75, NonSI.POUND.divide(NonSI.FOOT));
		s_unitMap.put(76, NonSI.POUND.divide(SI.SECOND));
		s_unitMap.put(77, NonSI.POUND);
		s_unitMap.put(78, NonSI.BTU.divide(SI.SECOND));
		s_unitMap.put(79, NonSI.FOOT.pow(2));
		s_unitMap.put(80, NonSI.PERCENT);
		s_unitMap.put(82, Unit.ONE.alternate("ppm"));
		s_unitMap.put(83, NonSI.POUND.divide(NonSI.FOOT.pow(2)));
		s_unitMap.put(84, NonSI.PERCENT);
		s_unitMap.put(85, Unit.ONE);
		s_unitMap.put(81, NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.pow(2)).divide(NonSI.RANKINE));
		s_unitMap.put(86, NonSI.BTU.divide(SI.MOLE));
		s_unitMap.put(87, Unit.ONE.alias("<html>ft<sup>3</sup>/ft<sup>3</sup></html>"));
		s_unitMap.put(89, NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.POUND));
		s_unitMap.put(90, NonSI.INCH);
		s_unitMap.put(92, NonSI.BAR.divide(NonSI.FOOT));
		s_unitMap.put(93, NonSI.RANKINE);
		s_unitMap.put(94, NonSI.BTU.divide(SI.SECOND));
		s_unitMap.put(95, NonSI.BTU.divide(NonSI.RANKINE));
		s_unitMap.put(96, NonSI.BTU);
		s_unitMap.put(97, NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.pow(2)));
		s_unitMap.put(98, NonSI.BTU.divide(SI.METER.pow(2)));
	};
	
	/**
	 * Static initializers run in textual order, so this line runs after the static block has
	 * filled the map. Placing it above the block would build the instance while s_unitMap is still
	 * null.
	 */
	private static final EnglishUS s_fdsSystem = new EnglishUS();
	
	/**
	 * The constructor is public, so further instances can exist beside the shared one. All of them
	 * read the same static map.
	 */
	public EnglishUS() {
		super(Intl.intl("English"));
	}
	
	public static EnglishUS getInstance() {
		return s_fdsSystem;
	}

	@Override
	public Unit getUnit(int type) {
		// The int is boxed for the HashMap lookup, and an id with no entry returns null.
		return s_unitMap.get(type);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Stream<Pair<Integer, ? extends Unit>> streamUnits() {
		// Each map entry becomes a Pair. The cast fixes the stream's element type to the wildcard
		// pair the signature returns. The order follows HashMap iteration, which is unspecified.
		return s_unitMap.entrySet().stream().map(e -> (Pair<Integer, ? extends Unit>) new Pair<>(e.getKey(), e.getValue()));
	}
	
	/**
	 * Performs the same lookup as getUnit but needs no instance.
	 */
	public static Unit unit(int type) {
		return s_unitMap.get(type);
	}
	
	/** Convenience method to create a UnitDouble with the given value and unit type */
	public static UnitDouble newud(double val, int id) {
		// For example, newud(2.5, 0) yields 2.5 in NonSI.FOOT. An unmapped id hands UnitDouble a
		// null unit.
		return new UnitDouble(val, unit(id));
	}
}
