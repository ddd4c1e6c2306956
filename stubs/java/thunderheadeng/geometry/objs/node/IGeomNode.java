// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.List;
import java.util.function.BiFunction;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.IPropertySet;

/**
 * An immutable tree of geometry: a node holds its own (local) geometry with its elements and
 * child nodes, all placed by the node's local transform. Primitives are counted local first, then
 * children depth-first.
 */
public interface IGeomNode extends Serializable {
    IGeom getLocalGeom();

    IPropertySet getLocalElements();

    ITransform getLocalTransform();

    List<IGeomNode> getChildren();

    /** Primitives of the given type bits in this node and below. */
    int getNumPrims(int types);

    /** Grows aabb to hold the node's geometry in its parent's space. */
    AABox getBoundingBox(AABox aabb);

    /** One leaf with every piece's transform baked in. */
    IGeomNode flatten();

    /** This node placed by ti (ti applied after the node's own transform). */
    IGeomNode transform(TransformInfo ti);

    /** As transform; kept for callers that transform many nodes at once. */
    IGeomNode quickTransform(TransformInfo ti);

    /** This node with its transform baked into geometry where the geometry asks for it. */
    IGeomNode bakeIfRecommended();

    /** This node without children that hold no primitives. */
    IGeomNode prune();

    /** This node with the given elements replacing its local ones of the same properties. */
    IGeomNode applyLocalElements(IPropertySet elements);

    /**
     * This tree with the texture coordinate set replaced primitive by primitive: f gets the
     * primitive index (over the whole tree) and its old source and gives the new one.
     */
    IGeomNode applyUVElements(String uvSet,
        BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> f);

    /** The geometry to pick against (here the node itself). */
    IGeomNode getPickable(Runnable validateProgress, boolean wireframe);
}
