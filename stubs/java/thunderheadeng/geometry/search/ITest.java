// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.search;

/** A spatial test on a bounding volume of type T. */
@FunctionalInterface
public interface ITest<T> {
    Containment test(T bounds);
}
