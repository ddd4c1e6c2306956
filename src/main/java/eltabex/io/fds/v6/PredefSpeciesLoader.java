/*
 * Builds the predefined species as a name-to-formula map: first the built-in table, then rows from
 * species.csv in the install directory when that file exists. A new primitive ExSpec with its
 * formula is made for each entry on every call.
 */
package eltabex.io.fds.v6;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.domain.ExSpec;

import thunderheadeng.gui.Application;

/**
 * The FDS predefined species beyond the ones defined in code: a built-in table of name and
 * chemical formula, plus optional rows "NAME,FORMULA" from {@code <install>/fds/species.csv}
 * (which add to or replace built-in rows; lines starting with '#' are comments).
 */
public final class PredefSpeciesLoader {
    private static final String[][] TABLE = {
        {"ACETONE", "C3H6O"}, {"ACETYLENE", "C2H2"}, {"ACROLEIN", "C3H4O"}, {"AMMONIA", "NH3"},
        {"ARGON", "Ar"}, {"BENZENE", "C6H6"}, {"N-BUTANE", "C4H10"}, {"CHLORINE", "Cl2"},
        {"N-DECANE", "C10H22"}, {"DODECANE", "C12H26"}, {"ETHANE", "C2H6"}, {"ETHANOL", "C2H5OH"},
        {"ETHYLENE", "C2H4"}, {"FORMALDEHYDE", "CH2O"}, {"HELIUM", "He"}, {"N-HEPTANE", "C7H16"},
        {"N-HEXANE", "C6H14"}, {"HYDROGEN", "H2"}, {"HYDROGEN BROMIDE", "HBr"}, {"HYDROGEN CHLORIDE", "HCl"},
        {"HYDROGEN FLUORIDE", "HF"}, {"HYDROGEN PEROXIDE", "H2O2"}, {"ISOPROPANOL", "C3H8O"},
        {"METHANE", "CH4"}, {"METHANOL", "CH3OH"}, {"NITRIC OXIDE", "NO"}, {"NITROGEN DIOXIDE", "NO2"},
        {"NITROUS OXIDE", "N2O"}, {"N-OCTANE", "C8H18"}, {"N-PENTANE", "C5H12"}, {"PROPANE", "C3H8"},
        {"PROPYLENE", "C3H6"}, {"SULFUR DIOXIDE", "SO2"}, {"SULFUR HEXAFLUORIDE", "SF6"},
        {"TOLUENE", "C7H8"}, {"HYDROGEN ATOM", "H"}, {"OXYGEN ATOM", "O"}, {"HYDROXYL", "OH"},
    };

    private PredefSpeciesLoader() {}

    /** @return a new species (primitive, with formula) for each table row. */
    public static List<ExSpec> getSpecies() {
        // The insertion order is kept. A csv row with a name already present replaces the formula
        // at its place in the table, and a new name is added at the end.
        Map<String, String> rows = new LinkedHashMap<>();
        for (String[] row : TABLE)
            rows.put(row[0], row[1]);
        // If there is no application or install directory, only the built-in table is used.
        File extra = Application.getApp() == null || Application.getApp().getInstallDir() == null ? null
                : new File(new File(Application.getApp().getInstallDir(), "fds"), "species.csv");
        if (extra != null && extra.isFile()) {
            try {
                // All lines are read before any is used, so if reading fails, no csv row is added
                // and the built-in table is kept.
                for (String line : Files.readAllLines(extra.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.split(",");
                    // A row needs at least two comma-separated parts, and any further parts are
                    // ignored. Only lines whose first character is '#' count as comments.
                    if (line.isBlank() || line.startsWith("#") || parts.length < 2)
                        continue;
                    // The name is trimmed and upper-cased, so "methane , CH4" replaces METHANE,
                    // while the formula keeps its case.
                    rows.put(parts[0].trim().toUpperCase(), parts[1].trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        List<ExSpec> species = new ArrayList<>(rows.size());
        rows.forEach((name, formula) -> {
            ExSpec spec = new ExSpec(name, ExSpec.TYPE_PREDEFINED);
            spec.setChemFormula(formula);
            species.add(spec);
        });
        return species;
    }
}
