/*
 * Turns each SURF record into a Surface whose description is chosen in a fixed priority:
 * adiabatic, burner, supply or exhaust flow, a default layered description, and finally a layered
 * solid built from thickness, materials, fractions and backing. Layer materials come either from a
 * plain MATL_ID list, one per layer, or from indexed MATL_ID and MATL_MASS_FRACTION assignments
 * scanned straight from the record text with regular expressions. Material names must match
 * materials already known to the parsing info.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.FlowSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.io.fds.FDSGrammar;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * Reads SURF records: a burner (HRRPUA), a supply/exhaust (VEL, VOLUME_FLOW, MASS_FLUX_TOTAL), an
 * adiabatic surface, or a layered solid (THICKNESS, MATL_ID, MATL_MASS_FRACTION, BACKING).
 */
public class SurfParser extends AFDSObjParser {
    /** An indexed assignment such as MATL_ID(2,1:3)= in the record text. */
    private static final Pattern INDEXED = Pattern.compile(
        "(MATL_ID|MATL_MASS_FRACTION)\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?::\\s*(\\d+))?\\s*\\)\\s*=", Pattern.CASE_INSENSITIVE);
    /**
     * Marks where an indexed value list ends: at the next KEY= or KEY(...)= assignment, or at a
     * closing slash at the end of the text.
     */
    private static final Pattern NEXT_KEY = Pattern.compile("[A-Za-z][A-Za-z0-9_]*\\s*(\\([^)]*\\))?\\s*=|/\\s*$");

