package eltabex.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra FDS parameters the user typed for a record (parameter name to its FDS text value), written
 * as-is to the record. Immutable; entries keep their insertion order.
 */
public final class CustomFDSProps implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final CustomFDSProps EMPTY = new CustomFDSProps(Collections.emptyMap());

    private final Map<String, String> d_props;

    private CustomFDSProps(Map<String, String> props)
    {
        d_props = props;
    }

    /** @return props holding a copy of the map (EMPTY for an empty or null map). */
    public static CustomFDSProps get(Map<String, String> props)
    {
        if (props == null || props.isEmpty())
            return EMPTY;
        // Copying into a LinkedHashMap keeps the caller's iteration order. Later changes to the
        // caller's map do not reach this object.
        return new CustomFDSProps(Collections.unmodifiableMap(new LinkedHashMap<>(props)));
    }

    /** @return the parameters, unmodifiable. */
    public Map<String, String> getProps() { return d_props; }

    public boolean isEmpty() { return d_props.isEmpty(); }

    private Object readResolve() throws ObjectStreamException
    {
        // Keeps EMPTY a single instance after deserialization, and makes sure the map is never
        // null.
        return d_props == null || d_props.isEmpty() ? EMPTY : this;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Map equality ignores order, so {A=1, B=2} equals {B=2, A=1} even though toString
        // differs.
        return obj == this || (obj instanceof CustomFDSProps p && d_props.equals(p.d_props));
    }

    @Override
    public int hashCode() { return d_props.hashCode(); }

    /** @return the parameters in FDS form, e.g. "A=1, B='x'". */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : d_props.entrySet())
        {
            if (sb.length() > 0)
                sb.append(", ");
            // Values are written exactly as stored; any FDS quoting must be part of the value.
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
