/*
 * Starts the program in this JVM, then polls every 100 ms, up to 600 times (about a minute), for a
 * showing dialog whose title contains "Activation". Once the dialog is found, it prints a FRAME
 * line for each showing JFrame, followed by that frame's MENU lines and the TAB titles of every
 * tabbed pane under its content pane, and then a DIALOG line. It then clicks the dialog's Close
 * button on the event thread. Exit code 2 means the JVM was still alive 60 s after the click, and
 * 3 means no such dialog appeared, so the parent test can tell both apart from the program's own
 * exit.
 */
package eltabex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Run by StartupTest in its own JVM: starts the program as its main does, reports what the main
 * window shows once the licence check asks for activation, then closes that dialog as a user
 * would. What the program does next is its own: it quits.
 */
public final class StartDriver {
    public static void main(String[] args) throws Exception {
        EltaBex.main(args);
        for (int i = 0; i < 600; i++) {
            Thread.sleep(100);
            // A one-element array lets the lambda, which runs on the event thread, hand the dialog
            // back to this thread. If several dialogs match, the last one in the window list wins.
            Dialog[] dlg = new Dialog[1];
            // invokeAndWait reads the window list on the event thread and returns only when the
            // search is done, so the null check below sees its result.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog d && d.isShowing() && d.getTitle().contains("Activation"))
                        dlg[0] = d;
            });
            if (dlg[0] == null)
                continue;
            SwingUtilities.invokeAndWait(() -> {
                for (Frame f : Frame.getFrames())
                    if (f instanceof JFrame jf && jf.isShowing()) {
                        System.out.println("FRAME " + jf.getTitle());
                        JMenuBar mb = jf.getJMenuBar();
                        // The mb null check sits in the loop condition, so a frame without a menu
                        // bar prints no MENU lines instead of failing.
                        for (int m = 0; mb != null && m < mb.getMenuCount(); m++)
                            System.out.println("MENU " + mb.getMenu(m).getText());
                        tabs(jf.getContentPane());
                    }
                System.out.println("DIALOG " + dlg[0].getTitle());
            });
            // Flushed before the dialog is closed, so every line is already out if the click ends
            // the JVM.
            System.out.flush();
            // Queued rather than waited on, so this thread goes straight on to its 60 s wait
            // whatever the click sets off.
            SwingUtilities.invokeLater(() -> close(dlg[0]));
            Thread.sleep(60_000);
            // Reached only if the JVM did not end within a minute of the click.
            System.out.println("STILL RUNNING");
            System.exit(2);
        }
        System.out.println("NO ACTIVATION DIALOG");
        System.exit(3);
    }

    /**
     * Depth-first walk over the whole component tree. Because the tabs' contents are themselves
     * children, tab titles of nested tabbed panes are printed too.
     */
    private static void tabs(Container c) {
        for (Component ch : c.getComponents()) {
            if (ch instanceof JTabbedPane tp)
                for (int t = 0; t < tp.getTabCount(); t++)
                    System.out.println("TAB " + tp.getTitleAt(t));
            if (ch instanceof Container cc)
                tabs(cc);
        }
    }

    /**
     * Depth-first search for a button whose text is exactly "Close". If there is none, nothing is
     * clicked and the driver ends with exit code 2 after its wait.
     */
    private static void close(Container c) {
        for (Component ch : c.getComponents()) {
            if (ch instanceof AbstractButton b && "Close".equals(b.getText())) {
                b.doClick();
                return;
            }
            if (ch instanceof Container cc)
                close(cc);
        }
    }
}
