package eltabex.io.fds.v6.parsers;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordSpec;

/**
 * A copy of a read record that knows the FDS 6 unit of each numeric field (so getUnitDouble gives
 * values in their real unit) and remembers which fields the parsers read, so that the fields no
 * parser took can be kept as custom FDS parameters of the object made from the record.
 */
class FDS6ParseRecord extends FDSParseRecord {
    /**
     * Units keyed by field name alone, whatever the group.
     */
    private static final Map<String, Unit<?>> s_units = new HashMap<>();
    /** Units that depend on the group, keyed "GROUP.FIELD". */
    private static final Map<String, Unit<?>> s_groupUnits = new HashMap<>();

    static {
        Unit<?> m = SI.METER;
        Unit<?> s = SI.SECOND;
        Unit<?> c = SI.CELSIUS;
        Unit<?> kgm3 = SI.KILOGRAM.divide(SI.METER.pow(3));
        Unit<?> kw = SI.KILO(SI.WATT);
        for (String k : new String[] {"PBX", "PBY", "PBZ", "RADIUS", "X0", "Y0", "Z0", "THICKNESS", "LENGTH", "WIDTH",
            "DIAMETER", "ROUGHNESS", "XB", "XYZ", "DX", "DY", "DZ", "DEPTH"})
            s_units.put(k, m);
        for (String k : new String[] {"T_BEGIN", "T_END", "DT", "TAU_Q", "TAU_V", "TAU_T", "TAU_MF", "DELAY", "DT_PL3D",
            "DT_HVAC", "DT_DEVC", "DT_SLCF", "DT_BNDF"})
            s_units.put(k, s);
        for (String k : new String[] {"TMPA", "TMP_EXTERIOR", "TMP_FRONT", "TMP_INNER", "TMP_BACK", "IGNITION_TEMPERATURE",
            "ACTIVATION_TEMPERATURE", "INITIAL_TEMPERATURE", "TEMPERATURE", "AUTO_IGNITION_TEMPERATURE",
            "CRITICAL_FLAME_TEMPERATURE", "TMP_0"})
            s_units.put(k, c);
        s_units.put("SPREAD_RATE", SI.METER.divide(s));
        s_units.put("VEL", SI.METER.divide(s));
        s_units.put("DYNAMIC_PRESSURE", SI.PASCAL);
        s_units.put("P_INF", SI.PASCAL);
        s_units.put("HRRPUA", kw.divide(SI.METER.pow(2)));
        s_units.put("VOLUME_FLOW", SI.METER.pow(3).divide(s));
        s_units.put("MASS_FLUX_TOTAL", SI.KILOGRAM.divide(SI.METER.pow(2).multiply(s)));
        s_units.put("DENSITY", kgm3);
        s_units.put("BULK_DENSITY", kgm3);
        s_units.put("SPECIFIC_HEAT", SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN)));
        s_units.put("CONDUCTIVITY", SI.WATT.divide(SI.METER.multiply(SI.KELVIN)));
        s_units.put("ABSORPTION_COEFFICIENT", SI.METER.pow(-1));
        s_units.put("HEAT_OF_COMBUSTION", SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
        s_units.put("EPUMO2", SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
        s_units.put("MW", SI.KILOGRAM.divide(SI.KILO(SI.MOLE)));
        s_units.put("RTI", SI.METER.multiply(s).root(2));
        s_units.put("C_FACTOR", SI.METER.divide(s).root(2));
        // Obscuration per metre of path.
        s_units.put("ACTIVATION_OBSCURATION", NonSI.PERCENT.divide(SI.METER));
        s_units.put("RADIATIVE_FRACTION", Unit.ONE);
        // Overrides the metre unit of DIAMETER for PART records only, so a PART DIAMETER of 50
        // means 50 µm.
        s_groupUnits.put("PART.DIAMETER", SI.MICRO(SI.METER));
    }

    private final String d_text;
    private final Set<String> d_read = new LinkedHashSet<>();

    /**
     * Values are read from src, not through this get, so copying marks no field as read.
     */
    FDS6ParseRecord(FDSParseRecord src) {
        // Every field is declared with the unit of its name in this group. Fields without a unit
        // get Unit.ONE.
        super(src.getType(), specOf(src), src.getLine());
        d_text = src.getText();
        for (String k : src.getKeys())
            d_values.put(k, src.get(k));
    }

    /** @return the FDS unit of a field of a group (Unit.ONE when it has none). */
    static Unit<?> unitOf(String type, String key) {
        // The group-specific unit is looked up first.
        Unit<?> u = s_groupUnits.get(type + "." + key);
        if (u == null)
            u = s_units.get(key);
        return u != null ? u : Unit.ONE;
    }

    /** A specification of the record's own fields with their FDS units. */
    private static FDSRecordSpec specOf(FDSParseRecord src) {
        FDSRecordSpec.Field[] fields = src.getKeys().stream()
            .map(k -> new FDSRecordSpec.Field(k, FDSRecordSpec.Kind.DOUBLE, unitOf(src.getType(), k)))
            .toArray(FDSRecordSpec.Field[]::new);
        return new FDSRecordSpec(src.getType(), fields);
    }

    @Override
    public String getText() { return d_text; }

    @Override
    public Object get(String key) {
        // Stored upper-case, so a read in any case counts, and getUnreadKeys compares in the same
        // form.
        d_read.add(key.toUpperCase());
        return super.get(key);
    }

    /** @return the fields no parser has read. */
    Set<String> getUnreadKeys() {
        // A copy, so removing the read fields leaves the record's own keys intact.
        Set<String> keys = new LinkedHashSet<>(getKeys());
        keys.removeAll(d_read);
        return keys;
    }

    /** Marks a field as taken without reading it. */
    void markRead(String key) { d_read.add(key.toUpperCase()); }
}
