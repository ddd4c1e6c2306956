// Stand-in for the outside library thunderheadeng.license3 (not served by any registry): a plain
// stand-in written from its callers in EltaBex; a banner panel for the activation dialog.
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A coloured strip with an icon, a title and a subtitle. */
public class TopBanner extends JPanel
{
    public TopBanner(String title, String subtitle, Color background, Icon icon)
    {
        super(new BorderLayout(10, 0));
        setBackground(background);
        setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        if (icon != null)
            add(new JLabel(icon), BorderLayout.WEST);
        final JPanel text = new JPanel(new BorderLayout());
        text.setOpaque(false);
        final JLabel t = new JLabel(title);
        t.setForeground(Color.WHITE);
        t.setFont(t.getFont().deriveFont(Font.BOLD, t.getFont().getSize2D() * 1.4f));
        text.add(t, BorderLayout.CENTER);
        if (subtitle != null && !subtitle.isEmpty()) {
            final JLabel s = new JLabel(subtitle);
            s.setForeground(Color.WHITE);
            text.add(s, BorderLayout.SOUTH);
        }
        add(text, BorderLayout.CENTER);
    }
}
