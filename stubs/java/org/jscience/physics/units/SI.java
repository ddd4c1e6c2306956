// Stand-in for the outside library org.jscience.physics.units (its 3.x unit API is not served by any
// registry): a small working replacement written from its callers in EltaBex.
package org.jscience.physics.units;

/** SI base and derived units, and the SI prefixes. */
public final class SI {
    private SI() {
    }

    public static final Unit<?> METER = Unit.base("m", 0);
    public static final Unit<?> KILOGRAM = Unit.base("kg", 1);
    public static final Unit<?> SECOND = Unit.base("s", 2);
    public static final Unit<?> KELVIN = Unit.base("K", 3);
    public static final Unit<?> MOLE = Unit.base("mol", 4);
    public static final Unit<?> AMPERE = Unit.base("A", 5);
    public static final Unit<?> CANDELA = Unit.base("cd", 6);

    public static final Unit<?> GRAM = KILOGRAM.scaled("g", 1e-3);
    public static final Unit<?> CELSIUS = KELVIN.shifted("\u00b0C", 273.15);
    public static final Unit<?> RADIAN = Unit.ONE.alternate("rad");
    public static final Unit<?> NEWTON = KILOGRAM.multiply(METER).divide(SECOND.pow(2)).scaled("N", 1.0);
    public static final Unit<?> PASCAL = NEWTON.divide(METER.pow(2)).scaled("Pa", 1.0);
    public static final Unit<?> JOULE = NEWTON.multiply(METER).scaled("J", 1.0);
    public static final Unit<?> WATT = JOULE.divide(SECOND).scaled("W", 1.0);

    public static <Q> Unit<Q> KILO(Unit<Q> u) {
        return u.prefixed("k", 1e3);
    }

    public static <Q> Unit<Q> MEGA(Unit<Q> u) {
        return u.prefixed("M", 1e6);
    }

    public static <Q> Unit<Q> CENTI(Unit<Q> u) {
        return u.prefixed("c", 1e-2);
    }

    public static <Q> Unit<Q> MILLI(Unit<Q> u) {
        return u.prefixed("m", 1e-3);
    }

    public static <Q> Unit<Q> MICRO(Unit<Q> u) {
        return u.prefixed("\u00b5", 1e-6);
    }
}
