// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

/** Called when an entry of an MRUMenu is chosen; returns false if the file could not be used. */
public interface MRUListener {
    boolean itemSelected(int index, String filename);
}
