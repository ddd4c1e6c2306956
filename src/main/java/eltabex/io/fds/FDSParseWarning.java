/*
 * A warning that also carries the line and record type it concerns. It exposes them through
 * getWarningInfo as extra columns alongside the base warning text and the action taken.
 */
package eltabex.io.fds;

import thunderheadeng.util.Warning;

/** A problem met while reading an FDS file, with the line and record it concerns. */
public class FDSParseWarning extends Warning {
    private static final long serialVersionUID = 1L;

    public static final int WARNINGINFO_LINE = 2;
    public static final int WARNINGINFO_RECORD = 3;

    private final int d_line;
    private final String d_record;

    public FDSParseWarning(int line, String record, String warning, String actionTaken) {
        super(warning, actionTaken);
        d_line = line;
        // A null record type is stored as empty, so the record column never yields null.
        d_record = record == null ? "" : record;
    }

    /**
     * With no record, the line is 0 and the record type is empty.
     */
    public FDSParseWarning(FDSParseRecord rec, String warning, String actionTaken) {
        this(rec == null ? 0 : rec.getLine(), rec == null ? "" : rec.getType(), warning, actionTaken);
    }

    public int getLine() { return d_line; }
    public String getRecord() { return d_record; }

    public static int[] getWarningInfoTypes() {
        // Gives the column order for display: line, record, warning, then action.
        return new int[] {WARNINGINFO_LINE, WARNINGINFO_RECORD, WARNINGINFO_WARNING, WARNINGINFO_ACTION};
    }

    @Override
    public Comparable<?> getWarningInfo(int type) {
        return switch (type) {
            case WARNINGINFO_LINE -> d_line;
            case WARNINGINFO_RECORD -> d_record;
            default -> super.getWarningInfo(type);
        };
    }
}
