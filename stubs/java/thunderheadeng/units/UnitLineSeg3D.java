// Stand-in for the outside library thunderheadeng.units (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.units;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import org.jscience.physics.units.Unit;

/** An immutable line segment whose end points carry units. */
public class UnitLineSeg3D implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UnitPoint3D p1;
    private final UnitPoint3D p2;

    public UnitLineSeg3D(UnitPoint3D p1, UnitPoint3D p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public UnitLineSeg3D(double x1, double y1, double z1, double x2, double y2, double z2, Unit<?> unit) {
        this(new UnitPoint3D(x1, y1, z1, unit), new UnitPoint3D(x2, y2, z2, unit));
    }

    public UnitLineSeg3D(Tuple3d p1, Tuple3d p2, Unit<?> unit) {
        this(new UnitPoint3D(p1, unit), new UnitPoint3D(p2, unit));
    }

    public Point3d getP1(Unit<?> unit) {
        return p1.getPoint3dValue(unit);
    }

    public Point3d getP2(Unit<?> unit) {
        return p2.getPoint3dValue(unit);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnitLineSeg3D s && p1.equals(s.p1) && p2.equals(s.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return p1 + " - " + p2;
    }
}
