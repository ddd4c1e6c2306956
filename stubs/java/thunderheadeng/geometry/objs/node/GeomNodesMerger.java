// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.List;

/** Gathers nodes (with their primitive counts) into one group node. */
public class GeomNodesMerger {
    private final List<IGeomNode> nodes = new ArrayList<>();

    public GeomNodesMerger add(IGeomNode node, int numPrims) {
        assert node.getNumPrims(7) == numPrims;
        nodes.add(node);
        return this;
    }

    /** The only node, or a group of all of them. */
    public IGeomNode finish() {
        if (nodes.size() == 1)
            return nodes.get(0);
        return GeomNodeUtil.newNode(nodes);
    }
}
