package eltabex.io.fds;

import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;

/**
 * A record read from FDS text. Values are kept as read: a String, Double or Boolean, or an
 * {@link FDSArray} of those when several values (or indexed values such as XYZ(2)=...) were given.
 */
public class FDSParseRecord extends FDSRecord {
    private final int d_line;
    private String d_text;

    public FDSParseRecord(String type, FDSRecordSpec spec, int line) {
        super(type, spec);
        d_line = line;
    }

    /** @return the record as written in the input ("&TYPE ... /"), or null if not read from text. */
    public String getText() { return d_text; }

    void setText(String text) { d_text = text; }

    /** @return the line the record starts on (1-based). */
    public int getLine() { return d_line; }

    /**
     * Keys are upper-cased on write, as get does on read, so lookups ignore case.
     */
    void put(String key, Object value) { d_values.put(key.toUpperCase(), value); }

    /** @return the value, or null if absent and not required. */
    public Object get(String key, boolean required) throws FDSRecordFormatException {
        Object v = get(key);
        if (v == null && required)
            throw missing(key);
        return v;
    }

    public String getString(String key, boolean required) throws FDSRecordFormatException {
        Object v = get(key, required);
        if (v == null)
            return null;
        // An array passes only with exactly one element, whereas FDSRecord.getString(key) takes
        // the first of any length.
        if (v instanceof List<?> l) {
            if (l.size() != 1)
                throw new FDSRecordFormatException(this, String.format(Intl.intl("%s must hold a single value."), key));
            v = l.get(0);
        }
        return v.toString();
    }

    public Double getDouble(String key, boolean required) throws FDSRecordFormatException {
        Object v = get(key, required);
        // A one-element array counts as a single number; a longer array fails as not a number.
        if (v instanceof List<?> l && l.size() == 1)
            v = l.get(0);
        if (v == null)
            return null;
        if (v instanceof Number n)
            return n.doubleValue();
        throw new FDSRecordFormatException(this, String.format(Intl.intl("%s must be a number."), key));
    }

    public Integer getInteger(String key, boolean required) throws FDSRecordFormatException {
        Double d = getDouble(key, required);
        if (d == null)
            return null;
        // Only whole values pass: 3.0 gives 3, while 2.5 throws.
        if (d != Math.rint(d))
            throw new FDSRecordFormatException(this, String.format(Intl.intl("%s must be an integer."), key));
        return (int) Math.rint(d);
    }

    public UnitDouble getUnitDouble(String key) throws FDSRecordFormatException {
        return getUnitDouble(key, false);
    }

    /** @return the number in the unit of the field's specification (FDS uses SI), or null. */
    public UnitDouble getUnitDouble(String key, boolean required) throws FDSRecordFormatException {
        Double d = getDouble(key, required);
        if (d == null)
            return null;
        // For an unknown type or field, Unit.ONE is used, so the number carries no unit.
        FDSRecordSpec.Field fld = getSpec().getField(key.toUpperCase());
        Unit<?> unit = fld != null && fld.unit != null ? fld.unit : Unit.ONE;
        return new UnitDouble(d, unit);
    }

    /**
     * Unlike the other getters, an absent field gives the default instead of throwing.
     */
    public boolean getBoolean(String key, boolean defaultValue) throws FDSRecordFormatException {
        Object v = get(key);
        if (v instanceof List<?> l && l.size() == 1)
            v = l.get(0);
        if (v == null)
            return defaultValue;
        if (v instanceof Boolean b)
            return b;
        throw new FDSRecordFormatException(this, String.format(Intl.intl("%s must be .TRUE. or .FALSE."), key));
    }

    /** @return the numbers of an array field; throws IllegalArgumentException if required and absent or not numeric. */
    public FDSArray<Double> getArray(String key, boolean required) {
        Object v = get(key);
        if (v == null) {
            // Throws IllegalArgumentException rather than FDSRecordFormatException, with the same
            // message text.
            if (required)
                throw new IllegalArgumentException(missing(key).getMessage());
            return null;
        }
        FDSArray<Double> arr = new FDSArray<>();
        for (Object o : asList(v)) {
            // Null gaps left by indexed assignment stay null; any other non-number fails.
            if (o != null && !(o instanceof Number))
                throw new IllegalArgumentException(String.format(Intl.intl("%s must hold numbers."), key));
            arr.add(o == null ? null : ((Number) o).doubleValue());
        }
        return arr;
    }

    /** @return the values of a field as text, or null if absent and not required. */
    public List<String> getList(String key, boolean required) throws FDSRecordFormatException {
        Object v = get(key, required);
        if (v == null)
            return null;
        List<String> list = new ArrayList<>();
        for (Object o : asList(v))
            list.add(o == null ? null : o.toString());
        return list;
    }

    /**
     * Wraps a single value so scalar and array fields read alike.
     */
    private static List<?> asList(Object v) {
        return v instanceof List<?> l ? l : List.of(v);
    }

    private FDSRecordFormatException missing(String key) {
        return new FDSRecordFormatException(this, String.format(Intl.intl("Required field %s is missing."), key));
    }
}
