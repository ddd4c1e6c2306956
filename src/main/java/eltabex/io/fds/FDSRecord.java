package eltabex.io.fds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A namelist record: a type (e.g. "OBST") and named values. A value is a String, Number,
 * Boolean, or a List of those.
 */
public abstract class FDSRecord {
    /** The keys the other record has and this lacks, and the keys both have with different values. */
    public static class DiffResult {
        public final Collection<String> additional;
        public final Collection<String> different;

        public DiffResult(Collection<String> additional, Collection<String> different) {
            this.additional = additional;
            this.different = different;
        }
    }

    private final String d_type;
    private final FDSRecordSpec d_spec;
    /**
     * Insertion order is kept, so fields are compared and printed in the order they were set.
     */
    protected final Map<String, Object> d_values = new LinkedHashMap<>();

    protected FDSRecord(String type, FDSRecordSpec spec) {
        d_type = type.toUpperCase();
        d_spec = spec;
    }

    public String getType() { return d_type; }

    /** @return the specification of the record type, or one without fields when unknown. */
    public FDSRecordSpec getSpec() { return d_spec != null ? d_spec : new FDSRecordSpec(d_type); }

    public boolean contains(String key) { return d_values.containsKey(key.toUpperCase()); }

    public Set<String> getKeys() { return Collections.unmodifiableSet(d_values.keySet()); }

    /** @return the value, or null if absent. */
    public Object get(String key) { return d_values.get(key.toUpperCase()); }

    /** @return the value as text (the first entry of a list), or null if absent. */
    public String getString(String key) {
        Object v = get(key);
        if (v instanceof List<?> l)
            v = l.isEmpty() ? null : l.get(0);
        return v == null ? null : v.toString();
    }

    /**
     * Only the other record's keys are walked, so keys that only this record has are not reported.
     * Values compare with equals, so a Double 1.0 and an Integer 1 count as different.
     */
    public DiffResult diff(FDSRecord other) {
        List<String> additional = new ArrayList<>();
        List<String> different = new ArrayList<>();
        for (Map.Entry<String, Object> e : other.d_values.entrySet()) {
            if (!d_values.containsKey(e.getKey()))
                additional.add(e.getKey());
            else if (!Objects.equals(d_values.get(e.getKey()), e.getValue()))
                different.add(e.getKey());
        }
        return new DiffResult(additional, different);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("&").append(d_type);
        // Values print with toString and without quotes; lists print in brackets.
        d_values.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
        return sb.append(" /").toString();
    }
}
