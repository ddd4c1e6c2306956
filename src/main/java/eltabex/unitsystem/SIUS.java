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

/** The SI unit system (the units FDS input is written in). Unknown ids yield null. */
public class SIUS extends UnitSystem
{
    private static final Map<Integer, Unit> s_unitMap = new HashMap<>();
    static
    {
        Unit kJ = SI.KILO(SI.JOULE);
        Unit kW = SI.KILO(SI.WATT);
        Unit m2 = SI.METER.pow(2);
        Unit m3 = SI.METER.pow(3);
        s_unitMap.put(0, SI.METER);
        s_unitMap.put(1, SI.CELSIUS);
        s_unitMap.put(2, SI.SECOND);
        s_unitMap.put(3, SI.METER.multiply(SI.SECOND).root(2));
        s_unitMap.put(4, SI.KILOGRAM.divide(m3));
        s_unitMap.put(5, SI.KELVIN.divide(SI.METER));
        s_unitMap.put(6, SI.METER.divide(SI.SECOND.pow(2)));
        s_unitMap.put(7, SI.PASCAL);
        s_unitMap.put(8, SI.METER.divide(SI.SECOND));
        s_unitMap.put(9, SI.METER);
        s_unitMap.put(10, kJ.divide(SI.KILOGRAM));
        s_unitMap.put(11, kJ.divide(SI.KILOGRAM).divide(SI.KELVIN));
        s_unitMap.put(12, SI.KILO(SI.PASCAL));
        s_unitMap.put(13, SI.METER.pow(-1));
        s_unitMap.put(15, kJ.divide(SI.MOLE));
        s_unitMap.put(16, SI.METER);
        s_unitMap.put(17, SI.GRAM.divide(SI.MOLE));
        s_unitMap.put(18, Unit.ONE.alternate("kg/kg"));
        s_unitMap.put(19, SI.WATT.divide(SI.METER.multiply(SI.KELVIN)));
        s_unitMap.put(20, SI.KILOGRAM.divide(m2).divide(SI.SECOND));
        s_unitMap.put(21, m2.divide(SI.KILOGRAM.multiply(SI.SECOND)));
        s_unitMap.put(22, kW.divide(m2));
        s_unitMap.put(23, SI.KILOGRAM.divide(m2));
        s_unitMap.put(24, m3.divide(SI.SECOND));
        s_unitMap.put(25, kW.divide(m3));
        s_unitMap.put(26, Unit.ONE.alternate("kg/kg"));
        s_unitMap.put(27, m2.divide(SI.SECOND));
        s_unitMap.put(28, Unit.ONE);
        s_unitMap.put(29, NonSI.DEGREE_ANGLE);
        s_unitMap.put(30, NonSI.LITER.divide(NonSI.MINUTE));
        s_unitMap.put(31, NonSI.PERCENT.divide(SI.METER));
        s_unitMap.put(32, Unit.ONE.alternate("mol/mol"));
        s_unitMap.put(33, SI.WATT.divide(m2));
        s_unitMap.put(34, Unit.ONE.divide(SI.METER).label("1/m"));
        s_unitMap.put(35, SI.SECOND.pow(-1));
        s_unitMap.put(36, SI.METER.divide(SI.SECOND).pow(2));
        s_unitMap.put(37, kW);
        s_unitMap.put(38, SI.KILOGRAM.divide(SI.SECOND));
        s_unitMap.put(39, NonSI.BAR);
        s_unitMap.put(40, SI.KILOGRAM.divide(m3));
        s_unitMap.put(41, SI.KILOGRAM.divide(SI.METER).divide(SI.SECOND));
        s_unitMap.put(42, SI.MICRO(SI.METER));
        s_unitMap.put(43, SI.KELVIN);
        s_unitMap.put(44, SI.KILOGRAM.divide(m2).divide(SI.SECOND));
        s_unitMap.put(45, SI.KILOGRAM.divide(m2).divide(SI.SECOND));
        s_unitMap.put(46, kJ.divide(SI.KILOGRAM));
        s_unitMap.put(47, kJ.divide(SI.KILOGRAM));
        s_unitMap.put(48, kJ.divide(SI.KILOGRAM));
        s_unitMap.put(50, SI.SECOND.pow(-1).label("1/s"));
        s_unitMap.put(51, SI.METER.pow(-1).label("1/m"));
        s_unitMap.put(52, m2.divide(SI.KILOGRAM));
        s_unitMap.put(53, Unit.ONE.divide(SI.SECOND));
        s_unitMap.put(54, kJ.divide(SI.KILO(SI.MOLE)));
        s_unitMap.put(55, Unit.ONE.alternate(Intl.intl("Particles")).divide(m3));
        s_unitMap.put(56, m3);
        s_unitMap.put(57, NonSI.PERCENT.divide(SI.METER));
        s_unitMap.put(58, NonSI.LITER.divide(NonSI.MINUTE).divide(NonSI.BAR.root(2)));
        s_unitMap.put(59, NonSI.ATMOSPHERE);
        s_unitMap.put(60, SI.METER.divide(SI.SECOND).root(2));
        s_unitMap.put(61, SI.MICRO(SI.METER));
        s_unitMap.put(62, kJ.divide(m3));
        s_unitMap.put(63, Unit.ONE.divide(SI.METER));
        s_unitMap.put(64, NonSI.PERCENT);
        s_unitMap.put(65, kJ.divide(SI.KILOGRAM));
        s_unitMap.put(66, SI.KILOGRAM.multiply(m2));
        s_unitMap.put(67, SI.NEWTON);
        s_unitMap.put(68, m2);
        s_unitMap.put(69, SI.NEWTON.divide(SI.METER.divide(SI.SECOND)));
        s_unitMap.put(70, Unit.ONE.alternate("rps"));
        s_unitMap.put(71, Unit.ONE.alternate("pers").divide(m2));
        s_unitMap.put(72, Unit.ONE.alternate("pers").divide(SI.SECOND));
        s_unitMap.put(73, Unit.ONE.divide(SI.SECOND).alternate("<html>m<sup>2</sup>/(sm<sup>2</sup>)</html>"));
        s_unitMap.put(74, SI.KELVIN.divide(NonSI.MINUTE));
        s_unitMap.put(75, SI.KILOGRAM.divide(SI.METER));
        s_unitMap.put(76, SI.KILOGRAM.divide(SI.SECOND));
        s_unitMap.put(77, SI.KILOGRAM);
        s_unitMap.put(78, kW);
        s_unitMap.put(79, m2);
        s_unitMap.put(80, NonSI.PERCENT);
        s_unitMap.put(81, SI.WATT.divide(m2).divide(SI.KELVIN));
        s_unitMap.put(82, Unit.ONE.alternate("ppm"));
        s_unitMap.put(83, SI.KILOGRAM.divide(m2));
        s_unitMap.put(84, NonSI.PERCENT);
        s_unitMap.put(85, Unit.ONE);
        s_unitMap.put(86, kJ.divide(SI.MOLE));
        s_unitMap.put(87, Unit.ONE.alias("<html>m<sup>3</sup>/m<sup>3</sup></html>"));
        s_unitMap.put(88, kW.divide(SI.METER));
        s_unitMap.put(89, SI.WATT.divide(SI.KILOGRAM));
        s_unitMap.put(90, SI.MILLI(SI.METER));
        s_unitMap.put(92, NonSI.BAR.divide(SI.METER));
        s_unitMap.put(93, SI.KELVIN);
        s_unitMap.put(94, kW);
        s_unitMap.put(95, kJ.divide(SI.KELVIN));
        s_unitMap.put(96, kJ);
        s_unitMap.put(97, kW.divide(m2));
        s_unitMap.put(98, kJ.divide(m2));
    }

    private static final SIUS s_instance = new SIUS();

    public SIUS()
    {
        super(Intl.intl("SI"));
    }

    public static SIUS getInstance() { return s_instance; }

    @Override
    public Unit getUnit(int type) { return s_unitMap.get(type); }

    @SuppressWarnings("unchecked")
    @Override
    protected Stream<Pair<Integer, ? extends Unit>> streamUnits()
    {
        return s_unitMap.entrySet().stream()
            .map(e -> (Pair<Integer, ? extends Unit>) new Pair<>(e.getKey(), e.getValue()));
    }

    /** @return the SI unit for the unit type id. */
    public static Unit unit(int type) { return s_unitMap.get(type); }

    /** @return the value in the SI unit of the unit type id. */
    public static UnitDouble newud(double val, int type) { return new UnitDouble(val, unit(type)); }
}
