// Stand-in for the outside library thunderheadeng.units (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.units;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Objects;

import org.jscience.physics.units.Unit;

/**
 * An immutable number with a unit. Values convert between compatible units; comparisons convert
 * the other operand into this value's unit, and their tolerances are in this value's unit. A null
 * unit means "no unit": its value is returned unconverted.
 */
public class UnitDouble implements Comparable<UnitDouble>, Serializable {
    private static final long serialVersionUID = 1L;

    private final double value;
    private final Unit<?> unit;

    public UnitDouble(double value, Unit<?> unit) {
        this.value = value;
        this.unit = unit;
    }

    /** Parses the text made by {@link #toString()}, e.g. "2.5 m" or "20.0 \u00b0C". */
    public static UnitDouble valueOf(String text) {
        final String s = text.trim();
        final int sp = s.indexOf(' ');
        if (sp < 0) return new UnitDouble(Double.parseDouble(s), Unit.ONE);
        return new UnitDouble(Double.parseDouble(s.substring(0, sp)), Unit.valueOf(s.substring(sp + 1)));
    }

    public static double convert(double value, Unit<?> from, Unit<?> to) {
        if (from == null || to == null || from.equals(to)) return value;
        return from.getConverterTo(to).convert(value);
    }

    public static boolean areCompatible(Unit<?> u1, Unit<?> u2) {
        return u1 != null && u2 != null && u1.isCompatible(u2);
    }

    public Unit<?> getUnit() {
        return unit;
    }

    /** The value expressed in the given unit. */
    public double getValue(Unit<?> u) {
        return convert(value, unit, u);
    }

    public double get(Unit<?> u) {
        return getValue(u);
    }

    /** The stored number, in this value's own unit. */
    public double getValueNoUnit() {
        return value;
    }

    public double getRawValue() {
        return value;
    }

    public UnitDouble convert(Unit<?> u) {
        return new UnitDouble(getValue(u), u);
    }

    /** Keeps the number and attaches another unit to it (no conversion). */
    public UnitDouble reinterpret(Unit<?> u) {
        return new UnitDouble(value, u);
    }

    public UnitDouble scale(double factor) {
        return new UnitDouble(value * factor, unit);
    }

    public UnitDouble negate() {
        return new UnitDouble(-value, unit);
    }

    public UnitDouble abs() {
        return new UnitDouble(Math.abs(value), unit);
    }

    public UnitDouble add(UnitDouble o) {
        return new UnitDouble(value + o.getValue(unit), unit);
    }

    public UnitDouble sub(UnitDouble o) {
        return new UnitDouble(value - o.getValue(unit), unit);
    }

    /** The absolute difference. */
    public UnitDouble diff(UnitDouble o) {
        return sub(o).abs();
    }

    public boolean lt(UnitDouble o, double tol) {
        return value < o.getValue(unit) - tol;
    }

    public boolean le(UnitDouble o, double tol) {
        return value <= o.getValue(unit) + tol;
    }

    public boolean gt(UnitDouble o, double tol) {
        return value > o.getValue(unit) + tol;
    }

    public boolean ge(UnitDouble o, double tol) {
        return value >= o.getValue(unit) - tol;
    }

    public boolean eq(UnitDouble o, double tol) {
        return Math.abs(value - o.getValue(unit)) <= tol;
    }

    public boolean epsilonEquals(UnitDouble o, double tol) {
        return o != null && areComparable(o) && eq(o, tol);
    }

    /** Equal within a relative tolerance of 1e-9 (after conversion). */
    public boolean tolEquals(UnitDouble o) {
        if (o == null || !areComparable(o)) return false;
        final double v = o.getValue(unit);
        return Math.abs(value - v) <= 1e-9 * Math.max(1.0, Math.max(Math.abs(value), Math.abs(v)));
    }

    private boolean areComparable(UnitDouble o) {
        return unit == null || o.unit == null || unit.isCompatible(o.unit);
    }

    public String format(NumberFormat nf) {
        return nf.format(value);
    }

    @Override
    public int compareTo(UnitDouble o) {
        return Double.compare(value, o.getValue(unit));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnitDouble u && Double.compare(value, u.value) == 0 && Objects.equals(unit, u.unit);
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value) * 31 + Objects.hashCode(unit);
    }

    @Override
    public String toString() {
        final String u = unit == null ? "" : unit.toString();
        return u.isEmpty() ? Double.toString(value) : value + " " + u;
    }
}
