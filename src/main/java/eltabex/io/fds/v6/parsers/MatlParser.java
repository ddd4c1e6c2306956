/*
 * Builds one Material from each MATL record. ID is required, and FYI, specific heat, conductivity,
 * density, emissivity and absorption coefficient are copied only when the record gives them, so an
 * absent field leaves the Material's own value untouched. RAMP_K and RAMP_C_S are declared
 * unsupported, and remaining fields are attached as custom properties before the material is
 * added.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.domain.boundcond.mat.Material;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/** Reads MATL records: the thermal properties of solid materials. */
public class MatlParser extends AFDSObjParser {
    public MatlParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("MATL");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        unsupportedFields.put("RAMP_K", "UNSUPPORTED");
        unsupportedFields.put("RAMP_C_S", "UNSUPPORTED");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        Material m = new Material(rec.getString("ID", true));
        String fyi = rec.getString("FYI", false);
        if (fyi != null)
            m.setFYI(fyi);
        if (rec.contains("SPECIFIC_HEAT"))
            m.setSpecificHeat(rec.getUnitDouble("SPECIFIC_HEAT"));
        if (rec.contains("CONDUCTIVITY"))
            m.setConductivity(rec.getUnitDouble("CONDUCTIVITY"));
        if (rec.contains("DENSITY"))
            m.setDensity(rec.getUnitDouble("DENSITY"));
        // Emissivity is read as a plain number, not a unit value; with false passed, an absent
        // field yields null, which the check below skips.
        Double e = rec.getDouble("EMISSIVITY", false);
        if (e != null)
            m.setEmissivity(e);
        if (rec.contains("ABSORPTION_COEFFICIENT"))
            m.setAbsorptionCoefficient(rec.getUnitDouble("ABSORPTION_COEFFICIENT"));
        addUnsupportedCustomFDSProps(m, rec);
        addObject(m);
        return true;
    }
}
