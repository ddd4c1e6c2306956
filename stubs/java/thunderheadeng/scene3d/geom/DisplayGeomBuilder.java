// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Gathers geometry pieces with their props into one DisplayGeom. Plain stand-in: when several
// pieces are gathered they are grouped and their per-primitive elements are dropped (nothing is
// drawn from them here).
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.IPropertySet;

public class DisplayGeomBuilder {
    private final List<IGeom> d_geoms = new ArrayList<>();
    private final List<IPropertySet> d_elems = new ArrayList<>();
    private final PropsBuilder d_props = new PropsBuilder();

    public DisplayGeomBuilder add(IGeom geom, IPropsSrc props, IPropertySet elems) {
        d_geoms.add(geom);
        d_elems.add(elems);
        d_props.add(props, geom.getNumPrims(7));
        return this;
    }

    public DisplayGeomBuilder add(IGeom geom, IPrimProps props, IPropertySet elems) {
        return add(geom, new UniformProps(props), elems);
    }

    public Result finish() {
        IGeomNode node;
        if (d_geoms.size() == 1)
            node = GeomNodeUtil.newNode(d_geoms.get(0), d_elems.get(0) != null ? d_elems.get(0) : Elements.NONE);
        else
            node = GeomNodeUtil.newNode(GeomUtil.group(new ArrayList<>(d_geoms)), Elements.NONE);
        return new Result(node, d_props.finalizeProps());
    }

    public static class Result {
        public final IGeomNode node;
        public final IPropsSrc props;

        Result(IGeomNode node, IPropsSrc props) {
            this.node = node;
            this.props = props;
        }

        public DisplayGeom toDisplay() {
            return new DisplayGeom(node, props);
        }
    }
}
