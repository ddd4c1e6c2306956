// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

/** A reference-counted resource: disposed when the last holder releases it. */
public interface Disposable {
    void acquire();
    void release();
    /** Frees the resources; called once the count drops to zero. */
    void dispose();
}
