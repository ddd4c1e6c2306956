// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.List;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Geometry with no primitives; its bounds stay empty. */
public final class EmptyGeom extends AGeom {
    private static final long serialVersionUID = 1L;

    public static final EmptyGeom INSTANCE = new EmptyGeom();

    private EmptyGeom() {
    }

    @Override
    public List<IPrimitive> getPrims() {
        return List.of();
    }

    @Override
    public EmptyGeom transform(TransformInfo ti, int options) {
        return this;
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        return aabb;
    }

    @Override
    public boolean canExplode() {
        return false;
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
