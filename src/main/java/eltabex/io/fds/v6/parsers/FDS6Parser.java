/*
 * Drives one reading of FDS 6 records. parseRecords wraps each record in an FDS6ParseRecord so
 * field reads are tracked, sorts the records by rank, and stores the RAMP records and the
 * reference model before the base parse so newParsingInfo can use them. newParsingInfo builds the
 * per-reading state: the parsing info, the pin-connection queue, one parser per record type with
 * its unsupported fields, and the known ramps. process sends each record to its parser and warns
 * about unsupported fields; the queued signal connections are made after the base pass, and the
 * finally block clears all per-reading state.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSWarningReport;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Reads FDS 6 input into model objects. The records are handled in the order their references
 * need (materials and species before surfaces, meshes and obstructions before vents, devices
 * before controls), whatever their order in the file; RAMP records are read by the objects that
 * use them and kept as additional records when none does. Signal inputs are connected last.
 */
public class FDS6Parser extends FDSParser {
    /** The order records are handled in; other groups come after these, RAMP last. */
    private static final List<String> ORDER = List.of("HEAD", "TIME", "MATL", "SPEC", "REAC", "SURF", "PART", "MISC", "RADI", "PROP", "MESH",
        "OBST", "HOLE", "VENT", "INIT", "DEVC", "CTRL", "SLCF", "BNDF", "ISOF", "PROF", "DUMP");

    private PyroMod d_refModel;
    private FDS6ParsingInfo d_info;
    private PinConnParser d_pinConns;
    /**
     * The RAMP records of the current reading, kept until newParsingInfo registers them.
     */
    private List<FDSParseRecord> d_ramps = List.of();
    /**
     * Keyed by record type, so a parser that handles several types, such as DevcParser with PROP
     * and DEVC, appears once per type.
     */
    private final Map<String, AFDSObjParser> d_parsers = new HashMap<>();
    private final Map<String, Map<String, String>> d_unsupported = new HashMap<>();

    public FDS6Parser() {
        super(6);
    }

    @Override
    protected Map<String, FDSRecordSpec> getRecordSpecs() {
        return FDS6Const.getRecordSpecs();
    }

    @Override
    public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod model, PyroMod refModel) {
        List<FDSParseRecord> ordered = new ArrayList<>(recs.size());
        for (FDSParseRecord r : recs)
            ordered.add(new FDS6ParseRecord(r));
        // List.sort is stable, so records of one group keep their file order; MATL ranks 2, groups
        // outside ORDER rank 22 and RAMP ranks 23.
        ordered.sort(Comparator.comparingInt(FDS6Parser::rank));
        // RAMP records are gathered before parsing so they are known before any object asks for
        // its ramp.
        d_ramps = ordered.stream().filter(r -> r.getType().equals("RAMP")).toList();
        d_refModel = refModel;
        try {
            FDSParseResult result = super.parseRecords(ordered, model, refModel);
            // This is null when the base parse never built a parsing info.
            if (d_pinConns != null)
                result.extractedObjs.addAll(d_pinConns.connectAll());
            return result;
        } finally {
            d_info = null;
            d_pinConns = null;
            d_refModel = null;
            d_ramps = List.of();
            d_parsers.clear();
            d_unsupported.clear();
        }
    }

    private static int rank(FDSParseRecord rec) {
        // Ranking RAMP after every group means each object that uses a ramp has already marked it
        // when the RAMP records are processed.
        if (rec.getType().equals("RAMP"))
            return ORDER.size() + 1;
        int ix = ORDER.indexOf(rec.getType());
        return ix < 0 ? ORDER.size() : ix;
    }

    @Override
    protected FDSParsingInfo newParsingInfo(PyroMod model, FDSWarningReport warnings) {
        d_info = new FDS6ParsingInfo(model, warnings, d_refModel);
        d_pinConns = new PinConnParser(d_info);
        d_parsers.clear();
        // If two parsers register the same type, the later one in the list replaces the earlier.
        for (AFDSObjParser p : newParsers(d_info, d_pinConns)) {
            Set<String> types = new LinkedHashSet<>();
            p.getRecordTypes(types);
            for (String t : types) {
                d_parsers.put(t, p);
                Map<String, String> fields = new LinkedHashMap<>();
                p.getUnsupportedFields(t, fields);
                d_unsupported.put(t, fields);
            }
        }
        for (FDSParseRecord r : d_ramps)
            d_info.addRampRecord(r);
        return d_info;
    }

    private static List<AFDSObjParser> newParsers(FDS6ParsingInfo info, PinConnParser pinConns) {
        // The same ExSpecParser instance is also given to VentParser.
        ExSpecParser specs = new ExSpecParser(info);
        return List.of(new SimParamsParser(info), new MatlParser(info), specs, new ReacParser(info), new SurfParser(info),
            new DevcParser(info), new GridParser(info), new ObstParser(info, pinConns), new VentParser(info, pinConns, specs),
            new CtrlParser(info, pinConns), new OutputParser(info), new MiscParser(info),
            new PartParser(info));
    }

    @Override
    protected boolean process(FDSParseRecord rec, FDSParsingInfo info) throws FDSRecordFormatException {
        // A RAMP record is taken only when some object used its ramp; unused ones are reported as
        // not taken.
        if (rec.getType().equals("RAMP"))
            return d_info.isRampUsed(rec.getString("ID"));
        AFDSObjParser parser = d_parsers.get(rec.getType());
        if (parser == null)
            return false;
        boolean taken = parser.process(rec);
        // A warning is added for each unsupported field present, and only for taken records; the
        // record still counts as taken.
        if (taken)
            for (String key : d_unsupported.getOrDefault(rec.getType(), Map.of()).keySet())
                if (rec.contains(key))
                    info.addWarning(new FDSParseWarning(rec, String.format(Intl.intl("%s is not supported."), key),
                        Intl.intl("Kept as a custom FDS parameter.")));
        return taken;
    }
}
