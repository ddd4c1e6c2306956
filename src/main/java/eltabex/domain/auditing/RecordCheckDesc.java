/*
 * Finds FDS records that meet every one of a list of field conditions. find renders all model
 * objects through an FDSRenderer into an FDSRecordCollector. It then walks each object's records,
 * skips those of another type, and keeps a record only when every Row's test holds, reporting it
 * as a Finding tied to the object that produced it. Rows compare values loosely: numbers by value
 * (Fortran D exponents accepted), logicals against their T/F forms, and text with surrounding
 * quotes removed.
 */
package eltabex.domain.auditing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;

/**
 * Looks at the FDS records the model writes: finds each record (of the given type, or of any type
 * when none is given) for which every row holds. A check without rows finds nothing.
 */
public class RecordCheckDesc implements ModelCheck.ICheckDesc
{
    private static final long serialVersionUID = 1L;

    /** How a row compares a record's field with its value. */
    public enum Op
    {
        EQ("="), NE("\u2260"), LT("<"), LE("\u2264"), GT(">"), GE("\u2265"),
        CONTAINS(Intl.intl("contains")), SET(Intl.intl("is set")), NOT_SET(Intl.intl("is not set"));

        private final String d_label;

        Op(String label) { d_label = label; }

        /** @return whether the row needs a value */
        public boolean hasValue() { return this != SET && this != NOT_SET; }

        @Override
        public String toString() { return d_label; }
    }

    /** One condition on a field of a record, e.g. SURF_ID = INERT or HRRPUA > 2500. */
    public record Row(String field, Op op, String value) implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public Row
        {
            // Normalises the field name, so "surf_id " and "SURF_ID" make the same row. A null op
            // becomes EQ and a null value becomes an empty string.
            field = field == null ? "" : field.trim().toUpperCase();
            op = op == null ? Op.EQ : op;
            value = value == null ? "" : value.trim();
        }

        /** @return whether the record keeps this row */
        public boolean test(FDSRenderRecord rec)
        {
            Object v = rec.get(field);
            if (op == Op.SET)
                return v != null;
            if (op == Op.NOT_SET)
                return v == null;
            // A missing field fails every comparison except NE. So HRRPUA > 2500 is false on a
            // record without HRRPUA, while SURF_ID ≠ INERT is true.
            if (v == null)
                return op == Op.NE;
            // A list-valued field, e.g. several SURF_IDs, is tested element by element.
            List<?> vals = v instanceof List<?> l ? l : List.of(v);
            // NE requires that no element equals the value, so SURF_ID ≠ INERT fails on [INERT,
            // STEEL]. The other ops need only one element to hold.
            if (op == Op.NE)
                return vals.stream().noneMatch(this::equalsValue);
            return vals.stream().anyMatch(this::holds);
        }

        private boolean holds(Object v)
        {
            return switch (op)
            {
                case EQ -> equalsValue(v);
                // A case-insensitive substring test on the unquoted text.
                case CONTAINS -> text(v).toUpperCase().contains(value.toUpperCase());
                case LT, LE, GT, GE -> {
                    Double a = number(v), b = number(value);
                    // A non-numeric field or value makes every ordering comparison false rather
                    // than raising an error.
                    if (a == null || b == null)
                        yield false;
                    int c = Double.compare(a, b);
                    yield switch (op)
                    {
                        case LT -> c < 0;
                        case LE -> c <= 0;
                        case GT -> c > 0;
                        default -> c >= 0;
                    };
                }
                // Reached only for NE, SET and NOT_SET, which test settles before it ever calls
                // holds.
                default -> false;
            };
        }

        private boolean equalsValue(Object v)
        {
            // Boolean fields are compared with the row value read as a logical, so .TRUE., T and
            // YES all match true. An unreadable value gives null, which never equals a field.
            if (v instanceof Boolean b)
                return Objects.equals(b, bool(value));
            // Numbers compare by value, so 2500, 2500.0 and 2.5D3 are all equal.
            Double a = number(v), b = number(value);
            if (a != null && b != null)
                return a.doubleValue() == b.doubleValue();
            // Otherwise the texts must match exactly, case included, after quotes are stripped
            // from both sides; 'INERT' equals INERT.
            return text(v).equals(unquote(value));
        }

