// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

/** Thrown when the user cancels a long operation. */
public class CancelledException extends Exception {
    private static final long serialVersionUID = 1L;

    public CancelledException() { super("Cancelled"); }
    public CancelledException(String message) { super(message); }
}
