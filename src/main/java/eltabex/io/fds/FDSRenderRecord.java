package eltabex.io.fds;

import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/** A record made from the model, written as "&TYPE KEY=value, ... /". */
public class FDSRenderRecord extends FDSRecord {
    /** A value written as it is, e.g. the FDS text of a user-typed custom parameter. */
    public record Literal(String text) {
        @Override
        public String toString() { return text; }
    }

    public FDSRenderRecord(FDSRecordSpec spec) {
        super(spec.type, spec);
    }

    public FDSRenderRecord(String type) {
        super(type, null);
    }

    /** Sets (or with null removes) a field; the value is a String, Number, Boolean, list or array. */
    public void setValue(String key, Object value) {
        // Keys are upper-cased, so "xb" and "XB" name the same field.
        if (value == null)
            d_values.remove(key.toUpperCase());
        else
            d_values.put(key.toUpperCase(), value);
    }

    public void renderRecord(PrintWriter writer, FDSRenderProps props, IFDSFieldRenderer fieldRenderer) {
        writer.append('&').append(getType());
        boolean first = true;
        for (Map.Entry<String, Object> e : d_values.entrySet()) {
            if (!first)
                writer.append(',');
            // The first field follows the type after a space; in multi-line mode later ones start
            // a new indented line, e.g. "&MESH ID='M1',\n      IJK=10,10,10/".
            writer.append(props.getRenderMultiLine() && !first ? "\n      " : " ");
            fieldRenderer.render(writer, e.getKey(), e.getKey() + "=" + renderValue(e.getValue(), props));
            first = false;
        }
        writer.append("/\n");
        // Each record is flushed as soon as it is written.
        writer.flush();
    }

    /** @return the FDS text of a value: 'text', .TRUE./.FALSE., formatted numbers, comma lists. */
    public static String renderValue(Object v, FDSRenderProps props) {
        // Single quotes inside the text are removed, since the value itself is enclosed in them.
        if (v instanceof String s)
            return "'" + s.replace("'", "") + "'";
        if (v instanceof Boolean b)
            return b ? ".TRUE." : ".FALSE.";
        // Whole-number types are written exactly; every other Number goes through the decimal
        // formatter.
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
            return v.toString();
        if (v instanceof Number n)
            return props.getDecimalFormatter().format(n.doubleValue());
        // Nested lists and arrays are flattened into one comma list; an empty one gives "".
        if (v instanceof Collection<?> c) {
            StringBuilder sb = new StringBuilder();
            for (Object o : c)
                sb.append(sb.length() == 0 ? "" : ",").append(renderValue(o, props));
            return sb.toString();
        }
        if (v != null && v.getClass().isArray()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Array.getLength(v); i++)
                sb.append(i == 0 ? "" : ",").append(renderValue(Array.get(v, i), props));
            return sb.toString();
        }
        // Literal and any other type are written by toString.
        return String.valueOf(v);
    }
}
