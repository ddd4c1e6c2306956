// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** A base icon with a small decoration painted in one corner: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. */
public class DecoratedIcon extends ImageIcon {
    private static final long serialVersionUID = 1L;

    public static final int TOP_LEFT = 0, TOP_RIGHT = 1, BOTTOM_LEFT = 2, BOTTOM_RIGHT = 3;

    public DecoratedIcon(Icon base, Icon decoration, int corner) {
        int w = Math.max(1, base.getIconWidth()), h = Math.max(1, base.getIconHeight());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        base.paintIcon(null, g, 0, 0);
        if (decoration != null) {
            int dx = (corner == TOP_RIGHT || corner == BOTTOM_RIGHT) ? w - decoration.getIconWidth() : 0;
            int dy = (corner == BOTTOM_LEFT || corner == BOTTOM_RIGHT) ? h - decoration.getIconHeight() : 0;
            decoration.paintIcon(null, g, dx, dy);
        }
        g.dispose();
        setImage(img);
    }
}
