// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A check box with a third, mixed state for editing several objects that disagree.
 * States: 0 unchecked, 1 checked, 2 mixed. In mode 0 a click toggles between checked and
 * unchecked (a mixed box becomes checked); in mode 1 a click cycles unchecked, checked, mixed.
 */
public class guiMultiStateCheckBox extends guiCheckBox {
    private static final long serialVersionUID = 1L;

    public static final int UNCHECKED = 0, CHECKED = 1, MIXED = 2;

    private int state;
    private int mode;

    public guiMultiStateCheckBox(String text) { this(text, false); }

    public guiMultiStateCheckBox(String text, boolean selected) {
        super(text, selected);
        state = selected ? CHECKED : UNCHECKED;
        addActionListener(e -> {
            int next = (mode == 1) ? (state + 1) % 3 : (state == CHECKED ? UNCHECKED : CHECKED);
            setState(next);
        });
    }

    public int getState() { return state; }

    public void setState(int state) {
        this.state = state;
        super.setSelected(state == CHECKED);
        // a change to or from the mixed state does not change the button model, so tell listeners
        fireStateChanged();
        repaint();
    }

    public void setMode(int mode) { this.mode = mode; }

    @Override
    public void setSelected(boolean selected) {
        state = selected ? CHECKED : UNCHECKED;
        super.setSelected(selected);
        repaint();
    }

    @Override
    public boolean isSelected() { return state == CHECKED; }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (state == MIXED) {
            Icon icon = getIcon() != null ? getIcon() : UIManager.getIcon("CheckBox.icon");
            int w = icon == null ? 13 : icon.getIconWidth(), h = icon == null ? 13 : icon.getIconHeight();
            Insets in = getInsets();
            int x = in.left, y = (getHeight() - h) / 2;
            g.setColor(isEnabled() ? getForeground() : UIManager.getColor("Label.disabledForeground"));
            g.fillRect(x + w / 4, y + h / 2 - 1, w / 2, 2);
        }
    }
}
