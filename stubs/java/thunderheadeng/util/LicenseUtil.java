// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import thunderheadeng.gui.Application;

/**
 * Licence helpers. This stand-in contacts no server and grants nothing: clearing the cache only
 * forgets the stored licence settings, after which the caller must authorize again.
 */
public final class LicenseUtil {
    private LicenseUtil() { }

    /**
     * Asks the user to confirm, then runs {@code clearPrefs} (which forgets the licence location and
     * server settings).
     *
     * @param owner      the application or component the question is shown over
     * @param licenseMgr the licence manager (not used here: its check stays as it is)
     * @return true if the settings were cleared and the caller should re-authorize
     */
    public static boolean clearLicenseCache(Object owner, Object licenseMgr, Runnable clearPrefs) {
        if (GraphicsEnvironment.isHeadless())
            return false;
        Component parent = owner instanceof Component c ? c
            : owner instanceof Application app ? app.getMainFrame() : null;
        int answer = JOptionPane.showConfirmDialog(parent,
            "Clear the stored licence settings? You will be asked to authorize again.",
            "Clear License Cache", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer != JOptionPane.OK_OPTION)
            return false;
        clearPrefs.run();
        return true;
    }
}
