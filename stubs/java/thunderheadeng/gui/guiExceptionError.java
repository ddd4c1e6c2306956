// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.io.PrintWriter;
import java.io.StringWriter;

/** An error report built from an exception, for Application.error. */
public class guiExceptionError {
    private final Throwable d_ex;

    public guiExceptionError(Throwable ex) {
        d_ex = ex;
    }

    public Throwable getException() {
        return d_ex;
    }

    public String getMessage() {
        String msg = d_ex.getLocalizedMessage();
        return d_ex.getClass().getSimpleName() + (msg == null ? "" : ": " + msg);
    }

    /** @return the stack trace as text */
    public String getDetails() {
        StringWriter sw = new StringWriter();
        d_ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
