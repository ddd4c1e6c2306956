// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.elem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.IPropertySet;

/**
 * The per-primitive elements of geometry, kept in a property set: element properties (ElemProp,
 * one source each) and texture coordinate sets (UV, by name). Finished sets are read-only.
 */
public final class Elements {
    private Elements() {
    }

    /** Which vertex order faces the front of a face. */
    public enum Orient {
        CCW, CW;

        public boolean isCCW() {
            return this == CCW;
        }

        public Orient flip() {
            return this == CCW ? CW : CCW;
        }
    }

    /** An element property: a per-primitive source with a uniform default. */
    public static final class ElemProp<T> implements IPropertySet.Prop<IElemSource<T>>, java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final String key;
        private final IElemSource<T> def;

        private ElemProp(String key, T defVal) {
            this.key = key;
            this.def = IElemSource.uniform(defVal);
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public IElemSource<T> getDefault() {
            return def;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /** Named texture coordinate sets. */
    public static final class UVProp implements IPropertySet.Prop<Map<String, IElemSource<Point2d>>>, java.io.Serializable {
        private static final long serialVersionUID = 1L;

        private UVProp() {
        }

        @Override
        public Object getKey() {
            return "uv";
        }

        @Override
        public Map<String, IElemSource<Point2d>> getDefault() {
            return Collections.emptyMap();
        }
    }

    public static final IElemSource<Orient> CCW = IElemSource.uniform(Orient.CCW);
    public static final IElemSource<Orient> CW = IElemSource.uniform(Orient.CW);
    public static final ElemProp<Orient> ORIENT = new ElemProp<>("orient", Orient.CCW);
    /** Edges drawn as creases (sharp). */
    public static final ElemProp<Boolean> CREASES = new ElemProp<>("creases", Boolean.FALSE);
    public static final UVProp UV = new UVProp();
    /** The source meaning "no texture coordinates". */
    public static final IElemSource<Point2d> NO_UV = IElemSource.uniform(null);
    /** The empty, read-only element set. */
    public static final IPropertySet NONE = finalizeElements(new ElemSet());

    public static List<ElemProp<?>> getAllElemProps() {
        return List.of(ORIENT, CREASES);
    }

    public static <T> IPropertySet newElements(IPropertySet.Prop<T> prop, T value) {
        ElemSet e = new ElemSet();
        e.set(prop, value);
        return finalizeElements(e);
    }

    /** Elements holding one texture coordinate set. */
    public static IPropertySet newElements(String uvSet, IElemSource<Point2d> uv) {
        return newElements(UV, Map.of(uvSet, uv));
    }

    /** A changeable copy. */
    public static IPropertySet copyOf(IPropertySet elems) {
        ElemSet e = new ElemSet();
        for (ElemProp<?> p : getAllElemProps())
            copy(elems, e, p);
        if (elems.isDefined(UV))
            e.set(UV, elems.get(UV));
        return e;
    }

    private static <T> void copy(IPropertySet from, IPropertySet to, IPropertySet.Prop<T> p) {
        if (from.isDefined(p))
            to.set(p, from.get(p));
    }

    /** A read-only version of the set. */
    public static IPropertySet finalizeElements(IPropertySet elems) {
        ElemSet e = elems instanceof ElemSet s && !s.frozen ? s : (ElemSet) copyOf(elems);
        e.frozen = true;
        return e;
    }

    /** The elements of the one primitive m, re-indexed to 0. */
    public static IPropertySet getPrimElements(IPropertySet elems, int m) {
        return range(elems, m, 1);
    }

    /** The elements of count primitives from offset on, re-indexed from 0. */
    public static IPropertySet range(IPropertySet elems, int offset, int count) {
        ElemSet e = new ElemSet();
        for (ElemProp<?> p : getAllElemProps())
            subset(elems, e, p, offset, count);
        if (elems.isDefined(UV)) {
            Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>();
            for (var en : elems.get(UV).entrySet())
                uv.put(en.getKey(), en.getValue().subset(offset, count));
            e.set(UV, uv);
        }
        return finalizeElements(e);
    }

    private static <T> void subset(IPropertySet from, IPropertySet to, ElemProp<T> p, int offset, int count) {
        if (from.isDefined(p))
            to.set(p, from.get(p).subset(offset, count));
    }

    /** Elements for geometry moved by the transform: a mirror turns every face's orientation. */
    public static IPropertySet transform(IPropertySet elems, TransformInfo ti) {
        if (ti.isIdentity() || ti.xform.determinant() > 0)
            return elems;
        IPropertySet e = copyOf(elems);
        IElemSource<Orient> o = elems.get(ORIENT);
        e.set(ORIENT, o instanceof IElemSource.Uniform<Orient> u ? IElemSource.uniform(u.value().flip())
            : pix -> o.getPrimElement(pix).flip());
        return finalizeElements(e);
    }
}
