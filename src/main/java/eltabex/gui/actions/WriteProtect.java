package eltabex.gui.actions;

import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import eltabex.Intl;
import eltabex.PyroMod;

/**
 * File > Write Protect: a password (entered twice) turns write protection on; the same password
 * turns it off. Only the password's hash is kept in the model, and is saved with it. While the
 * model is protected its undoable edits, undo and redo included, are refused ({@link #checkEditable}).
 */
public final class WriteProtect
{
    private WriteProtect() {
    }

    /** Thrown when an edit is begun on a write-protected model. */
    public static class WriteProtectedException extends IllegalStateException
    {
        private static final long serialVersionUID = 1L;

        public WriteProtectedException() {
            super(Intl.intl("The model is write protected. Remove the write protection (File > Write Protect) to edit it."));
        }
    }

    /** @throws WriteProtectedException if the model is write protected */
    public static void checkEditable(PyroMod m) {
        if (m.isWriteProtected())
            throw new WriteProtectedException();
    }

    /**
     * Checks an undoable step before it begins. Selecting objects, opening another file and saving
     * the preferences do not change the model, so they are allowed on a protected model.
     * @throws WriteProtectedException if the step would change a write protected model
     */
    public static void checkEditable(PyroMod m, String stepName) {
        // Step names are compared with translated strings, so a step matches in the current
        // language. Any name starting with "Select" passes. A null name is always checked.
        if (stepName != null && (stepName.startsWith(Intl.intl("Select")) || stepName.equals(Intl.intl("Open"))
                || stepName.equals(Intl.intl("Change Simulation Parameters"))))
            return;
        checkEditable(m);
    }

    /**
     * Protects the model with the password.
     * @return null on success, else the message why not (empty password, or the two differ)
     */
    public static String protect(PyroMod m, char[] password, char[] confirm) {
        // An empty password is refused before the two entries are compared.
        if (password.length == 0)
            return Intl.intl("The password must not be empty.");
        // Compares the characters; a difference in length also fails.
        if (!Arrays.equals(password, confirm))
            return Intl.intl("The passwords do not match.");
        // Only the hash reaches the model; the characters are cleared by the caller.
        m.setWriteProtected(true, hash(password));
        m.changedEvt(PyroMod.EVT_MODEL_CHANGED);
        return null;
    }

    /**
     * Removes the protection if the password is the one it was set with.
     * @return null on success, else the message why not
     */
    public static String unprotect(PyroMod m, char[] password) {
        // MessageDigest.isEqual compares every byte regardless of where the first difference is.
        if (!MessageDigest.isEqual(m.getWriteProtectedPassHash(), hash(password)))
            return Intl.intl("Incorrect password.");
        // Protection is switched off with the stored hash passed back unchanged.
        m.setWriteProtected(false, m.getWriteProtectedPassHash());
        m.changedEvt(PyroMod.EVT_MODEL_CHANGED);
        return null;
    }

    /** The menu's prompt: asks for the password and protects or unprotects the model. */
    public static void prompt(Component parent, PyroMod m) {
        // The current state decides the direction: protecting asks for the password twice,
        // unprotecting once.
        boolean on = !m.isWriteProtected();
        String title = on ? Intl.intl("Write Protect Model") : Intl.intl("Remove Write Protection");
        JPasswordField p1 = new JPasswordField(16), p2 = new JPasswordField(16);
        Object[] msg = on ? new Object[] { Intl.intl("Password:"), p1, Intl.intl("Confirm Password:"), p2 }
                : new Object[] { Intl.intl("Password:"), p1 };
        if (JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        // p2 is read even when unprotecting, so both arrays can be cleared below.
        char[] a = p1.getPassword(), b = p2.getPassword();
        String err = on ? protect(m, a, b) : unprotect(m, a);
        // The typed characters are overwritten as soon as they have been used.
        Arrays.fill(a, '\0');
        Arrays.fill(b, '\0');
        if (err != null)
            JOptionPane.showMessageDialog(parent, err, title, JOptionPane.ERROR_MESSAGE);
    }

    private static byte[] hash(char[] password) {
        try {
            // Encoding as UTF-8 keeps the hash the same whatever the platform's default charset.
            return MessageDigest.getInstance("SHA-256").digest(new String(password).getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
