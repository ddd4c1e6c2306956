// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;

/**
 * Factories for ValueFields: integers, plain numbers and unit values (UnitDouble). A unit field
 * shows its value in the unit of its unit source, followed by the unit symbol; the user may type a
 * number alone (read in that unit) or a number followed by any compatible unit.
 */
public final class ValueFields {
    private ValueFields() {}

    /** Result of parsing: the value, or an error message. */
    public static final class Parsed<T> {
        final T value;
        final String error;
        Parsed(T value, String error) { this.value = value; this.error = error; }
    }

    /** Turns values into text and back, with fixed texts ("aliases") that stand for given values. */
    public abstract static class Format<T> {
        private final Map<String, T> aliases = new LinkedHashMap<>();
        private Predicate<T> range = v -> true;
        private String rangeDesc = "";

        /** Shows value as text and reads text as value. */
        public void alias(T value, String text) { aliases.put(text, value); }
        public void removeAlias(String text) { aliases.remove(text); }
        boolean isAlias(String text) { return aliases.containsKey(text.trim()); }

        void setRange(Predicate<T> range, String desc) {
            this.range = range;
            this.rangeDesc = desc;
        }

        public String format(T value) {
            for (Map.Entry<String, T> e : aliases.entrySet())
                if (Objects.equals(e.getValue(), value)) return e.getKey();
            return value == null ? "" : formatValue(value);
        }

        Parsed<T> parse(String text) {
            String t = text.trim();
            if (aliases.containsKey(t)) return new Parsed<>(aliases.get(t), null);
            T v;
            try {
                v = parseValue(t);
            } catch (RuntimeException ex) {
                return new Parsed<>(null, "\"" + t + "\" is not a valid " + kind() + ".");
            }
            if (v != null && !range.test(v))
                return new Parsed<>(null, "The value must be " + rangeDesc + ".");
            return new Parsed<>(v, null);
        }

        /** The value for a bare number (for unit values: in the unit shown). */
        protected abstract T fromNumber(double number);

        protected abstract String formatValue(T value);
        /** Throws a RuntimeException if the text is not valid. */
        protected abstract T parseValue(String text);
        protected abstract String kind();
    }

    static final class IntFormat extends Format<Integer> {
        @Override protected Integer fromNumber(double d) { return (int) Math.round(d); }
        @Override protected String formatValue(Integer v) { return v.toString(); }
        @Override protected Integer parseValue(String t) { return Integer.valueOf(t); }
        @Override protected String kind() { return "whole number"; }
    }

    static final class DoubleFormat extends Format<Double> {
        @Override protected Double fromNumber(double d) { return d; }
        @Override protected String formatValue(Double v) { return formatNumber(v); }
        @Override protected Double parseValue(String t) {
            double d = Double.parseDouble(t);
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException(t);
            return d;
        }
        @Override protected String kind() { return "number"; }
    }

    private static final Pattern NUMBER_UNIT =
            Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*(.*)");

    /** Loads the non-SI units so that their symbols can be typed. */
    private static final Object NON_SI_LOADED = org.jscience.physics.units.NonSI.FOOT;

    static final class UnitFormat extends Format<UnitDouble> {
        IUnitSrc src;
        UnitFormat(IUnitSrc src) { this.src = src; }

        Unit<?> unit() { return src.getUnit(); }

        @Override protected UnitDouble fromNumber(double d) { return new UnitDouble(d, unit()); }

        @Override protected String formatValue(UnitDouble v) {
            Unit<?> u = unit();
            String sym = u.toString();
            String num = formatNumber(v.getValue(u));
            return sym.isEmpty() || u.equals(Unit.ONE) ? num : num + " " + sym;
        }

        @Override protected UnitDouble parseValue(String t) {
            Matcher m = NUMBER_UNIT.matcher(t);
            if (!m.matches()) throw new NumberFormatException(t);
            double d = Double.parseDouble(m.group(1));
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException(t);
            Unit<?> shown = unit();
            String us = m.group(2).trim();
            if (us.isEmpty() || us.equals(shown.toString())) return new UnitDouble(d, shown);
            Unit<?> typed = Unit.valueOf(us);
            if (!typed.isCompatible(shown)) throw new IllegalArgumentException(us);
            return new UnitDouble(new UnitDouble(d, typed).getValue(shown), shown);
        }

        @Override protected String kind() { return "value in " + unit(); }
    }

