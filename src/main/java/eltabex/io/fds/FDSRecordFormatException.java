package eltabex.io.fds;

/** A record whose values cannot be turned into model objects. */
public class FDSRecordFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    private final FDSParseRecord d_record;

    public FDSRecordFormatException(FDSParseRecord rec, String msg) {
        super(rec == null ? msg : String.format("%s (line %d, &%s)", msg, rec.getLine(), rec.getType()));
        d_record = rec;
    }

    /**
     * For errors not tied to a record; getRecord then returns null.
     */
    public FDSRecordFormatException(String msg) {
        this(null, msg);
    }

    /** @return the record concerned, or null. */
    public FDSParseRecord getRecord() { return d_record; }
}
