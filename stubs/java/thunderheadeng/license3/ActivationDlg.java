// Stand-in for the outside library thunderheadeng.license3 (not served by any registry): a plain
// stand-in written from its callers in EltaBex. It ACTIVATES NOTHING: it only tells the user that
// activation is not available, and accepts no key, file, server or setting.
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** The licensing dialog; here it only says that activation is not available. */
public class ActivationDlg
{
    static final String MESSAGE = "Activation is not available in this build: %s cannot be licensed here.";

    private final JFrame d_owner;
    private final LicenseManager d_lm;
    private final String d_title;
    private final String d_product;
    private final String d_versionText;
    private final TopBanner d_banner;

    public ActivationDlg(JFrame owner, LicenseManager lm, String title, String product, String versionText,
        TopBanner banner, TeciProps prefs, TypedProp<String> dirProp, TypedProp<String> serverProp,
        TypedProp<String> pwdProp)
    {
        d_owner = owner;
        d_lm = lm;
        d_title = title;
        d_product = product;
        d_versionText = versionText;
        d_banner = banner;
    }

    /** Shows the message (modally; on stderr when headless). Returns whether the manager is authorized: never. */
    public boolean doModal()
    {
        final String msg = String.format(MESSAGE, d_product);
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(msg);
            return d_lm.isAuthorized();
        }
        final JDialog dlg = new JDialog(d_owner, d_title, true);
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        final JPanel content = new JPanel(new BorderLayout(0, 10));
        if (d_banner != null)
            content.add(d_banner, BorderLayout.NORTH);
        final JLabel text = new JLabel("<html>" + d_versionText + "<br><br>" + msg + "</html>");
        text.setBorder(BorderFactory.createEmptyBorder(10, 15, 0, 15));
        content.add(text, BorderLayout.CENTER);
        final JButton close = new JButton("Close");
        close.addActionListener(e -> dlg.dispose());
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        content.add(buttons, BorderLayout.SOUTH);
        dlg.setContentPane(content);
        dlg.getRootPane().setDefaultButton(close);
        dlg.pack();
        dlg.setLocationRelativeTo(d_owner);
        dlg.setVisible(true);
        return d_lm.isAuthorized();
    }
}
