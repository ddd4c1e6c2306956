// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.manip;

/** A handle drag that cannot give valid geometry. */
public class ManipException extends Exception {
    private static final long serialVersionUID = 1L;

    public ManipException() {
        super("Invalid manipulation.");
    }

    public ManipException(String message) {
        super(message);
    }

    public ManipException(String message, Throwable cause) {
        super(message, cause);
    }
}
