// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import javax.swing.JSeparator;

/** A horizontal separator line. */
public class guiSeparator extends JSeparator {
    private static final long serialVersionUID = 1L;

    public guiSeparator() { super(HORIZONTAL); }
}
