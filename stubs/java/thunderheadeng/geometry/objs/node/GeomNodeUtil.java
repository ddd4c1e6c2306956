// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.IPropertySet;

/** Builders of geometry nodes. */
public final class GeomNodeUtil {
    private GeomNodeUtil() {
    }

    public static final IGeomNode EMPTY_NODE = GeomNodeLeaf.EMPTY_NODE;

    public static IGeomNode newNode(IGeom geom) {
        return new GeomNodeLeaf(geom, Elements.NONE);
    }

    public static IGeomNode newNode(IGeom geom, IPropertySet elems) {
        return new GeomNodeLeaf(geom, elems);
    }

    /** A node grouping the given nodes as children. */
    public static IGeomNode newNode(List<? extends IGeomNode> children) {
        return new GeomNode(null, null, null, children);
    }

    public static IGeomNode newNode(Matrix4d xform, IGeom geom, IPropertySet elems) {
        return new GeomNode(new TransformInfo(xform), geom, elems, List.of()).bakeIfRecommended();
    }

    public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elems, List<? extends IGeomNode> children) {
        return new GeomNode(xform, geom, elems, children);
    }

    /** One piece of a node tree: a local geometry with its elements and its full transform. */
    public static final class QuickFlatten {
        public final TransformInfo ti;
        public final IGeom geom;
        public final IPropertySet elements;

        public QuickFlatten(TransformInfo ti, IGeom geom, IPropertySet elements) {
            this.ti = ti;
            this.geom = geom;
            this.elements = elements;
        }
    }

    /** The pieces of the tree with their full transforms, without transforming any geometry. */
    public static List<QuickFlatten> quickFlatten(IGeomNode node) {
        List<QuickFlatten> r = new ArrayList<>();
        quickFlatten(node, TransformInfo.IDENTITY, r);
        return r;
    }

    private static void quickFlatten(IGeomNode n, TransformInfo parent, List<QuickFlatten> out) {
        TransformInfo ti = parent.concatenate(n.getLocalTransform()).getInfo();
        if (n.getLocalGeom().getNumPrims(7) > 0)
            out.add(new QuickFlatten(ti, n.getLocalGeom(), n.getLocalElements()));
        for (IGeomNode c : n.getChildren())
            quickFlatten(c, ti, out);
    }
}
