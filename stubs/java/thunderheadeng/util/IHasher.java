// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

/** An equality strategy: how a collection hashes and compares its elements. */
public interface IHasher<T> {
    int hash(T obj);
    boolean equal(T a, T b);
}
