// Stand-in for the outside library org.jscience.physics.units (its 3.x unit API is not served by any
// registry): a small working replacement written from its callers in EltaBex.
package org.jscience.physics.units;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A physical unit: a product of named units raised to (possibly fractional) powers. It knows its
 * dimension (exponents of the seven SI base quantities), its scale to the SI unit of that dimension
 * and, for single units such as CELSIUS, an offset. Alternate units (e.g. ONE.alternate("ppm"))
 * share their parent's dimension but are distinct units. Labels and aliases only rename.
 */
public class Unit<Q> implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Base dimensions: length, mass, time, temperature, amount, current, luminous intensity. */
    static final int NDIM = 7;

    private static final Map<String, Unit<?>> s_symbols = new ConcurrentHashMap<>();

    /** A named building block. */
    private static final class Atom implements Serializable {
        private static final long serialVersionUID = 1L;

        final String symbol;
        final double[] dim;
        final double factor;
        final double offset;
        final Map<String, Double> alt;

        Atom(String symbol, double[] dim, double factor, double offset, Map<String, Double> alt) {
            this.symbol = symbol;
            this.dim = dim;
            this.factor = factor;
            this.offset = offset;
            this.alt = alt;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Atom a && a.symbol.equals(symbol) && a.factor == factor && a.offset == offset
                    && java.util.Arrays.equals(a.dim, dim) && a.alt.equals(alt);
        }

        @Override
        public int hashCode() {
            return symbol.hashCode() * 31 + Double.hashCode(factor);
        }
    }

    public static final Unit<?> ONE = new Unit<>(new LinkedHashMap<>());

    private final LinkedHashMap<Atom, Double> terms;
    private final double[] dim = new double[NDIM];
    private final double factor;
    private final double offset;
    private final TreeMap<String, Double> alt = new TreeMap<>();
    private final String key;

    private Unit(LinkedHashMap<Atom, Double> terms) {
        this.terms = terms;
        double f = 1.0;
        for (Map.Entry<Atom, Double> e : terms.entrySet()) {
            final Atom a = e.getKey();
            final double p = e.getValue();
            for (int i = 0; i < NDIM; i++)
                dim[i] += p * a.dim[i];
            f *= Math.pow(a.factor, p);
            a.alt.forEach((k, v) -> alt.merge(k, p * v, Double::sum));
        }
        alt.values().removeIf(v -> Math.abs(v) < 1e-9);
        factor = f;
        if (terms.size() == 1 && terms.values().iterator().next() == 1.0)
            offset = terms.keySet().iterator().next().offset;
        else
            offset = 0.0;
        final StringBuilder sb = new StringBuilder();
        for (double d : dim)
            sb.append(Math.round(d * 1e6)).append(',');
        sb.append(String.format("%.10e,%.10e,", factor, offset)).append(alt);
        key = sb.toString();
    }

    /** Makes a named unit and registers its symbol for {@link #valueOf}. */
    static <T> Unit<T> named(String symbol, double[] dim, double factor, double offset, Map<String, Double> alt) {
        final LinkedHashMap<Atom, Double> t = new LinkedHashMap<>();
        t.put(new Atom(symbol, dim, factor, offset, alt), 1.0);
        final Unit<T> u = new Unit<>(t);
        s_symbols.putIfAbsent(symbol, u);
        return u;
    }

    static <T> Unit<T> base(String symbol, int index) {
        final double[] d = new double[NDIM];
        d[index] = 1.0;
        return named(symbol, d, 1.0, 0.0, Map.of());
    }

    /** A named unit equal to this unit times the given factor. */
    <T> Unit<T> scaled(String symbol, double f) {
        return named(symbol, dim.clone(), factor * f, 0.0, new TreeMap<>(alt));
    }

    /** A named unit whose SI value is (value * scale of this unit + offset). */
    <T> Unit<T> shifted(String symbol, double off) {
        return named(symbol, dim.clone(), factor, off, new TreeMap<>(alt));
    }

    /** A prefixed unit such as km or µm. */
    <T> Unit<T> prefixed(String prefix, double f) {
        return scaled(prefix + symbolFor(this), f);
    }

    private static String symbolFor(Unit<?> u) {
        final String s = u.toString();
        return isSimple(u) ? s : "(" + s + ")";
    }

    private static boolean isSimple(Unit<?> u) {
        return u.terms.size() == 1 && u.terms.values().iterator().next() == 1.0;
    }

    // --- algebra

    public Unit<?> multiply(Unit<?> that) {
        final LinkedHashMap<Atom, Double> t = new LinkedHashMap<>(terms);
        that.terms.forEach((a, p) -> t.merge(a, p, Double::sum));
        t.values().removeIf(v -> Math.abs(v) < 1e-9);
        return new Unit<>(t);
    }

    public Unit<?> times(Unit<?> that) {
        return multiply(that);
    }

    public Unit<?> divide(Unit<?> that) {
        return multiply(that.pow(-1));
    }

    public Unit<?> pow(int n) {
        return raise(n);
    }

    public Unit<?> root(int n) {
        if (n == 0) throw new ArithmeticException("Root of order zero");
        return raise(1.0 / n);
    }

    private Unit<?> raise(double p) {
        final LinkedHashMap<Atom, Double> t = new LinkedHashMap<>();
        if (p != 0.0) terms.forEach((a, e) -> t.put(a, e * p));
        return new Unit<>(t);
    }

    /** A new unit of the same dimension and scale that is distinct from this one (e.g. "ppm"). */
    public Unit<Q> alternate(String symbol) {
        final TreeMap<String, Double> a = new TreeMap<>(alt);
        a.merge(symbol, 1.0, Double::sum);
        return named(symbol, dim.clone(), factor, offset, a);
    }

    /** The same unit, displayed with the given label. */
    public Unit<Q> label(String symbol) {
        final Unit<Q> u = named(symbol, dim.clone(), factor, offset, new TreeMap<>(alt));
        s_symbols.put(symbol, u);
        return u;
    }

    /** The same unit under another name, which {@link #valueOf} also accepts. */
    public Unit<Q> alias(String symbol) {
        return label(symbol);
    }

    // --- conversion

    public boolean isCompatible(Unit<?> that) {
        for (int i = 0; i < NDIM; i++)
            if (Math.abs(dim[i] - that.dim[i]) > 1e-9) return false;
        return true;
    }

    public UnitConverter getConverterTo(Unit<?> that) {
        if (!isCompatible(that))
            throw new ConversionException(this + " is not compatible with " + that);
        return new UnitConverter(factor / that.factor, (offset - that.offset) / that.factor);
    }

    // --- text

    /** Parses a symbol such as "m", "ft", "kg/m³", "W/(m²·K)" or "m^2". */
    public static Unit<?> valueOf(CharSequence text) {
        final String s = text.toString().trim();
        if (s.isEmpty() || s.equals("1")) return ONE;
        final Unit<?> known = s_symbols.get(s);
        if (known != null) return known;
        final List<String> parts = splitTop(s, "/");
        Unit<?> u = product(parts.get(0));
        for (int i = 1; i < parts.size(); i++)
            u = u.divide(product(parts.get(i)));
        return u;
    }

    private static Unit<?> product(String s) {
        s = s.trim();
        if (s.isEmpty()) throw new IllegalArgumentException("Missing unit in expression");
        if (s.equals("1")) return ONE;
        final List<String> factors = splitTop(s, "\u00b7*");
        if (factors.size() > 1) {
            Unit<?> u = ONE;
            for (String f : factors)
                u = u.multiply(product(f));
            return u;
        }
        final Unit<?> known = s_symbols.get(s);
        if (known != null) return known;
        if (enclosed(s)) return valueOf(s.substring(1, s.length() - 1));
        // exponent
        int end = s.length();
        while (end > 0 && SUPER.indexOf(s.charAt(end - 1)) >= 0)
            end--;
        if (end < s.length() && end > 0) {
            final StringBuilder num = new StringBuilder();
            for (char c : s.substring(end).toCharArray())
                num.append(PLAIN.charAt(SUPER.indexOf(c)));
            return power(s.substring(0, end), parseExp(num.toString()));
        }
        final int caret = s.lastIndexOf('^');
        if (caret > 0)
            return power(s.substring(0, caret), parseExp(s.substring(caret + 1)));
        throw new IllegalArgumentException("Unknown unit: " + s);
    }

    /** Whether the whole text is one parenthesised group, e.g. "(m²·K)" but not "(m)^(1/2)". */
    private static boolean enclosed(String s) {
        if (!s.startsWith("(")) return false;
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')' && --depth == 0) return i == s.length() - 1;
        }
        return false;
    }

    private static Unit<?> power(String base, double p) {
        return valueOf(base).raise(p);
    }

    private static double parseExp(String e) {
        e = e.trim();
        if (e.startsWith("(") && e.endsWith(")")) e = e.substring(1, e.length() - 1);
        try {
            final int slash = e.indexOf('/');
            if (slash > 0)
                return Double.parseDouble(e.substring(0, slash)) / Double.parseDouble(e.substring(slash + 1));
            return Double.parseDouble(e);
        }
        catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Bad exponent: " + e);
        }
    }

    private static List<String> splitTop(String s, String seps) {
        final List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (depth == 0 && seps.indexOf(c) >= 0 && !(c == '/' && i > 0 && s.charAt(i - 1) == '^')) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    private static final String SUPER = "\u207b\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";
    private static final String PLAIN = "-0123456789";

    private static String exponent(double p) {
        final long n = Math.round(p);
        if (Math.abs(p - n) < 1e-9) {
            if (n == 1) return "";
            final StringBuilder sb = new StringBuilder();
            for (char c : Long.toString(n).toCharArray())
                sb.append(SUPER.charAt(PLAIN.indexOf(c)));
            return sb.toString();
        }
        for (int d = 2; d <= 12; d++) {
            final long m = Math.round(p * d);
            if (Math.abs(p * d - m) < 1e-9) return "^(" + m + "/" + d + ")";
        }
        return "^" + p;
    }

    private static String term(Atom a, double p) {
        final String s = a.symbol;
        final boolean compound = s.contains("/") || s.contains("\u00b7") || s.contains(" ");
        final String e = exponent(p);
        return (compound && !e.isEmpty() ? "(" + s + ")" : s) + e;
    }

    @Override
    public String toString() {
        final List<String> num = new ArrayList<>();
        final List<String> den = new ArrayList<>();
        terms.forEach((a, p) -> {
            if (p > 0) num.add(term(a, p));
            else den.add(term(a, -p));
        });
        if (den.isEmpty()) return String.join("\u00b7", num);
        final String top = num.isEmpty() ? "1" : String.join("\u00b7", num);
        return top + "/" + (den.size() == 1 ? den.get(0) : "(" + String.join("\u00b7", den) + ")");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Unit<?> u && u.key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
