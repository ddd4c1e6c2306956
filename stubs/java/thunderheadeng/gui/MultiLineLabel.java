// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/** Label text wrapped at word boundaries over several lines (a read-only, transparent text area). */
public class MultiLineLabel extends JTextArea {
    private static final long serialVersionUID = 1L;

    public MultiLineLabel(String text) {
        super(text);
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setBorder(null);
        setLineWrap(true);
        setWrapStyleWord(true);
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
    }
}
