// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/** A button drawn as a hyperlink: underlined link-coloured text, no border, hand cursor. */
public class HTMLBtn extends JButton {
    private static final long serialVersionUID = 1L;

    public HTMLBtn(String text) {
        super();
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setMargin(new Insets(0, 0, 0, 0));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setHorizontalAlignment(LEFT);
        setText(text);
    }

    @Override
    public void setText(String text) {
        super.setText("<html><a href=\"#\">" + escape(text == null ? "" : text) + "</a></html>");
    }

    /** Removes every action listener. */
    public void clearListeners() {
        for (ActionListener l : getActionListeners()) removeActionListener(l);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    /** No baseline when laid out narrower than its insets (a hidden panel): the HTML view refuses negative sizes. */
    @Override
    public int getBaseline(int width, int height) {
        try {
            return super.getBaseline(width, height);
        }
        catch (IllegalArgumentException e) {
            return -1;
        }
    }
}
