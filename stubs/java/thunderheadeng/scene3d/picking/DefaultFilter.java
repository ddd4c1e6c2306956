// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Accepts objects of the given types (of any type when none are given).
package thunderheadeng.scene3d.picking;

public class DefaultFilter implements IIsectFilter {
    private final Class<?>[] d_types;

    public DefaultFilter(Class<?>... types) {
        d_types = types.clone();
    }

    @Override
    public boolean acceptPickObjType(Class<?> type) {
        if (d_types.length == 0) return true;
        for (Class<?> t : d_types)
            if (t.isAssignableFrom(type) || type.isAssignableFrom(t)) return true;
        return false;
    }

    @Override
    public boolean acceptPickObject(Object obj) {
        if (d_types.length == 0) return true;
        for (Class<?> t : d_types)
            if (t.isInstance(obj)) return true;
        return false;
    }
}
