// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Carries a value (an image or buffer) from the renderer to a dialog. Holds it until disposed
// (the value is dropped) or released (the holder can no longer be used).
package thunderheadeng.scene3d;

public class IntermediateGraphicsXfer<T> {
    private T d_value;
    private boolean d_released;

    public void set(T value) {
        if (d_released) throw new IllegalStateException("released");
        d_value = value;
    }

    public T get() {
        return d_value;
    }

    public void dispose() {
        d_value = null;
    }

    public void release() {
        d_value = null;
        d_released = true;
    }
}
