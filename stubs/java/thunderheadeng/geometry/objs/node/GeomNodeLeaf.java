// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.node;

import java.util.List;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.transform.IdentityXform;
import thunderheadeng.util.IPropertySet;

/** A node with geometry only: no transform and no children. */
public class GeomNodeLeaf extends GeomNode {
    private static final long serialVersionUID = 1L;

    public static final GeomNodeLeaf EMPTY_NODE = new GeomNodeLeaf(EmptyGeom.INSTANCE, Elements.NONE);

    public GeomNodeLeaf(IGeom geom, IPropertySet elems) {
        super(IdentityXform.INSTANCE, geom, elems, List.of());
    }
}
