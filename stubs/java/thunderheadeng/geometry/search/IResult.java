// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.search;

/** Receives objects found by a spatial search together with their containment. */
@FunctionalInterface
public interface IResult<T> {
    void mark(T obj, Containment ctmt);
}
