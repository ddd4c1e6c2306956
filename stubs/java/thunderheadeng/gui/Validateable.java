// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

/** Something whose entered data can be checked before it is saved. */
public interface Validateable {
    boolean validateData(boolean showWarn, boolean allowModify);
}
