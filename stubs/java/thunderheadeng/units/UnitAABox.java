// Stand-in for the outside library thunderheadeng.units (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.units;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;

/** An immutable axis-aligned box whose corners carry units. */
public class UnitAABox implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UnitPoint3D min;
    private final UnitPoint3D max;

    /** The corners are reordered so that min is below max on every axis. */
    public UnitAABox(UnitPoint3D p1, UnitPoint3D p2) {
        final UnitPoint3D[] r = GeomUtil.rectify(p1, p2);
        min = r[0];
        max = r[1];
    }

    public UnitAABox(AABox box, Unit<?> unit) {
        this(new UnitPoint3D(box.getMin(), unit), new UnitPoint3D(box.getMax(), unit));
    }

    public UnitPoint3D getMin() {
        return min;
    }

    public UnitPoint3D getMax() {
        return max;
    }

    public UnitPoint3D getCenter() {
        final UnitPoint3D half = max.sub(min);
        return min.add(new UnitPoint3D(half.xu().scale(0.5), half.yu().scale(0.5), half.zu().scale(0.5)));
    }

    public AABox getAABox(Unit<?> unit) {
        return new AABox(min.getPoint3dValue(unit), max.getPoint3dValue(unit));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnitAABox b && min.equals(b.min) && max.equals(b.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(min, max);
    }

    @Override
    public String toString() {
        return "[" + min + " - " + max + "]";
    }
}
