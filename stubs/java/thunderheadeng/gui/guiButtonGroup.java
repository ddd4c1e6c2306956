// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/** A ButtonGroup filled from its constructor. */
public class guiButtonGroup extends ButtonGroup {
    private static final long serialVersionUID = 1L;

    public guiButtonGroup(AbstractButton... buttons) {
        for (AbstractButton b : buttons) add(b);
    }
}
