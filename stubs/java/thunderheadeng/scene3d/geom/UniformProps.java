// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// The same props for every primitive.
package thunderheadeng.scene3d.geom;

import java.util.Objects;

public final class UniformProps implements IPropsSrc {
    private static final long serialVersionUID = 1L;
    public final IPrimProps props;

    public UniformProps(IPrimProps props) {
        this.props = props;
    }

    @Override public IPrimProps get(int ix) { return props; }
    @Override public int getUniformCount(int offset, int max) { return max; }
    @Override public boolean equals(Object o) { return o instanceof UniformProps u && Objects.equals(u.props, props); }
    @Override public int hashCode() { return Objects.hashCode(props); }
}
