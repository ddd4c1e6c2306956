// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** A solid rectangle of one colour. Option bits: BORDER draws a dark outline, INSET leaves a 1px margin. */
public class ColorIcon implements Icon {
    public static final int BORDER = 1;
    public static final int INSET = 2;

    private final Color color;
    private final int width, height, options;

    public ColorIcon(Color color, int width, int height, int options) {
        this.color = color;
        this.width = width;
        this.height = height;
        this.options = options;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int m = (options & INSET) != 0 ? 1 : 0;
        int w = width - 2 * m, h = height - 2 * m;
        g.setColor(color == null ? Color.GRAY : color);
        g.fillRect(x + m, y + m, w, h);
        if ((options & BORDER) != 0) {
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x + m, y + m, w - 1, h - 1);
        }
    }

    @Override public int getIconWidth() { return width; }
    @Override public int getIconHeight() { return height; }
}
