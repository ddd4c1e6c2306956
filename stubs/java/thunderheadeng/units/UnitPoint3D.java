// Stand-in for the outside library thunderheadeng.units (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.units;

import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.geometry.AABox;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import org.jscience.physics.units.Unit;

/** An immutable 3D point whose coordinates carry units. */
public class UnitPoint3D implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UnitDouble x;
    private final UnitDouble y;
    private final UnitDouble z;

    public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public UnitPoint3D(double x, double y, double z, Unit<?> unit) {
        this(new UnitDouble(x, unit), new UnitDouble(y, unit), new UnitDouble(z, unit));
    }

    public UnitPoint3D(Tuple3d p, Unit<?> unit) {
        this(p.x, p.y, p.z, unit);
    }

    public UnitDouble xu() {
        return x;
    }

    public UnitDouble yu() {
        return y;
    }

    public UnitDouble zu() {
        return z;
    }

    public double x(Unit<?> unit) {
        return x.getValue(unit);
    }

    public double y(Unit<?> unit) {
        return y.getValue(unit);
    }

    public double z(Unit<?> unit) {
        return z.getValue(unit);
    }

    /** The unit of the x coordinate (all three share it unless built from mixed UnitDoubles). */
    public Unit<?> getUnit() {
        return x.getUnit();
    }

    public Point3d getValue(Unit<?> unit) {
        return getPoint3dValue(unit);
    }

    public Point3d getPoint3dValue(Unit<?> unit) {
        return new Point3d(x.getValue(unit), y.getValue(unit), z.getValue(unit));
    }

    public UnitPoint3D add(UnitPoint3D p) {
        return new UnitPoint3D(x.add(p.x), y.add(p.y), z.add(p.z));
    }

    /** Grows the box to hold this point, taken in the given unit. */
    public AABox add(AABox box, Unit<?> unit) {
        return box.add(getPoint3dValue(unit));
    }

    public UnitPoint3D sub(UnitPoint3D p) {
        return new UnitPoint3D(x.sub(p.x), y.sub(p.y), z.sub(p.z));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnitPoint3D p && x.equals(p.x) && y.equals(p.y) && z.equals(p.z);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
