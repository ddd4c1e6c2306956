// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.guiPanel;

/**
 * A button showing a colour swatch; clicking it opens a colour chooser. A null colour (for
 * example several objects with different colours) shows as an empty crossed swatch. With the
 * ALLOW_NONE option the chooser also offers "None", which sets null.
 */
@SuppressWarnings("deprecation")
public class ColorButton extends JButton {
    private static final long serialVersionUID = 1L;

    public static final int ALLOW_NONE = 1;

    private final int options;
    private Color color;
    private final List<Observer> observers = new ArrayList<>();

    public ColorButton() { this(0); }

    public ColorButton(int options) {
        this.options = options;
        setIcon(new Swatch());
        setPreferredSize(new Dimension(60, 24));
        addActionListener(e -> editColor());
    }

    public Color getColor() { return color; }

    public void setColor(Color color) {
        this.color = color;
        repaint();
    }

    /** Panels told when the user picks a colour. */
    public void addObserver(Observer o) { observers.add(o); }

    /** Opens the colour chooser and takes the chosen colour. */
    public void editColor() {
        Component owner = SwingUtilities.getWindowAncestor(this);
        JColorChooser chooser = new JColorChooser(color == null ? Color.WHITE : color);
        Object[] choices = (options & ALLOW_NONE) != 0 ? new Object[] { "OK", "None", "Cancel" } : new Object[] { "OK", "Cancel" };
        int r = JOptionPane.showOptionDialog(owner, chooser, "Choose Color", JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, choices, choices[0]);
        if (r < 0 || "Cancel".equals(choices[r])) return;
        Color chosen = "None".equals(choices[r]) ? null : chooser.getColor();
        setColor(chosen);
        for (Observer o : observers) o.update(null, this);
        guiPanel.changed(this, this);
        fireStateChanged();
    }

    private final class Swatch implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            int w = getIconWidth(), h = getIconHeight();
            if (color != null) {
                g.setColor(isEnabled() ? color : blend(color, c.getBackground()));
                g.fillRect(x, y, w, h);
            } else {
                g.setColor(Color.GRAY);
                g.drawLine(x, y + h - 1, x + w - 1, y);
            }
            g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
            g.drawRect(x, y, w - 1, h - 1);
        }

        @Override public int getIconWidth() { return Math.max(16, getWidth() - 16); }
        @Override public int getIconHeight() { return Math.max(10, getHeight() - 12); }
    }

    private static Color blend(Color a, Color b) {
        return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2, (a.getBlue() + b.getBlue()) / 2);
    }
}
