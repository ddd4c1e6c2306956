/*
 * A reading failure that carries its 1-based line; a positive line prefixes the message with "Line
 * n: ".
 */
package eltabex.io.fds;

/** Text that is not valid namelist syntax. */
public class FDSParseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int d_line;

    public FDSParseException(String msg, int line) {
        super(line > 0 ? String.format("Line %d: %s", line, msg) : msg);
        d_line = line;
    }

    public int getLine() { return d_line; }
}