    public SurfParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("SURF");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        unsupportedFields.put("GEOMETRY", "UNSUPPORTED");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        String name = rec.getString("ID", true);
        Surface surf = new Surface(name);
        String fyi = rec.getString("FYI", false);
        if (fyi != null)
            surf.setFYI(fyi);
        Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
        // The invisible marker is not stored as a surface colour, so the surface keeps its own
        // colour in that case.
        if (color != null && color != INVISIBLE_COLOR)
            surf.setColor(color);
        surf.setSurfDesc(parseDesc(rec));
        addUnsupportedCustomFDSProps(surf, rec);
        addObject(surf);
        return true;
    }

    private ISurfDesc parseDesc(FDSParseRecord rec) throws FDSRecordFormatException {
        UnitDouble hrrpua = rec.getUnitDouble("HRRPUA");
        boolean layered = rec.contains("MATL_ID") || rec.contains("THICKNESS") || rec.contains("BACKING");
        // ADIABATIC is checked first and wins over HRRPUA and any flow field.
        if (rec.getBoolean("ADIABATIC", false))
            return new SurfDescStatic.Adiabatic();
        // A burner needs HRRPUA without layer fields and without IGNITION_TEMPERATURE. With either
        // of those, HRRPUA instead becomes a manual reaction on the layered surface below.
        if (hrrpua != null && !layered && !rec.contains("IGNITION_TEMPERATURE"))
            return new BurnerSurfDesc(hrrpua, parseTimeFunction(rec, "TAU_Q", "RAMP_Q"), TempRegulation.defaultCalcTempTR(), null, null);
        // Kinds are tried in the enum's declaration order, and the first key present decides the
        // flow; later keys are not used.
        for (FlowSurfDesc.Kind kind : FlowSurfDesc.Kind.values()) {
            String key = switch (kind) {
                case VELOCITY -> "VEL";
                case VOLUME_FLUX -> "VOLUME_FLOW";
                case MASS_FLUX -> "MASS_FLUX_TOTAL";
            };
            Double v = rec.getDouble(key, false);
            // Layer fields override flow, so a record with VEL and THICKNESS becomes a layered
            // surface.
            if (v != null && !layered) {
                // The sign picks direction and only the magnitude is stored: VEL=-1.5 becomes a
                // supply of 1.5 in the kind's unit type, and VEL=2 an exhaust of 2.
                boolean supply = v < 0;
                TimeFunction<?> ramp = parseTimeFunction(rec, "TAU_V", "RAMP_V");
                return new FlowSurfDesc(supply, kind, SIUS.newud(Math.abs(v), kind.unitType), ramp,
                    rec.getUnitDouble("TMP_FRONT"), null, null);
            }
        }
        // A record with neither layer fields nor HRRPUA, such as one with only ID and RGB, gets
        // the default layered description.
        if (!layered && hrrpua == null)
            return LayeredSurfDesc.newDefault();
        // IGNITION_TEMPERATURE may be absent, in which case null goes into the manual reaction.
        Fuel.IReaction reac = hrrpua != null ? new Fuel.ManualReac(hrrpua, rec.getUnitDouble("IGNITION_TEMPERATURE")) : new Fuel.NoReac();
        return new LayeredSurfDesc(null, null, reac, parseComposition(rec), null, null, rec.getBoolean("BURN_AWAY", false), null,
            TempRegulation.defaultCalcTempTR(), null);
    }

    private SurfComposition parseComposition(FDSParseRecord rec) throws FDSRecordFormatException {
        List<String> thick = strings(rec, "THICKNESS");
        // THICKNESS is read as strings first only to count entries, then as that many numbers.
        double[] t = thick.isEmpty() ? new double[0] : numbers(rec, "THICKNESS", thick.size());
        // layer (1-based) → materials and mass fractions
        TreeMap<Integer, List<String>> ids = new TreeMap<>();
        Map<Integer, List<Double>> fractions = new TreeMap<>();
        // Indexed assignments take precedence: when any are found in the text, a plain MATL_ID
        // list is not used at all.
        if (!readIndexed(rec, ids, fractions)) {
            // MATL_ID='A','B' gives one material per layer
            List<String> flat = strings(rec, "MATL_ID");
            for (int i = 0; i < flat.size(); i++)
                ids.put(i + 1, List.of(flat.get(i)));
        }
        // An absent BACKING keeps the default. A given value is matched case-insensitively against
        // each backing's name after trimming, and a value that matches none fails the record.
        Backing backing = Backing.newDefault();
        String b = rec.getString("BACKING", false);
        if (b != null) {
            backing = null;
            for (Backing v : Backing.values())
                if (v.getFDSName().equalsIgnoreCase(b.trim()))
                    backing = v;
            if (backing == null)
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("Unknown BACKING %s."), b));
        }
        List<SurfComposition.SurfLayer> layers = new ArrayList<>();
        // The layer count is the larger of the thickness count and the highest layer index. For
        // example, two thicknesses with MATL_ID(3,1)= give 3 layers and then fail at layer 3 for
        // lacking a thickness. A layer without materials gets an empty component list.
        int n = Math.max(t.length, ids.isEmpty() ? 0 : ids.lastKey());
        for (int l = 1; l <= n; l++) {
            if (l > t.length)
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("Layer %d has no THICKNESS."), l));
            List<SurfComposition.SurfLayer.SurfComponent> comps = new ArrayList<>();
            List<String> mats = ids.getOrDefault(l, List.of());
            List<Double> fr = fractions.getOrDefault(l, List.of());
            for (int c = 0; c < mats.size(); c++) {
                Material m = getParsingInfo().findObject(Material.class, mats.get(c));
                if (m == null)
                    throw new FDSRecordFormatException(rec, String.format(Intl.intl("Unknown material %s."), mats.get(c)));
                // A given fraction at this position is used as is. Without one, a sole material
                // gets 1.0 and each of several materials gets 0.0; for example, MATL_ID='A' gives
                // A a fraction of 1.0.
                double f = c < fr.size() && fr.get(c) != null ? fr.get(c) : (mats.size() == 1 ? 1.0 : 0.0);
                comps.add(new SurfComposition.SurfLayer.SurfComponent(f, m));
            }
            // The thickness unit is the one declared for SURF THICKNESS, so the raw numbers are
            // interpreted in that unit.
            layers.add(new SurfComposition.SurfLayer(new UnitDouble(t[l - 1], FDS6ParseRecord.unitOf("SURF", "THICKNESS")), comps));
        }
        // both were read (from the text when indexed by layer)
        rec.get("MATL_ID");
        rec.get("MATL_MASS_FRACTION");
        // A freshly made composition supplies the inner temperature variant, so it keeps its
        // default value.
        return new SurfComposition(new SurfComposition().d_innerTempVariant, backing, null, layers);
    }

    /** Reads MATL_ID(l,c1:c2)= and MATL_MASS_FRACTION(l,c1:c2)= from the record text. @return whether there were any */
    private static boolean readIndexed(FDSParseRecord rec, Map<Integer, List<String>> ids, Map<Integer, List<Double>> fractions) {
        String text = rec.getText();
        // A record without text has no indexed assignments, which leads to the plain MATL_ID list.
        if (text == null)
            return false;
        Matcher m = INDEXED.matcher(text);
        boolean any = false;
        while (m.find()) {
            any = true;
            // Group 2 is the layer and group 3 the first component. The optional range end in
            // group 4 is not read, because the number of values decides how many components are
            // set; for example, MATL_ID(2,1:3)='A','B','C' fills positions 0 to 2 of layer 2.
            int layer = Integer.parseInt(m.group(2));
            int first = Integer.parseInt(m.group(3));
            Matcher next = NEXT_KEY.matcher(text);
            // The value list runs from just after the '=' to the start of the next key, or to the
            // end of the text when none follows.
            int end = next.find(m.end()) ? next.start() : text.length();
            List<String> vals = splitValues(text.substring(m.end(), end));
            boolean isId = m.group(1).equalsIgnoreCase("MATL_ID");
            for (int i = 0; i < vals.size(); i++) {
                // Component indices are 1-based in the text and 0-based in the lists.
                int c = first - 1 + i;
                if (isId)
                    set(ids.computeIfAbsent(layer, k -> new ArrayList<>()), c, vals.get(i));
                else
                    set(fractions.computeIfAbsent(layer, k -> new ArrayList<>()), c, Double.valueOf(vals.get(i)));
            }
        }
        return any;
    }

    private static List<String> splitValues(String s) {
        List<String> vals = new ArrayList<>();
        for (String v : s.split(",")) {
            v = v.trim();
            if (v.isEmpty())
                continue;
            Matcher r = FDSGrammar.REPEAT.matcher(v);
            int n = 1;
            // A value in the grammar's repeat form supplies its count from group 1 and its value
            // from group 2, and that value is then added that many times.
            if (r.matches()) {
                n = Integer.parseInt(r.group(1));
                v = r.group(2).trim();
            }
            // One pair of matching single or double quotes is removed. A lone quote character is
            // kept, because the length check needs at least two characters.
            if ((v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\"")) && v.length() >= 2)
                v = v.substring(1, v.length() - 1);
            for (; n > 0; n--)
                vals.add(v);
        }
        return vals;
    }

    /**
     * The list is padded with nulls up to the index. For example, setting index 2 in an empty list
     * gives [null, null, v], and a null fraction later falls back to the default fraction in
     * parseComposition.
     */
    private static <T> void set(List<T> list, int ix, T v) {
        while (list.size() <= ix)
            list.add(null);
        list.set(ix, v);
    }
}
