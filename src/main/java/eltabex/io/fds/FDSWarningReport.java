package eltabex.io.fds;

import eltabex.Intl;

import thunderheadeng.util.WarningReport;

/** The warnings of reading an FDS file: line, record, warning and action, sorted by line. */
public class FDSWarningReport extends WarningReport<FDSParseWarning> {
    public FDSWarningReport() {
        // Header texts go through Intl; the last argument is the info type the rows are sorted by.
        super(FDSParseWarning.class, FDSParseWarning.getWarningInfoTypes(),
                new String[] {Intl.intl("Line"), Intl.intl("Record"), Intl.intl("Warning"), Intl.intl("Action")},
                FDSParseWarning.WARNINGINFO_LINE);
    }
}
