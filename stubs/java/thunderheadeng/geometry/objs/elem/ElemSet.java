// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.util.IPropertySet;

/** The property set holding a geometry's element sources; frozen sets refuse changes. */
final class ElemSet implements IPropertySet, Serializable {
    private static final long serialVersionUID = 1L;

    final Map<Object, Object> values = new LinkedHashMap<>();
    private final Map<Object, Prop<?>> props = new LinkedHashMap<>();
    boolean frozen;

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop) {
        Object key = prop.getKey();
        return values.containsKey(key) ? (T) values.get(key) : prop.getDefault();
    }

    @Override
    public <T> void set(Prop<T> prop, T value) {
        if (frozen)
            throw new UnsupportedOperationException("finished element sets cannot change");
        values.put(prop.getKey(), value);
        props.put(prop.getKey(), prop);
    }

    @Override
    public boolean isDefined(Prop<?> prop) {
        return values.containsKey(prop.getKey());
    }

    @Override
    public void remove(Prop<?> prop) {
        if (frozen)
            throw new UnsupportedOperationException("finished element sets cannot change");
        values.remove(prop.getKey());
        props.remove(prop.getKey());
    }

    Iterable<Prop<?>> definedProps() {
        return props.values();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ElemSet e && values.equals(e.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
