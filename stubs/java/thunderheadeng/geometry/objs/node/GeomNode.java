// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.IdentityXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.IPropertySet;

/** The general geometry node. */
public class GeomNode implements IGeomNode {
    private static final long serialVersionUID = 1L;

    private final ITransform xform;
    private final IGeom geom;
    private final IPropertySet elems;
    private final List<IGeomNode> children;

    public GeomNode(ITransform xform, IGeom geom, IPropertySet elems, List<? extends IGeomNode> children) {
        this.xform = xform == null || xform.isIdentity() ? IdentityXform.INSTANCE : xform;
        this.geom = geom == null ? thunderheadeng.geometry.objs.EmptyGeom.INSTANCE : geom;
        this.elems = elems == null ? Elements.NONE : elems;
        this.children = children == null ? List.of() : List.copyOf(children);
    }

    @Override
    public IGeom getLocalGeom() {
        return geom;
    }

    @Override
    public IPropertySet getLocalElements() {
        return elems;
    }

    @Override
    public ITransform getLocalTransform() {
        return xform;
    }

    @Override
    public List<IGeomNode> getChildren() {
        return children;
    }

    @Override
    public int getNumPrims(int types) {
        int n = geom.getNumPrims(types);
        for (IGeomNode c : children)
            n += c.getNumPrims(types);
        return n;
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        TransformInfo ti = xform.getInfo();
        ti.getBounds(geom, aabb);
        for (IGeomNode c : children) {
            AABox cb = c.getBoundingBox(new AABox());
            aabb.add(ti.isIdentity() ? cb : cb.transform(ti.xform));
        }
        return aabb;
    }

    @Override
    public IGeomNode flatten() {
        List<IGeom> geoms = new ArrayList<>();
        ElementsBuilder eb = new ElementsBuilder();
        collect(this, TransformInfo.IDENTITY, geoms, eb);
        return new GeomNodeLeaf(GeomUtil.group(geoms), eb.finish());
    }

    private static void collect(IGeomNode n, TransformInfo parent, List<IGeom> geoms, ElementsBuilder eb) {
        TransformInfo ti = parent.concatenate(n.getLocalTransform()).getInfo();
        IGeom g = n.getLocalGeom().transform(ti, 0);
        if (!(g instanceof thunderheadeng.geometry.objs.EmptyGeom)) {
            geoms.add(g);
            eb.addRange(Elements.transform(n.getLocalElements(), ti), 0, g.getNumPrims(7));
        }
        for (IGeomNode c : n.getChildren())
            collect(c, ti, geoms, eb);
    }

    @Override
    public IGeomNode transform(TransformInfo ti) {
        if (ti.isIdentity())
            return this;
        return new GeomNode(ti.concatenate(xform), geom, elems, children).bakeIfRecommended();
    }

    @Override
    public IGeomNode quickTransform(TransformInfo ti) {
        return transform(ti);
    }

    @Override
    public IGeomNode bakeIfRecommended() {
        // bake when the geometry asks for it, or when it keeps its kind under the transform
        if (xform.isIdentity() || !geom.getBakeTransform() && !geom.getDOF().accepts(xform.getInfo().xform))
            return this;
        TransformInfo ti = xform.getInfo();
        List<IGeomNode> tc = new ArrayList<>(children.size());
        for (IGeomNode c : children)
            tc.add(c.transform(ti));
        return new GeomNode(IdentityXform.INSTANCE, geom.transform(ti, 0), Elements.transform(elems, ti), tc);
    }

    @Override
    public IGeomNode prune() {
        List<IGeomNode> kept = new ArrayList<>();
        boolean changed = false;
        for (IGeomNode c : children) {
            IGeomNode p = c.prune();
            if (p.getNumPrims(7) == 0 && p.getChildren().isEmpty() && p.getLocalGeom().getNumPrims(7) == 0) {
                changed = true;
                continue;
            }
            changed |= p != c;
            kept.add(p);
        }
        return changed ? new GeomNode(xform, geom, elems, kept) : this;
    }

    @Override
    public IGeomNode applyLocalElements(IPropertySet elements) {
        IPropertySet e = Elements.copyOf(elems);
        for (Elements.ElemProp<?> p : Elements.getAllElemProps())
            copy(elements, e, p);
        if (elements.isDefined(Elements.UV)) {
            Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>(elems.get(Elements.UV));
            uv.putAll(elements.get(Elements.UV));
            e.set(Elements.UV, uv);
        }
        return new GeomNode(xform, geom, Elements.finalizeElements(e), children);
    }

    private static <T> void copy(IPropertySet from, IPropertySet to, IPropertySet.Prop<T> p) {
        if (from.isDefined(p))
            to.set(p, from.get(p));
    }

    @Override
    public IGeomNode applyUVElements(String uvSet,
        BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> f) {
        return applyUV(uvSet, f, new int[1]);
    }

    private GeomNode applyUV(String uvSet, BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> f,
        int[] offset) {
        int n = geom.getNumPrims(7);
        IElemSource<Point2d> old = elems.get(Elements.UV).getOrDefault(uvSet, Elements.NO_UV);
        List<IElemSource<Point2d>> per = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            per.add(f.apply(offset[0] + i, old.getPrimSource(i)));
        offset[0] += n;
        IElemSource<Point2d> joined = pix -> {
            IElemSource<Point2d> s = pix < per.size() ? per.get(pix) : null;
            return s == null ? null : s.getPrimElement(0);
        };
        IPropertySet e = Elements.copyOf(elems);
        Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>(elems.get(Elements.UV));
        uv.put(uvSet, joined);
        e.set(Elements.UV, uv);
        List<IGeomNode> nc = new ArrayList<>(children.size());
        for (IGeomNode c : children)
            nc.add(c instanceof GeomNode g ? g.applyUV(uvSet, f, offset) : c);
        return new GeomNode(xform, geom, Elements.finalizeElements(e), nc);
    }

    @Override
    public IGeomNode getPickable(Runnable validateProgress, boolean wireframe) {
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GeomNode n && xform.getInfo().equals(n.xform.getInfo()) && geom.equals(n.geom)
            && elems.equals(n.elems) && children.equals(n.children);
    }

    @Override
    public int hashCode() {
        return geom.hashCode() * 31 + children.hashCode();
    }
}
