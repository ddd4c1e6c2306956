/*
 * Builds one Reaction per REAC record. The presence of SPEC_ID_NU picks complex stoichiometry from
 * NU coefficients; otherwise it is simple chemistry from C, H, O, N and the CO, soot and HCN
 * yields. The fuel is looked up by name or generated through the container's species list. Energy
 * release and the optional combustion parameters follow, and the reaction is added, then marked
 * active.
 */
package eltabex.io.fds.v6.parsers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.reaction.Reaction;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;

/**
 * Reads REAC records: a simple-chemistry reaction (FUEL with C, H, O, N and yields) or a complex
 * one (SPEC_ID_NU with NU), with the energy release and combustion parameters.
 */
public class ReacParser extends AFDSObjParser {
    public ReacParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("REAC");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        unsupportedFields.put("A", "UNSUPPORTED");
        unsupportedFields.put("E", "UNSUPPORTED");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        String fuelName = rec.getString("FUEL", false);
        // The name falls back to the FUEL name, then to the localised word for reaction, before
        // generateName applies ID.
        String name = generateName(rec, "ID", fuelName != null ? fuelName : Intl.intl("Reaction"));
        List<String> nuIds = strings(rec, "SPEC_ID_NU");
        boolean complex = !nuIds.isEmpty();
        Reaction r = new Reaction(name, complex ? Reaction.ReacType.COMPLEX : Reaction.ReacType.SIMPLE);
        String fyi = rec.getString("FYI", false);
        if (fyi != null)
            r.setFYI(fyi);
        if (fuelName != null) {
            // A known fuel species is set directly. Otherwise the species list is asked to
            // generate a fuel for this reaction under the given name, so FUEL need not refer to an
            // existing species.
            ExSpec fuel = getParsingInfo().findObject(ExSpec.class, fuelName);
            if (fuel != null)
                r.setFuel(fuel);
            else
                getContainer().getExSpecList().generateFuelForReaction(r, fuelName, true);
        }
        if (complex) {
            // NU must give one coefficient per SPEC_ID_NU entry; for example, three species need
            // three NU values. A species listed twice keeps only its last coefficient, because put
            // replaces the map entry.
            double[] nu = numbers(rec, "NU", nuIds.size());
            Map<ExSpec, Double> chem = new LinkedHashMap<>();
            for (int i = 0; i < nuIds.size(); i++) {
                ExSpec s = getParsingInfo().findObject(ExSpec.class, nuIds.get(i));
                if (s == null)
                    throw new FDSRecordFormatException(rec, String.format(Intl.intl("Unknown species %s."), nuIds.get(i)));
                chem.put(s, nu[i]);
            }
            r.setComplexStoichiometry(chem);
        } else {
            // Each formula count and yield is set only when present, so absent fields keep the
            // Reaction's own values.
            Double c = rec.getDouble("C", false), h = rec.getDouble("H", false), o = rec.getDouble("O", false),
                n = rec.getDouble("N", false);
            if (c != null)
                r.setC(c);
            if (h != null)
                r.setH(h);
            if (o != null)
                r.setO(o);
            if (n != null)
                r.setN(n);
            Double co = rec.getDouble("CO_YIELD", false), soot = rec.getDouble("SOOT_YIELD", false),
                hcn = rec.getDouble("HCN_YIELD", false);
            if (co != null)
                r.setCOYield(co);
            if (soot != null)
                r.setSootYield(soot);
            if (hcn != null)
                r.setHCNYield(hcn);
        }
        // Both values are null when absent. EPUMO2 takes precedence and is stored with any
        // HEAT_OF_COMBUSTION alongside; HEAT_OF_COMBUSTION alone selects that mode with a null
        // EPUMO2. With neither present, the energy release is left as the Reaction sets it.
        UnitDouble epumo2 = rec.getUnitDouble("EPUMO2");
        UnitDouble hoc = rec.getUnitDouble("HEAT_OF_COMBUSTION");
        if (epumo2 != null)
            r.setEnergyRelease(Reaction.EnergyRelease.EPUMO2, epumo2, hoc);
        else if (hoc != null)
            r.setEnergyRelease(Reaction.EnergyRelease.HEAT_OF_COMBUSTION, null, hoc);
        if (rec.contains("RADIATIVE_FRACTION"))
            r.setRadiativeFraction(rec.getUnitDouble("RADIATIVE_FRACTION"));
        if (rec.contains("AUTO_IGNITION_TEMPERATURE"))
            r.setAutoIgnitionTemp(rec.getUnitDouble("AUTO_IGNITION_TEMPERATURE"));
        if (rec.contains("CRITICAL_FLAME_TEMPERATURE"))
            r.setCritFlameTemp(rec.getUnitDouble("CRITICAL_FLAME_TEMPERATURE"));
        // IDEAL is read as required only after its presence is checked, so an absent IDEAL is
        // never an error.
        if (rec.contains("IDEAL"))
            r.setIdeal(rec.getBoolean("IDEAL", true));
        addUnsupportedCustomFDSProps(r, rec);
        addObject(r);
        // a REAC in the input takes part in the simulation (the list adds reactions inactive)
        r.setActive(true);
        return true;
    }
}
