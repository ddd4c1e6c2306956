package eltabex.controls;

import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.Timer;

import eltabex.output.Fds;

/** Test helpers: a dialog's private widgets, its buttons, and answering a modal dialog it opens. */
public final class Ui {
    private Ui() {
    }

    /**
     * Looks in the object's own class first, then up its superclasses, so the most derived
     * declaration of the name wins. Throws IllegalArgumentException when no class declares it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            }
            catch (NoSuchFieldException e) {
                // look in the superclass
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        throw new IllegalArgumentException(name);
    }

    /** @return the button with the text in the tree */
    public static AbstractButton button(Container c, String text) {
        // The text must match exactly. The first match in the order findAll returns is the one
        // used.
        for (AbstractButton b : Fds.findAll(c, AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        throw new IllegalArgumentException(text);
    }

    /** When a modal dialog of the type shows, fills it in and presses its OK (default) button. */
    public static <T extends JDialog> void answer(Class<T> type, Consumer<T> fill) {
        // Polls every 100 ms. The timer still fires while a modal dialog runs its own event loop,
        // and it stops on the first match, so the dialog is answered once.
        Timer t = new Timer(100, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing()) {
                    t.stop();
                    T d = type.cast(w);
                    fill.accept(d);
                    button(d.getRootPane(), "OK").doClick();
                    return;
                }
        });
        t.start();
    }
}
