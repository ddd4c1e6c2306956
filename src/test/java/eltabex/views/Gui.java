package eltabex.views;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import eltabex.TestSupport;

/** Drives modal dialogs the way a user does: waits for the dialog, then presses its buttons. */
public final class Gui {
    private Gui() {
    }

    /** @return the showing dialog whose title contains the text (waits up to 10 s) */
    public static Dialog waitForDialog(String title) throws InterruptedException {
        // Each try reads the windows on the event thread and sleeps off it, so the dialog gets the
        // chance to appear.
        for (int i = 0; i < 200; i++) {
            AtomicReference<Dialog> found = new AtomicReference<>();
            TestSupport.onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog d && d.isShowing() && d.getTitle() != null && d.getTitle().contains(title))
                        found.set(d);
            });
            if (found.get() != null)
                return found.get();
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** @return the showing dialog that holds a component of the type (waits up to 10 s) */
    public static <T extends Component> T waitForComponent(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            AtomicReference<T> found = new AtomicReference<>();
            TestSupport.onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog d && d.isShowing() && find(d, type, x -> true) != null)
                        found.set(find(d, type, x -> true));
            });
            if (found.get() != null)
                return found.get();
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + type.getSimpleName());
    }

    /** Presses the button of the given text in the container, on the event thread. */
    public static void click(Container c, String text) {
        TestSupport.onEdt(() -> {
            // The text must match exactly. The first match in depth-first order is pressed.
            AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
            if (b == null)
                throw new AssertionError("no button " + text);
            // doClick runs on the event thread inside onEdt, so a modal dialog it opens blocks the
            // caller; clickLater avoids that.
            b.doClick();
        });
    }

    /** Presses a button later, so a modal dialog it opens does not block the caller. */
    public static void clickLater(Container c, String text) {
        SwingUtilities.invokeLater(() -> click(c, text));
    }

    public static <T extends Component> T find(Container c, Class<T> type, java.util.function.Predicate<T> p) {
        List<T> all = all(c, type);
        return all.stream().filter(p).findFirst().orElse(null);
    }

    /**
     * Depth-first search that also looks inside matching containers, so nested components of the
     * type are returned too.
     */
    public static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component ch : c.getComponents()) {
            if (type.isInstance(ch))
                out.add(type.cast(ch));
            if (ch instanceof Container cc)
                out.addAll(all(cc, type));
        }
        return out;
    }
}