        @Override
        public String toString()
        {
            return op.hasValue() ? String.format("%s %s %s", field, op, value) : String.format("%s %s", field, op);
        }
    }

    private final String d_recordType;
    private final List<Row> d_rows;

    /** Rows on records of any type. */
    public RecordCheckDesc(List<Row> rows) { this("", rows); }

    public RecordCheckDesc(String recordType, List<Row> rows)
    {
        // Normalises the type, so "&obst " and "OBST" name the same type.
        d_recordType = recordType == null ? "" : recordType.trim().replace("&", "").toUpperCase();
        // Makes an immutable copy; a null list or a null row throws.
        d_rows = List.copyOf(rows);
    }

    /** @return the record type looked at (e.g. OBST), empty for all */
    public String getRecordType() { return d_recordType; }

    public List<Row> getRows() { return d_rows; }

    @Override
    public List<ModelCheck.Finding> find(PyroMod pyMod)
    {
        // With no rows there is nothing to test, so nothing is reported and the model is not even
        // rendered.
        if (d_rows.isEmpty())
            return Collections.emptyList();
        // The whole model is rendered with default render properties only to collect the records
        // each object produces.
        FDSRenderer renderer = FDS.newRenderer(pyMod, new FDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT);
        FDSRecordCollector col = new FDSRecordCollector(renderer.getProps());
        renderer.renderAllObjects(col, Collections.emptyMap());
        List<ModelCheck.Finding> found = new ArrayList<>();
        for (Map.Entry<IPyroObject, List<FDSRenderRecord>> e : col.getRecordMap().entrySet())
        {
            for (FDSRenderRecord rec : e.getValue())
            {
                if (!d_recordType.isEmpty() && !d_recordType.equals(rec.getType()))
                    continue;
                if (!d_rows.stream().allMatch(r -> r.test(rec)))
                    continue;
                String id = rec.getString("ID");
                // Labels the record by type and ID when it has an ID, e.g. &OBST ID='Wall', and
                // otherwise as just &OBST.
                String what = id != null ? String.format("&%s ID='%s'", rec.getType(), id) : "&" + rec.getType();
                // Lists every row, e.g. "SURF_ID = INERT; HRRPUA > 2500", since the record met all
                // of them.
                String rows = String.join("; ", d_rows.stream().map(Row::toString).toList());
                found.add(new ModelCheck.Finding(String.format(Intl.intl("%s matches %s."), what, rows),
                    e.getKey() != null ? List.of(e.getKey()) : List.of()));
            }
        }
        return found;
    }

    private static String text(Object v)
    {
        return unquote(v == null ? "" : v.toString().trim());
    }

    private static String unquote(String s)
    {
        if (s.length() >= 2 && (s.startsWith("'") && s.endsWith("'") || s.startsWith("\"") && s.endsWith("\"")))
            return s.substring(1, s.length() - 1);
        return s;
    }

    private static Double number(Object v)
    {
        if (v instanceof Number n)
            return n.doubleValue();
        try
        {
            // Converts Fortran exponents, so "2.5D3" parses as 2500.0. Text that is not a number
            // gives null.
            return Double.valueOf(text(v).replace('d', 'e').replace('D', 'E'));
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    private static Boolean bool(String s)
    {
        // Drops the dots, so FDS logicals such as .TRUE. and .F. read as TRUE and F.
        String t = unquote(s).replace(".", "").toUpperCase();
        return switch (t)
        {
            case "T", "TRUE", "YES" -> Boolean.TRUE;
            case "F", "FALSE", "NO" -> Boolean.FALSE;
            default -> null;
        };
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality by value on type and rows, which lets ModelCheck.equals compare two checks'
        // descriptions.
        return obj instanceof RecordCheckDesc d && d.d_recordType.equals(d_recordType) && d.d_rows.equals(d_rows);
    }

    @Override
    public int hashCode() { return Objects.hash(d_recordType, d_rows); }
}
