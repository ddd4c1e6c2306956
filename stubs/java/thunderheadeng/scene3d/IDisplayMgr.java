// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Keeps the displays of a set of objects of type T in step with them.
package thunderheadeng.scene3d;

public interface IDisplayMgr<T> {
    void add(T obj);

    void remove(T obj);

    default void update(T obj) {
        remove(obj);
        add(obj);
    }
}
