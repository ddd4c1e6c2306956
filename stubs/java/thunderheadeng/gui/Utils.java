// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/** Small Swing helpers. */
public final class Utils {
    private Utils() {
    }

    /** Makes every component of the toolbar unfocusable, so clicks leave the focus where it was. */
    public static void noToolBarFocus(JToolBar tb) {
        for (Component c : tb.getComponents()) {
            c.setFocusable(false);
        }
    }

    /** @return the window holding the component, or null */
    public static Window findParentWindow(Component c) {
        return c instanceof Window w ? w : SwingUtilities.getWindowAncestor(c);
    }
}
