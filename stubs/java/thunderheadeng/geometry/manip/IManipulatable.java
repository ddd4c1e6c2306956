// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.manip;

import java.util.function.Consumer;

/** Geometry that offers drag handles. */
public interface IManipulatable {
    void generateManipHandles(Consumer<? super IHandle> handles);
}
