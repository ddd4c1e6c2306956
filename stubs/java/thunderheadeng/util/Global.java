// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import thunderheadeng.units.UnitDouble;

/** Program-wide number formatting: short, readable decimals in the default locale. */
public final class Global {
    private Global() { }

    private static final ThreadLocal<DecimalFormat> FORMAT = ThreadLocal.withInitial(() ->
        new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.getDefault())));

    /** @return {@code d} with up to 6 decimals and no trailing zeros, e.g. 2.0 gives "2". */
    public static String format(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d))
            return Double.toString(d);
        double a = Math.abs(d);
        if (a != 0 && (a < 1e-4 || a >= 1e9))
            return String.format(Locale.getDefault(), "%.6g", d);
        return FORMAT.get().format(d);
    }

    /** @return the number formatted as above followed by its unit, e.g. "2.5 m". */
    public static String format(UnitDouble ud) {
        if (ud == null)
            return "";
        String unit = ud.getUnit() == null ? "" : ud.getUnit().toString();
        return unit.isEmpty() ? format(ud.getValueNoUnit()) : format(ud.getValueNoUnit()) + " " + unit;
    }

    /** Parses a number written by {@link #format} (or plain Java syntax, e.g. "1e-3"). */
    public static double parseDouble(String s) throws ParseException {
        if (s == null)
            throw new ParseException("null", 0);
        String t = s.trim();
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            ParsePosition pos = new ParsePosition(0);
            Number n = FORMAT.get().parse(t, pos);
            if (n == null || pos.getIndex() != t.length())
                throw new ParseException("Not a number: " + s, pos.getErrorIndex() < 0 ? 0 : pos.getErrorIndex());
            return n.doubleValue();
        }
    }
}
