// Stand-in for the outside library org.jscience.physics.units (its 3.x unit API is not served by any
// registry): a small working replacement written from its callers in EltaBex.
package org.jscience.physics.units;

/** Linear conversion y = x * scale + offset between two compatible units. */
public final class UnitConverter {
    private final double scale;
    private final double offset;

    UnitConverter(double scale, double offset) {
        this.scale = scale;
        this.offset = offset;
    }

    public double convert(double x) {
        return x * scale + offset;
    }

    public UnitConverter inverse() {
        return new UnitConverter(1.0 / scale, -offset / scale);
    }
}
