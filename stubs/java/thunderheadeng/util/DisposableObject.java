// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

/** Base of a {@link Disposable} that starts with one holder (its creator). */
public abstract class DisposableObject implements Disposable {
    private final DisposableCounter d_counter = new DisposableCounter();

    protected DisposableObject() { d_counter.acquire(this); }

    @Override public void acquire() { d_counter.acquire(this); }
    @Override public void release() { d_counter.release(this); }
    @Override public void dispose() { }
}
