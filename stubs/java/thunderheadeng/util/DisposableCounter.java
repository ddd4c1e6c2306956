// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

/** Counts acquisitions of a {@link Disposable} and disposes it when the count returns to zero. */
public class DisposableCounter {
    private int d_count;

    public synchronized void acquire(Disposable owner) { d_count++; }

    public void release(Disposable owner) {
        boolean dispose;
        synchronized (this) {
            if (d_count <= 0)
                return;
            dispose = --d_count == 0;
        }
        if (dispose)
            owner.dispose();
    }

    public synchronized int getCount() { return d_count; }
}
