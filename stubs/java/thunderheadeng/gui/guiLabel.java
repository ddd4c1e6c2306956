// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/** A plain label. */
public class guiLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public guiLabel() { super(); }
    public guiLabel(String text) { super(text); }
    public guiLabel(Icon icon) { super(icon); }
}
