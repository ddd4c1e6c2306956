// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.EventObject;

/** A colour change: the scheme, and the key and new colour (key null when the whole scheme changed). */
public class ColorChangedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final ColorScheme scheme;
    private final String key;
    private final Color color;

    public ColorChangedEvent(Object source, ColorScheme scheme, String key, Color color) {
        super(source);
        this.scheme = scheme;
        this.key = key;
        this.color = color;
    }

    public ColorScheme getScheme() { return scheme; }
    public String getKey() { return key; }
    public Color getColor() { return color; }
    public boolean isWholeScheme() { return key == null; }
}
