// Stand-in for the outside library org.jscience.physics.units (its 3.x unit API is not served by any
// registry): a small working replacement written from its callers in EltaBex.
package org.jscience.physics.units;

/** Units outside the SI (English/US units, time, angle, pressure, percent), defined by their SI scale. */
public final class NonSI {
    private NonSI() {
    }

    public static final Unit<?> PERCENT = Unit.ONE.scaled("%", 0.01);
    public static final Unit<?> DEGREE_ANGLE = SI.RADIAN.scaled("\u00b0", Math.PI / 180.0);

    public static final Unit<?> MINUTE = SI.SECOND.scaled("min", 60.0);
    public static final Unit<?> HOUR = SI.SECOND.scaled("h", 3600.0);

    public static final Unit<?> FOOT = SI.METER.scaled("ft", 0.3048);
    public static final Unit<?> INCH = SI.METER.scaled("in", 0.0254);
    public static final Unit<?> ANGSTROM = SI.METER.scaled("\u00c5", 1e-10);

    public static final Unit<?> LITER = SI.METER.pow(3).scaled("L", 1e-3);
    public static final Unit<?> GALLON_LIQUID_US = SI.METER.pow(3).scaled("gal", 0.003785411784);

    public static final Unit<?> POUND = SI.KILOGRAM.scaled("lb", 0.45359237);
    public static final Unit<?> OUNCE = SI.KILOGRAM.scaled("oz", 0.45359237 / 16.0);
    public static final Unit<?> POUND_FORCE = SI.NEWTON.scaled("lbf", 0.45359237 * 9.80665);

    public static final Unit<?> RANKINE = SI.KELVIN.scaled("\u00b0R", 5.0 / 9.0);
    public static final Unit<?> FAHRENHEIT = RANKINE.shifted("\u00b0F", 459.67 * 5.0 / 9.0);

    public static final Unit<?> BTU = SI.JOULE.scaled("Btu", 1055.05585262);

    public static final Unit<?> BAR = SI.PASCAL.scaled("bar", 1e5);
    public static final Unit<?> ATMOSPHERE = SI.PASCAL.scaled("atm", 101325.0);
    public static final Unit<?> INCH_OF_MERCURY = SI.PASCAL.scaled("inHg", 3386.388);
}
