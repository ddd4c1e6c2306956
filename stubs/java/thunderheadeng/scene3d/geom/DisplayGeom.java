// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A geometry node with its per-primitive display props; the stand-in only holds them (nothing is drawn).
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.objs.node.GeomNodeLeaf;
import thunderheadeng.geometry.objs.node.IGeomNode;

public class DisplayGeom {
    public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeLeaf.EMPTY_NODE, new FlattenedProps());

    public final IGeomNode node;
    public final IPropsSrc props;

    public DisplayGeom(IGeomNode node, IPropsSrc props) {
        this.node = node;
        this.props = props;
    }

    public DisplayGeom(IGeomNode node, IPrimProps props) {
        this(node, new UniformProps(props));
    }
}
