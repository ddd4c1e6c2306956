// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

/** Something with a modified flag that a document-level tracker can query and reset. */
public interface Modifiable {
    boolean isModified();

    void setModified(boolean modified);
}
