package eltabex.edit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import eltabex.TestSupport;

/** Runs an action on the event thread and answers each modal dialog it opens, as a user would. */
public final class Modal {
    private Modal() {
    }

    /**
     * Runs r; every modal dialog shown meanwhile (nested ones too) is given to answer on the event
     * thread. A failure of the answer closes that dialog and fails the test. Returns the text of
     * each dialog.
     */
    public static List<String> answering(Runnable r, Consumer<JDialog> answer) {
        // Synchronized because the watcher thread adds while the test thread reads.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // An identity set, so a dialog that stays up across several polls is answered only once.
        Set<Window> handled = Collections.newSetFromMap(new IdentityHashMap<>());
        // A one-element array so the lambda can change the flag.
        boolean[] done = { false };
        Thread watcher = new Thread(() -> {
            while (!done[0]) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog d && d.isModal() && d.isShowing() && handled.add(d)) {
                        seen.add(text(d));
                        SwingUtilities.invokeLater(() -> {
                            try {
                                answer.accept(d);
                            }
                            catch (Throwable t) {
                                // Only the first failure is kept; disposing lets the blocked call
                                // return so r can finish.
                                failure.compareAndSet(null, t);
                                d.dispose();
                            }
                        });
                    }
                try {
                    Thread.sleep(30);
                }
                catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Daemon, so the watcher never keeps the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
        try {
            TestSupport.onEdt(r);
        }
        finally {
            // Stops the watcher even when r throws.
            done[0] = true;
        }
        if (failure.get() != null)
            throw new AssertionError(failure.get());
        return seen;
    }

    /** Presses the button of the dialog whose text starts with the given text. */
    static Consumer<JDialog> press(String button) {
        return d -> {
            for (AbstractButton b : find(d, AbstractButton.class))
                if (b.getText() != null && b.getText().startsWith(button)) {
                    b.doClick();
                    return;
                }
            // No matching button: the dialog is closed so the modal call does not block forever.
            d.dispose();
        };
    }

    /**
     * Title, option-pane messages and labels, each ending with '|', e.g. "File Modified|...", so
     * callers can test with startsWith.
     */
    static String text(Container c) {
        StringBuilder sb = new StringBuilder();
        if (c instanceof JDialog d)
            sb.append(d.getTitle()).append('|');
        for (JOptionPane p : find(c, JOptionPane.class))
            sb.append(p.getMessage()).append('|');
        for (JLabel l : find(c, JLabel.class))
            sb.append(l.getText()).append('|');
        return sb.toString();
    }

    /**
     * Depth-first, in component order, including nested containers.
     */
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                out.add(type.cast(k));
            if (k instanceof Container kc)
                out.addAll(find(kc, type));
        }
        return out;
    }
}