    /** Up to 8 significant digits, without trailing zeros or exponent for everyday magnitudes. */
    static String formatNumber(double v) {
        if (v == 0) return "0.0";
        if (Double.isNaN(v) || Double.isInfinite(v)) return Double.toString(v);
        BigDecimal bd = new BigDecimal(v).round(new MathContext(8)).stripTrailingZeros();
        double abs = Math.abs(v);
        String s = (abs >= 1e-5 && abs < 1e12) ? bd.toPlainString() : bd.toString();
        if (!s.contains(".") && !s.contains("E")) s += ".0";
        return s;
    }

    // ---- integer fields

    public static ValueField<Integer> intFld() { return intFld(0); }

    public static ValueField<Integer> intFld(int initial) { return new ValueField<>(new IntFormat(), initial); }

    public static ValueField<Integer> intFld(IntVR range) { return intFld(initialFor(range), range); }

    public static ValueField<Integer> intFld(Integer initial, IntVR range) {
        IntFormat f = new IntFormat();
        f.setRange(range::contains, range.toString());
        return new ValueField<>(f, initial);
    }

    private static Integer initialFor(IntVR range) {
        for (int i : new int[] { 0, 1, 2, 3, 10, -1 })
            if (range.contains(i)) return i;
        return null;
    }

    // ---- plain number fields

    public static ValueField<Double> doubleFld() { return doubleFld(0.0); }

    public static ValueField<Double> doubleFld(double initial) { return new ValueField<>(new DoubleFormat(), initial); }

    public static ValueField<Double> doubleFld(DoubleVR range) {
        Double initial = null;
        for (double d : new double[] { 0.0, 1.0 })
            if (range.contains(d)) { initial = d; break; }
        return doubleFld(initial, range);
    }

    public static ValueField<Double> doubleFld(Double initial, DoubleVR range) {
        DoubleFormat f = new DoubleFormat();
        f.setRange(range::contains, range.toString());
        return new ValueField<>(f, initial);
    }

    // ---- unit fields

    public static ValueField<UnitDouble> udFld(IUnitSrc src) {
        return udFld(new UnitDouble(0.0, src.getUnit()), null, src);
    }

    public static ValueField<UnitDouble> udFld(UnitDouble initial, IUnitSrc src) { return udFld(initial, null, src); }

    public static ValueField<UnitDouble> udFld(IUnitSrc src, UnitDoubleVR range) {
        UnitDouble initial = new UnitDouble(0.0, src.getUnit());
        if (range != null && !range.contains(initial)) initial = range.getMin() != null ? range.getMin() : null;
        return udFld(initial, range, src);
    }

    public static ValueField<UnitDouble> udFld(UnitDouble initial, UnitDoubleVR range, IUnitSrc src) {
        UnitFormat f = new UnitFormat(src);
        if (range != null) f.setRange(range::contains, range.toString());
        ValueField<UnitDouble> fld = new ValueField<>(f, initial);
        src.addChangeListener(e -> fld.refresh());
        return fld;
    }

    /** A unit field starting at value (in unit). */
    public static ValueField<UnitDouble> udFld(double value, Unit<?> unit, IUnitSrc src) {
        return udFld(new UnitDouble(value, unit), null, src);
    }

    /** A unit field whose values, expressed in rangeUnit, must lie in range. */
    public static ValueField<UnitDouble> udFld(DoubleVR range, Unit<?> rangeUnit, IUnitSrc src) {
        UnitDouble zero = new UnitDouble(0.0, src.getUnit());
        return udFld(range, rangeUnit, src, range.contains(zero.getValue(rangeUnit)) ? zero : null);
    }

    /** A unit field starting at value (in unit) whose values, expressed in unit, must lie in range. */
    public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit<?> unit, IUnitSrc src) {
        return udFld(range, unit, src, new UnitDouble(value, unit));
    }

    private static ValueField<UnitDouble> udFld(DoubleVR range, Unit<?> unit, IUnitSrc src, UnitDouble initial) {
        ValueField<UnitDouble> fld = udFld(initial, null, src);
        fld.setFilter(range, unit);
        return fld;
    }

    /** The format of a field, for adding aliases. */
    public static <T> Format<T> getFormat(ValueField<T> fld) { return fld.getFormat(); }

    /** Shows a unit field's values in the unit of another source from now on. */
    public static void setUnitSource(ValueField<UnitDouble> fld, IUnitSrc src) {
        if (fld.getFormat() instanceof UnitFormat uf) {
            UnitDouble v = fld.getValue();
            uf.src = src;
            if (v != null && !v.getUnit().isCompatible(src.getUnit())) v = new UnitDouble(v.getValueNoUnit(), src.getUnit());
            fld.setValue(v);
            fld.refresh();
        }
    }
}
