// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A source of per-primitive display properties.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

public interface IPropsSrc extends Serializable {
    /** Props of primitive ix. */
    IPrimProps get(int ix);

    /** How many primitives from offset on (at most max) share the props of offset. */
    default int getUniformCount(int offset, int max) {
        IPrimProps p = get(offset);
        int n = 1;
        while (n < max && java.util.Objects.equals(p, get(offset + n)))
            n++;
        return n;
    }

    /** The props of primitives offset .. offset+count-1 as a source of their own. */
    default IPropsSrc subset(int offset, int count) {
        IPrimProps[] props = new IPrimProps[count];
        for (int m = 0; m < count; m++) props[m] = get(offset + m);
        return new FlattenedProps(props);
    }
}
