/*
 * Turns each SPEC record into an ExSpec of one of three kinds. A lumped species is built when
 * SPEC_ID lists components. A species built from the predefined one is used when the ID is
 * predefined and neither FORMULA nor MW is given. Any other record gives a primitive species. FYI,
 * BACKGROUND, MASS_FRACTION_0 and AEROSOL are then applied to whichever kind was built, and the
 * four RAMP_* fields are reported so that FDS6Parser warns when a taken record has them.
 */
package eltabex.io.fds.v6.parsers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

/** Reads SPEC records: predefined species set up, primitive species (FORMULA or MW) and lumped species. */
public class ExSpecParser extends AFDSObjParser {
    public ExSpecParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("SPEC");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        unsupportedFields.put("RAMP_CP", "UNSUPPORTED");
        unsupportedFields.put("RAMP_K", "UNSUPPORTED");
        unsupportedFields.put("RAMP_MU", "UNSUPPORTED");
        unsupportedFields.put("RAMP_D", "UNSUPPORTED");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        String id = rec.getString("ID", true);
        List<String> comps = strings(rec, "SPEC_ID");
        ExSpec spec;
        if (!comps.isEmpty()) {
            // VOLUME_FRACTION wins when present; otherwise MASS_FRACTION is used.
            boolean volume = rec.contains("VOLUME_FRACTION");
            List<String> fractions = rec.getList(volume ? "VOLUME_FRACTION" : "MASS_FRACTION", false);
            // There must be at least one fraction per component, and extra fractions are
            // tolerated: SPEC_ID='A','B' with a single MASS_FRACTION is rejected.
            if (fractions == null || fractions.size() < comps.size())
                throw new FDSRecordFormatException(rec, Intl.intl("A lumped species needs a fraction for each SPEC_ID."));
            // Exactly one value is read per component, so any extra fractions are ignored.
            double[] fr = numbers(rec, volume ? "VOLUME_FRACTION" : "MASS_FRACTION", comps.size());
            // The map keeps the SPEC_ID order of the components.
            Map<ExSpec, Double> comp = new LinkedHashMap<>();
            for (int i = 0; i < comps.size(); i++) {
                // A component must come from an earlier SPEC record, a predefined species or the
                // reference model.
                ExSpec c = getParsingInfo().findObject(ExSpec.class, comps.get(i));
                if (c == null)
                    throw new FDSRecordFormatException(rec, String.format(Intl.intl("Unknown species %s."), comps.get(i)));
                comp.put(c, fr[i]);
            }
            spec = new ExSpec(id, volume ? ExSpec.TYPE_LUMPED_VOLUME : ExSpec.TYPE_LUMPED_MASS);
            spec.setComposition(volume ? ExSpec.TYPE_LUMPED_VOLUME : ExSpec.TYPE_LUMPED_MASS, comp);
        } else if (ExSpecList.isPredefinedSpecies(id) && !rec.contains("FORMULA") && !rec.contains("MW")) {
            spec = new ExSpec(ExSpecList.getPredefinedSpecies(id));
        } else {
            spec = new ExSpec(id, ExSpec.TYPE_PRIMITIVE);
            String formula = rec.getString("FORMULA", false);
            Double mw = rec.getDouble("MW", false);
            // FORMULA wins when both are given, and with neither the weight type is left unset.
            if (formula != null) {
                spec.setChemFormula(formula);
                spec.setWtType(ExSpec.WT_FORMULA_SET);
            } else if (mw != null) {
                spec.setMolecularWeight(SIUS.newud(mw, 17));
                spec.setWtType(ExSpec.WT_MOL_WEIGHT_SET);
            }
        }
        String fyi = rec.getString("FYI", false);
        if (fyi != null)
            spec.setFYI(fyi);
        // BACKGROUND can only switch the flag on; an absent or false value leaves the default.
        if (rec.getBoolean("BACKGROUND", false))
            spec.setIsBackgroundSpec(true);
        Double y0 = rec.getDouble("MASS_FRACTION_0", false);
        if (y0 != null)
            spec.setMassFrac0(y0);
        // The aerosol flag is set only when AEROSOL is present.
        if (rec.contains("AEROSOL"))
            spec.getPrimParams().setAerosol(rec.getBoolean("AEROSOL", false));
        addUnsupportedCustomFDSProps(spec, rec);
        addObject(spec);
        return true;
    }
}
