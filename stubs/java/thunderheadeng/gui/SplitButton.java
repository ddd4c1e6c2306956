// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/** A button that carries a popup menu and draws a small arrow to show it has one. */
public class SplitButton extends JButton {
    private static final long serialVersionUID = 1L;
    private static final int ARROW_W = 12;

    private final JPopupMenu d_menu = new JPopupMenu();

    public SplitButton(String text) {
        super(text);
        pad();
    }

    public SplitButton(Action action) {
        super(action);
        pad();
    }

    private void pad() {
        java.awt.Insets m = getMargin();
        if (m != null) {
            setMargin(new java.awt.Insets(m.top, m.left, m.bottom, m.right + ARROW_W));
        }
    }

    public JPopupMenu getMenu() {
        return d_menu;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int cx = getWidth() - ARROW_W / 2 - 4, cy = getHeight() / 2;
        g.setColor(isEnabled() ? getForeground() : java.awt.Color.GRAY);
        g.fillPolygon(new Polygon(new int[] {cx - 4, cx + 4, cx}, new int[] {cy - 2, cy - 2, cy + 3}, 3));
    }
}
