// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;

/** A text field that paints grey placeholder text while it is empty, and an optional note icon at its right end. */
public class guiPlaceholderTextField extends guiTextField {
    private static final long serialVersionUID = 1L;

    private String placeholder = "";
    private Icon iconNote;

    public guiPlaceholderTextField() { super(); }

    public guiPlaceholderTextField(String placeholder) {
        super();
        setPlaceholder(placeholder);
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder == null ? "" : placeholder;
        repaint();
    }

    public void setIconNote(Icon icon) {
        iconNote = icon;
        setMargin(new Insets(0, 0, 0, icon == null ? 0 : icon.getIconWidth() + 4));
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getText().isEmpty() && !placeholder.isEmpty()) {
            Insets in = getInsets();
            g.setColor(Color.GRAY);
            g.setFont(getFont());
            g.drawString(placeholder, in.left + 2, in.top + g.getFontMetrics().getAscent());
        }
        if (iconNote != null)
            iconNote.paintIcon(this, g, getWidth() - iconNote.getIconWidth() - 4,
                    (getHeight() - iconNote.getIconHeight()) / 2);
    }
}
