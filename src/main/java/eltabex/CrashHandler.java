/*
 * Receives crash notices from CrashCatcher and, when asked to notify, shows an error dialog over
 * the main window naming the error and the path of the written report, if there is one.
 */
package eltabex;

import static eltabex.Intl.intl;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;

/** Tells the user where the report of an unexpected error was written. */
public final class CrashHandler implements CrashCatcher.ICrashHandler {
    public static final CrashHandler INSTANCE = new CrashHandler();

    private CrashHandler() {
    }

    @Override
    public void crashed(Thread thread, Throwable error, File report, boolean notify) {
        // Returns without a dialog when notify is false or there is no application or main window
        // to own it.
        if (!notify || Application.getApp() == null || Application.getApp().getMainFrame() == null)
            return;
        String msg = intl("An unexpected error occurred") + ": " + error
            + (report != null ? "\n" + intl("A report was written to") + " " + report.getPath() : "");
        // The dialog is queued on the Swing event thread, since crashed may be called on any
        // thread.
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(Application.getApp().getMainFrame(), msg,
            intl("Error"), JOptionPane.ERROR_MESSAGE));
    }
}
