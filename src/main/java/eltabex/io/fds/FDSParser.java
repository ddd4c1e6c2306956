package eltabex.io.fds;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import eltabex.Intl;
import eltabex.PyroMod;

/**
 * Reads an FDS input file into a model. Records are read with {@link FDSGrammar}; each is offered
 * to {@link #process}; a record no processor takes is kept in the model's additional
 * (unprocessed) records, so it is written back unchanged with the model.
 */
public class FDSParser {
    private final int d_version;

    public FDSParser(int version) {
        d_version = version;
    }

    /** @return the FDS major version read. */
    public int getVersion() { return d_version; }

    /** @return the known record types; empty accepts every type without checks. */
    protected Map<String, FDSRecordSpec> getRecordSpecs() { return Collections.emptyMap(); }

    /**
     * Turns one record into model objects.
     * @return true if the record was taken; false keeps it as an additional record
     */
    protected boolean process(FDSParseRecord rec, FDSParsingInfo info) throws FDSRecordFormatException {
        return false;
    }

    public FDSParseResult parseFile(String filename, PyroMod model) throws IOException, FDSParseException {
        Path path = Path.of(filename);
        String text;
        try {
            // The strict decoder throws on malformed UTF-8 rather than replacing bytes. The file
            // is then re-read as ISO-8859-1, which accepts every byte.
            text = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(Files.readAllBytes(path))).toString();
        } catch (CharacterCodingException e) {
            text = new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1);
        }
        // Only the file name, not the full path, prefixes messages.
        return parseText(text, path.getFileName().toString(), model);
    }

    public FDSParseResult parseText(String text, String source, PyroMod model) throws FDSParseException {
        FDSWarningReport warnings = new FDSWarningReport();
        // Reading stops at &TAIL. With a report present, bad records become warnings instead of
        // failing the whole text.
        List<FDSParseRecord> recs = FDSGrammar.parse(text, source, warnings, getRecordSpecs(), "TAIL");
        FDSParseResult result = parseRecords(recs, model, null);
        // Grammar warnings are added after the processing warnings.
        result.warningReport.addWarnings(warnings);
        return result;
    }

    /**
     * @param model    receives the objects and the additional records
     * @param refModel a model whose objects the records may refer to (may be null)
     */
    public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod model, PyroMod refModel) {
        FDSWarningReport warnings = new FDSWarningReport();
        FDSParsingInfo info = newParsingInfo(model, warnings);
        List<FDSParseRecord> kept = new ArrayList<>();
        Map<String, Integer> keptTypes = new TreeMap<>();
        for (FDSParseRecord rec : recs) {
            boolean taken;
            try {
                // A processor failure never stops the import; the record gets a warning and is
                // kept as text.
                taken = process(rec, info);
            } catch (FDSRecordFormatException | RuntimeException e) {
                warnings.addWarning(new FDSParseWarning(rec, e.getMessage(), Intl.intl("Adding record to Additional Records")));
                taken = false;
            }
            if (!taken) {
                kept.add(rec);
                keptTypes.merge(rec.getType(), 1, Integer::sum);
            }
        }
        // One summary warning per kept type, in alphabetical order because keptTypes is a TreeMap.
        keptTypes.forEach((type, count) -> warnings.addWarning(new FDSParseWarning(0, type,
                String.format(Intl.intl("%d &%s record(s) were not converted to model objects."), count, type),
                Intl.intl("Kept in Additional Records"))));
        if (!kept.isEmpty() && model != null) {
            StringBuilder sb = new StringBuilder();
            String old = model.getUnprocessedRecords();
            // Kept records are appended to the existing additional records, one per line; a blank
            // old value is dropped.
            if (old != null && !old.isBlank())
                sb.append(old.stripTrailing()).append('\n');
            for (FDSParseRecord rec : kept)
                sb.append(rec.getText() != null ? rec.getText() : rec.toString()).append('\n');
            model.setUnprocessedRecords(sb.toString());
        }
        // The extracted objects are copied into a new list for the result.
        return new FDSParseResult(warnings, new ArrayList<>(info.getExtractedObjects()), kept);
    }

    protected FDSParsingInfo newParsingInfo(PyroMod model, FDSWarningReport warnings) {
        return new FDSParsingInfo(model, warnings);
    }
}
