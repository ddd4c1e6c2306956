// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;

/**
 * A problem found (e.g. while reading a file) and what was done about it. Reports show a warning
 * as a row of "info" fields picked by type: {@link #WARNINGINFO_WARNING}, {@link #WARNINGINFO_ACTION},
 * and further types defined by subclasses.
 */
public class Warning implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int WARNINGINFO_WARNING = 0;
    public static final int WARNINGINFO_ACTION = 1;

    private final String d_warning;
    private final String d_actionTaken;

    public Warning(String warning, String actionTaken) {
        d_warning = warning == null ? "" : warning;
        d_actionTaken = actionTaken == null ? "" : actionTaken;
    }

    public String getWarning() { return d_warning; }
    public String getActionTaken() { return d_actionTaken; }

    /** @return the info types this class provides: warning text and action taken. */
    public static int[] getWarningInfoTypes() { return new int[] {WARNINGINFO_WARNING, WARNINGINFO_ACTION}; }

    /** @return the info field of the given type, or null if this warning has none. */
    public Comparable<?> getWarningInfo(int type) {
        return switch (type) {
            case WARNINGINFO_WARNING -> d_warning;
            case WARNINGINFO_ACTION -> d_actionTaken;
            default -> null;
        };
    }

    @Override public String toString() {
        return d_actionTaken.isEmpty() ? d_warning : d_warning + " (" + d_actionTaken + ")";
    }
}
