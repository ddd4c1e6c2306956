package eltabex.unitsystem;

import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.Pair;

/**
 * A system of display units: maps each unit type id (length = 0, temperature = 1, time = 2,
 * unitless = 28, ...) to the unit values of that kind are shown in.
 */
public abstract class UnitSystem
{
    /** Returned by {@link #getType} when no unit type matches. */
    public static final int INVALID_TYPE = -1;

    private final String d_name;

    protected UnitSystem(String name)
    {
        d_name = name;
    }

    public String getSystemName() { return d_name; }

    /** @return the unit for the unit type id, or null for an unknown id. */
    public abstract Unit getUnit(int type);

    /** @return every (unit type id, unit) pair of the system. */
    protected abstract Stream<Pair<Integer, ? extends Unit>> streamUnits();

    /**
     * @param exact true to match the unit exactly, false to accept any compatible unit
     * @return the lowest unit type id whose unit matches, or {@link #INVALID_TYPE}
     */
    public int getType(Unit unit, boolean exact)
    {
        if (unit == null)
            return INVALID_TYPE;
        Optional<Pair<Integer, ? extends Unit>> found = streamUnits()
            .filter(p -> p.v2 != null && (exact ? p.v2.equals(unit) : p.v2.isCompatible(unit)))
            .min(Comparator.comparingInt(p -> p.v1));
        return found.map(p -> p.v1).orElse(INVALID_TYPE);
    }

    public static boolean isValidUnit(int type) { return type >= 0; }

    public Unit getLengthUnit() { return getUnit(0); }

    public Unit getTimeUnit() { return getUnit(2); }

    public Unit getUnitlessUnit() { return getUnit(28); }

    public Unit getMass() { return getUnit(77); }

    public Unit getMassFractionUnit() { return getUnit(18); }

    public Unit getVolumeFractionUnit() { return getUnit(32); }

    public Unit getMolecularWeightUnit() { return getUnit(17); }

    public Unit getHeatOfCombustion() { return getUnit(10); }

    /** @return the unit system the application shows values in (SI without an application). */
    public static UnitSystem getCurrent()
    {
        EltaBex app = EltaBex.getApp();
        UnitSystem us = (app != null) ? app.getUnitSystem() : null;
        return (us != null) ? us : SIUS.getInstance();
    }

    /** @return a source of the current system's unit for the unit type; it follows system changes. */
    public static IUnitSrc getSource(int type)
    {
        return () -> getCurrent().getUnit(type);
    }

    @Override
    public String toString() { return d_name; }
}
