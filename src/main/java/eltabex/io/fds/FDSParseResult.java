package eltabex.io.fds;

import java.util.Collection;
import java.util.List;

import eltabex.domain.IPyroObject;

/** What reading FDS records gave: the objects made, the records kept as text, and the warnings. */
public class FDSParseResult {
    /**
     * parseText adds the grammar warnings to this report after processing, so it holds both kinds.
     */
    public final FDSWarningReport warningReport;
    public final Collection<IPyroObject> extractedObjs;
    /** Records that were not turned into objects and were kept as additional records. */
    public final List<FDSParseRecord> unprocessedRecords;

    public FDSParseResult(FDSWarningReport warningReport, Collection<IPyroObject> extractedObjs,
            List<FDSParseRecord> unprocessedRecords) {
        this.warningReport = warningReport;
        this.extractedObjs = extractedObjs;
        this.unprocessedRecords = unprocessedRecords;
    }
}
