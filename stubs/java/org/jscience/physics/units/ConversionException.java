// Stand-in for the outside library org.jscience.physics.units (its 3.x unit API is not served by any
// registry): a small working replacement written from its callers in EltaBex.
package org.jscience.physics.units;

/** Thrown when a converter is asked for between units of different dimensions. */
public class ConversionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConversionException(String msg) {
        super(msg);
    }
}
