// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Collects per-primitive props in order and finishes them as one props source.
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

public class PropsBuilder {
    private final List<IPrimProps> d_props = new ArrayList<>();

    public PropsBuilder add(IPrimProps props) {
        d_props.add(props);
        return this;
    }

    public PropsBuilder add(IPrimProps props, int count) {
        for (int m = 0; m < count; m++) d_props.add(props);
        return this;
    }

    public PropsBuilder add(IPropsSrc props, int count) {
        for (int m = 0; m < count; m++) d_props.add(props.get(m));
        return this;
    }

    public int size() { return d_props.size(); }

    public IPropsSrc finalizeProps() {
        if (!d_props.isEmpty() && d_props.stream().allMatch(p -> java.util.Objects.equals(p, d_props.get(0))))
            return new UniformProps(d_props.get(0));
        return new FlattenedProps(d_props.toArray(new IPrimProps[0]));
    }
}
