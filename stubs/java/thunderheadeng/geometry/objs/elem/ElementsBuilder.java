// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import thunderheadeng.util.IPropertySet;

/**
 * Joins the elements of consecutive primitive ranges into one set: add sources for the current
 * range, then next(count) moves past it; finish gives the joined (read-only) set. Primitives with
 * no source get the property's default.
 */
public class ElementsBuilder {
    private record Part(int start, int count, IElemSource<?> src) implements java.io.Serializable {
    }

    private final Map<Elements.ElemProp<?>, List<Part>> elems = new LinkedHashMap<>();
    private final Map<String, List<Part>> uvs = new LinkedHashMap<>();
    private int base;

    public ElementsBuilder add(Elements.ElemProp<?> prop, IElemSource<?> src, int count) {
        elems.computeIfAbsent(prop, p -> new ArrayList<>()).add(new Part(base, count, src));
        return this;
    }

    public ElementsBuilder addUV(String uvSet, IElemSource<Point2d> src, int count) {
        uvs.computeIfAbsent(uvSet, p -> new ArrayList<>()).add(new Part(base, count, src));
        return this;
    }

    /** Moves to the primitives after the current count. */
    public ElementsBuilder next(int count) {
        base += count;
        return this;
    }

    /** Adds count primitives' elements from offset on in the given set, and moves past them. */
    public ElementsBuilder addRange(IPropertySet from, int offset, int count) {
        for (Elements.ElemProp<?> p : Elements.getAllElemProps())
            if (from.isDefined(p))
                add(p, from.get(p).subset(offset, count), count);
        for (var en : from.get(Elements.UV).entrySet())
            addUV(en.getKey(), en.getValue().subset(offset, count), count);
        return next(count);
    }

    public IPropertySet finish() {
        IPropertySet e = Elements.copyOf(Elements.NONE);
        for (var en : elems.entrySet())
            put(e, en.getKey(), en.getValue());
        if (!uvs.isEmpty()) {
            Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>();
            for (var en : uvs.entrySet())
                uv.put(en.getKey(), join(en.getValue(), null));
            e.set(Elements.UV, uv);
        }
        return Elements.finalizeElements(e);
    }

    private static <T> void put(IPropertySet e, Elements.ElemProp<T> prop, List<Part> parts) {
        e.set(prop, join(parts, prop.getDefault()));
    }

    @SuppressWarnings("unchecked")
    private static <T> IElemSource<T> join(List<Part> parts, IElemSource<T> def) {
        if (parts.size() == 1 && parts.get(0).start == 0)
            return (IElemSource<T>) parts.get(0).src;
        List<Part> ps = List.copyOf(parts);
        return pix -> {
            for (Part p : ps)
                if (pix >= p.start && pix < p.start + p.count)
                    return ((IElemSource<T>) p.src).getPrimElement(pix - p.start);
            return def == null ? null : def.getPrimElement(pix);
        };
    }
}
