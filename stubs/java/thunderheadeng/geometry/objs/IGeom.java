// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Immutable geometry made of primitives: faces (type bit 1), curves (2) and points (4). Methods
 * taking a "types" mask count only primitives whose bit is set (7 = all).
 */
public interface IGeom extends Serializable {
    int FACES = 1;
    int CURVES = 2;
    int POINTS = 4;

    /** A copy sharing pooled points where possible (or this). */
    IGeom optimize(IPointOptimizer pool);

    /** The geometry moved by the transform (this for the identity). */
    IGeom transform(TransformInfo ti, int options);

    /** Grows aabb to hold this geometry and returns it. */
    AABox getBoundingBox(AABox aabb);

    /** Whether a node holding this geometry should bake its transform into it. */
    default boolean getBakeTransform() {
        return false;
    }

    /** Which transforms keep this geometry's kind. */
    IDOF getDOF();

    IDOF getRetainingDOF();

    boolean isAxisAlignedBlock(TransformInfo parentXform);

    /** True for surfaces with no enclosed volume. */
    boolean isShell();

    int getNumPrims(int types);

    /** The primitive type bits of every primitive from offset on. */
    Iterator<Byte> iteratePrimTypes(int offset);

    boolean canExplode();

    /** Adds the parts this geometry breaks into to prims and returns it. */
    Collection<IGeom> explode(Collection<IGeom> prims);

    void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
        Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester);

    void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
        IBoxCollector isects) throws CancelObjectPicking;

    /** Reports primitives whose bounds pass the test. */
    void find(ITest<AABox> test, IResult<? super FoundPrimitive> result);

    void getAll(IResult<? super IPrimitive> result);

    /** A primitive found by a search with its index among its geometry's primitives. */
    final class FoundPrimitive {
        public final IPrimitive prim;
        public final int index;

        public FoundPrimitive(IPrimitive prim, int index) {
            this.prim = prim;
            this.index = index;
        }
    }
}
