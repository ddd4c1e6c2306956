// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.colorscheme;

import java.util.EventListener;

/** Told when a colour of the current scheme, or the current scheme itself, changes. */
public interface ColorChangedListener extends EventListener {
    void colorChanged(ColorChangedEvent e);
}
