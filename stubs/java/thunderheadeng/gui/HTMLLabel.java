// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Desktop;
import java.awt.Dimension;
import java.net.URI;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

/** Read-only HTML text wrapped to a given width; clicking a link opens it in the browser. */
public class HTMLLabel extends JEditorPane {
    private static final long serialVersionUID = 1L;

    private final int wrapWidth;

    public HTMLLabel(String html) { this(html, 0); }

    public HTMLLabel(String html, int width) {
        super("text/html", "");
        wrapWidth = width;
        setEditable(false);
        setOpaque(false);
        setBorder(null);
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFont(UIManager.getFont("Label.font"));
        setText(html.startsWith("<html") ? html : "<html>" + html + "</html>");
        addHyperlinkListener(e -> {
            if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
            try {
                String target = e.getURL() != null ? e.getURL().toString() : e.getDescription();
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(new URI(target));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    @Override
    public Dimension getPreferredSize() {
        if (wrapWidth <= 0) return super.getPreferredSize();
        setSize(wrapWidth, Short.MAX_VALUE);
        Dimension d = super.getPreferredSize();
        return new Dimension(wrapWidth, d.height);
    }
}
