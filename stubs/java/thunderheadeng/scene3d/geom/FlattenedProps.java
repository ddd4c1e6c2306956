// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// One props entry per primitive; past the end the last entry repeats.
package thunderheadeng.scene3d.geom;

import java.util.Arrays;

public final class FlattenedProps implements IPropsSrc {
    private static final long serialVersionUID = 1L;
    private final IPrimProps[] d_props;

    public FlattenedProps(IPrimProps... props) {
        d_props = props.clone();
    }

    @Override
    public IPrimProps get(int ix) {
        if (d_props.length == 0) return null;
        return d_props[Math.min(ix, d_props.length - 1)];
    }

    public int size() { return d_props.length; }

    @Override public boolean equals(Object o) { return o instanceof FlattenedProps f && Arrays.equals(f.d_props, d_props); }
    @Override public int hashCode() { return Arrays.hashCode(d_props); }
}
