package eltabex.io.fds;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jscience.physics.units.Unit;

/** The fields a namelist group (e.g. MESH) may hold, with their kinds and units. */
public class FDSRecordSpec {
    public enum Kind { STRING, INT, DOUBLE, BOOLEAN }

    /** A single-valued field. */
    public static class Field {
        public final String name;
        public final Kind kind;
        /** The unit of numeric values (null for none). */
        public final Unit<?> unit;

        public Field(String name, Kind kind, Unit<?> unit) {
            this.name = name;
            this.kind = kind;
            this.unit = unit;
        }
    }

    /** A field holding a list (or array) of values. */
    public static class ListFld extends Field {
        public ListFld(String name, Kind kind, Unit<?> unit) {
            super(name, kind, unit);
        }
    }

    public final String type;
    public final Map<String, Field> fields;

    public FDSRecordSpec(String type, Field... fields) {
        this.type = type;
        // Keeps the fields in the order given; a repeated name keeps its first position but holds
        // the last Field.
        Map<String, Field> map = new LinkedHashMap<>();
        for (Field f : fields)
            map.put(f.name, f);
        this.fields = Collections.unmodifiableMap(map);
    }

    /**
     * Null for a key the spec does not list; keys match exactly, including case.
     */
    public Field getField(String key) { return fields.get(key); }
}
