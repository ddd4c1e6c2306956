// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

/** Marks a class whose instances must be cloned (not shared) when their owner is cloned. */
public interface ICloneRequired extends Cloneable {
}
