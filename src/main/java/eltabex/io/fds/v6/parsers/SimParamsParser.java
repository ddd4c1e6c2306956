/*
 * Writes HEAD, TIME, MISC, RADI and DUMP records into the container's one SimParams, and DUMP
 * quantities into its Plot3d output. After a record's fields are applied, the parameters are
 * flagged as changed. Any field left unread then raises a warning and returns false, so the record
 * is also kept as is. Every field this parser handles must therefore be read before that check,
 * including fields read only to consume them.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.SimParams;
import eltabex.domain.output.Plot3d;
import eltabex.domain.quantity.IQuantity;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/**
 * Reads HEAD (TITLE), TIME (T_BEGIN, T_END), MISC (TMPA, P_INF, SURF_DEFAULT), RADI (RADIATION) and
 * DUMP (DT_PL3D, DT_HVAC, PLOT3D_QUANTITY) into the simulation parameters and the Plot3d output. A record with other fields is also kept as an additional record.
 */
public class SimParamsParser extends AFDSObjParser {
    public SimParamsParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("HEAD");
        types.add("TIME");
        types.add("MISC");
        types.add("RADI");
        types.add("DUMP");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        SimParams sp = getContainer().getSimParams();
        // Without simulation parameters in the container, every one of these records is declined.
        if (sp == null)
            return false;
        switch (rec.getType()) {
            case "HEAD" -> {
                // the CHID comes from the file name when the model is written
                rec.get("CHID");
                String title = rec.getString("TITLE", false);
                if (title != null)
                    sp.setTitle(title);
            }
            case "TIME" -> {
                if (rec.contains("T_BEGIN"))
                    sp.getTime().setBegin(rec.getUnitDouble("T_BEGIN"));
                if (rec.contains("T_END"))
                    sp.getTime().setEnd(rec.getUnitDouble("T_END"));
            }
            case "MISC" -> {
                if (rec.contains("TMPA"))
                    sp.getMisc().setAmbientTemp(rec.getUnitDouble("TMPA"));
                if (rec.contains("P_INF"))
                    sp.getMisc().setAmbientPressure(rec.getUnitDouble("P_INF"));
                String surf = rec.getString("SURF_DEFAULT", false);
                if (surf != null)
                    sp.getMisc().setSurfDefault(getSurfaceSafe(rec, surf, s -> true));
            }
            // RADIATION is read as required, so a RADI record without it fails.
            case "RADI" -> sp.getRadiationTransport().setRadiationEnabled(rec.getBoolean("RADIATION", true));
            case "DUMP" -> {
                if (rec.contains("DT_PL3D"))
                    sp.getFileOutput().setDtPlot3dFile(rec.getUnitDouble("DT_PL3D"));
                if (rec.contains("DT_HVAC"))
                    sp.getFileOutput().setDtHvacOutFile(rec.getUnitDouble("DT_HVAC"));
                // The PLOT3D fields are read inside the DUMP branch so they are already consumed
                // when unread keys are checked.
                plot3d(rec);
            }
            default -> {
                return false;
            }
        }
        // The parameters are flagged even when the record is then returned as false; values
        // already applied stay in place.
        flagObjectAdded(sp);
        // Only an FDS6ParseRecord reports unread keys; any other record kind skips this check and
        // counts as fully handled.
        if (rec instanceof FDS6ParseRecord r && !r.getUnreadKeys().isEmpty()) {
            addWarning(rec, String.format(Intl.intl("The simulation parameters do not hold %s."), String.join(", ", r.getUnreadKeys())),
                Intl.intl("Adding record to Additional Records"));
            return false;
        }
        return true;
    }

    /** PLOT3D_QUANTITY (with PLOT3D_SPEC_ID for species quantities) becomes the model's Plot3d output. */
    private void plot3d(FDSParseRecord rec) throws FDSRecordFormatException {
        List<String> names = strings(rec, "PLOT3D_QUANTITY");
        Plot3d p = getContainer().getPlot3d();
        // With no PLOT3D_QUANTITY or no Plot3d output, nothing is changed and PLOT3D_SPEC_ID is
        // not read.
        if (names.isEmpty() || p == null)
            return;
        List<String> specs = strings(rec, "PLOT3D_SPEC_ID");
        List<IQuantity> qs = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            // Species are matched by position. For example, three quantities with one
            // PLOT3D_SPEC_ID give a species only to the first quantity, and null to the other two.
            String spec = i < specs.size() ? specs.get(i) : null;
            qs.add(getParsingInfo().getQuantityMap().parseQuantity(getParsingInfo(), rec, names.get(i), null, spec, null, null, null, null));
        }
        // The parsed list replaces the Plot3d quantities as a whole rather than adding to them.
        p.setQuantities(qs);
        flagObjectAdded(p);
    }
}
