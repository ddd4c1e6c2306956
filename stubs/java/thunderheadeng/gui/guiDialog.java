// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A dialog with a content pane (getDialogPane, BorderLayout) above a row of buttons chosen by
 * flags (OK = 1, APPLY = 2, CLOSE = 4, CANCEL = 8; 9 is OK and Cancel). doModal shows it and
 * returns the flag of the button that closed it (0 if the window was closed); OK closes only
 * when validateData(true, true) passes.
 */
public class guiDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    public static final int OK = 1, APPLY = 2, CLOSE = 4, CANCEL = 8;

    private final guiPanel dialogPane = new guiPanel(new BorderLayout());
    private final JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    private final java.util.Map<Integer, JButton> buttons = new java.util.HashMap<>();
    private int result;
    private boolean packed;
    private boolean minimumSizeEnabled;

    public guiDialog(Window owner, String title, int buttons) {
        super(owner, title, ModalityType.MODELESS);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(6, 12, 12, 12));
        JPanel content = new JPanel(new BorderLayout());
        content.add(dialogPane, BorderLayout.CENTER);
        content.add(buttonPane, BorderLayout.SOUTH);
        setContentPane(content);

        if ((buttons & OK) != 0) {
            JButton ok = addButton("OK", e -> okPressed(), OK);
            getRootPane().setDefaultButton(ok);
        }
        if ((buttons & APPLY) != 0) addButton("Apply", e -> applyPressed(), APPLY);
        if ((buttons & CLOSE) != 0) addButton("Close", e -> close(CLOSE), CLOSE);
        if ((buttons & CANCEL) != 0) addButton("Cancel", e -> close(CANCEL), CANCEL);

        getRootPane().registerKeyboardAction(e -> close((buttons & CANCEL) != 0 ? CANCEL : 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { close(0); }
        });
    }

    public guiDialog(Window owner, String title) { this(owner, title, OK | CANCEL); }

    private JButton addButton(String text, java.awt.event.ActionListener l, int flag) {
        JButton b = new JButton(text);
        b.addActionListener(l);
        buttonPane.add(b);
        buttons.put(flag, b);
        return b;
    }

    /** The button for a flag (OK, APPLY, CLOSE, CANCEL), or null if the dialog has none. */
    public JButton getButton(int flag) { return buttons.get(flag); }

    /** Replaces the button row with the given buttons, in order. */
    public void setButtons(JButton... newButtons) {
        buttonPane.removeAll();
        for (JButton b : newButtons) buttonPane.add(b);
        buttonPane.revalidate();
    }

    /** Adds a button of the caller's at the left end of the button row. */
    protected void addButton(JButton button) {
        buttonPane.add(button, 0);
        buttonPane.revalidate();
    }

    /** When enabled, the dialog cannot be made smaller than its packed size. */
    public void setMinimumSizeEnabled(boolean enabled) { minimumSizeEnabled = enabled; }

    public boolean isModified() { return dialogPane.isModified(); }
    public void setModified(boolean modified) { dialogPane.setModified(modified); }

    /** Shows an information message over the dialog. */
    protected void showMessageBox(String msg) {
        JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Moves the focus back into the dialog after a message box has closed. */
    protected void requestFocusHack() {
        SwingUtilities.invokeLater(() -> {
            Component c = getMostRecentFocusOwner();
            if (c != null) c.requestFocusInWindow();
        });
    }

    /** The panel that holds the dialog's buttons. */
    protected JPanel getButtonPanel() { return buttonPane; }

    /** The panel the caller fills; it uses a BorderLayout unless the caller sets another. */
    public guiPanel getDialogPane() { return dialogPane; }

    /** Shows the dialog modally; returns 1 for OK, otherwise the closing button's flag or 0. */
    public int doModal() {
        result = 0;
        prepare();
        setModalityType(ModalityType.APPLICATION_MODAL);
        setVisible(true);
        return result;
    }

    /** Shows the dialog without blocking. */
    public void doModeless() {
        result = 0;
        prepare();
        setModalityType(ModalityType.MODELESS);
        setVisible(true);
    }

    private void prepare() {
        if (!packed) {
            Dimension pref = getPreferredSize();
            Dimension cur = getSize();
            if (cur.width < pref.width || cur.height < pref.height) pack();
            packed = true;
        }
        if (minimumSizeEnabled) setMinimumSize(getLayout().minimumLayoutSize(this));
        setLocationRelativeTo(getOwner());
    }

    protected void okPressed() {
        if (!validateData(true, true)) return;
        close(OK);
    }

    protected void applyPressed() {
        validateData(true, true);
    }

    protected void close(int result) {
        this.result = result;
        setVisible(false);
        dispose();
    }

    /** Checks the entries; by default every field in the dialog pane, as guiPanel.validateData checks them. */
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return guiPanel.validateFields(dialogPane, showWarn);
    }

    /** Reports a bad entry (when showWarn), moves the focus to it, and returns false. */
    protected boolean invalidateFld(boolean showWarn, boolean allowModify, Component fld, String msg) {
        if (showWarn) showInvalidEntryMessage(this, msg);
        if (fld != null) {
            fld.requestFocusInWindow();
            if (fld instanceof JTextComponent t) t.selectAll();
        }
        return false;
    }

    public static void showInvalidEntryMessage(Component parent, String msg) {
        Component owner = parent == null || parent instanceof Window ? parent : SwingUtilities.getWindowAncestor(parent);
        JOptionPane.showMessageDialog(owner, msg, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
    }

    /** Restores the dialog size stored under the two keys by savePreferredSize. */
    protected void loadPreferredSize(String keyX, String keyY) {
        Preferences p = prefs();
        int w = p.getInt(keyX, -1), h = p.getInt(keyY, -1);
        if (w > 0 && h > 0) {
            setPreferredSize(new Dimension(w, h));
            setSize(w, h);
            packed = true;
        }
    }

    protected void savePreferredSize(String keyX, String keyY) {
        Preferences p = prefs();
        p.putInt(keyX, getWidth());
        p.putInt(keyY, getHeight());
    }

    private static Preferences prefs() {
        return Preferences.userNodeForPackage(guiDialog.class).node("dialogSizes");
    }
}
