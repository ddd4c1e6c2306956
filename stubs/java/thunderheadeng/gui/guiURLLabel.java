// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

/** A label showing a web address as a link; clicking it opens the address in the browser. */
public class guiURLLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    private final String url;

    public guiURLLabel(String url) {
        super("<html><a href=\"" + url + "\">" + url + "</a></html>");
        this.url = url;
        setToolTipText(url);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { open(); }
        });
    }

    private void open() {
        try {
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
