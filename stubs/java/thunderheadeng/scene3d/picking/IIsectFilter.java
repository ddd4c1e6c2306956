// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Decides which objects a pick may hit.
package thunderheadeng.scene3d.picking;

public interface IIsectFilter {
    IIsectFilter ALL = new DefaultFilter();

    boolean acceptPickObjType(Class<?> type);

    boolean acceptPickObject(Object obj);
}
