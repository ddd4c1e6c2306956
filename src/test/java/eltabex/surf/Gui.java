package eltabex.surf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Timer;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

/** Small test helpers: a private field of an editor, a button by its text, the FDS text of objects. */
public final class Gui {
    private Gui() {
    }

    @SuppressWarnings("unchecked")
    public static <F> F field(Object owner, String name) {
        // Same search as the prefs tests' helper, but failures are AssertionErrors that name the
        // field and class.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (F) f.get(owner);
            }
            catch (NoSuchFieldException e) {
                // look in the superclass
            }
            catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        throw new AssertionError("no field " + name + " in " + owner.getClass());
    }

    public static void click(Container c, String text) {
        AbstractButton b = find(c, text);
        if (b == null)
            throw new AssertionError("no button " + text);
        b.doClick();
    }

    /**
     * Depth first, exact text match; the first button found wins. Returns null when none matches.
     */
    private static AbstractButton find(Container c, String text) {
        for (Component ch : c.getComponents()) {
            if (ch instanceof AbstractButton b && text.equals(b.getText()))
                return b;
            if (ch instanceof Container cc) {
                AbstractButton b = find(cc, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /** Answers the next modal dialog of the type that shows, not one already showing (polled on the event thread). */
    public static <W extends Window> void answer(Class<W> type, Consumer<W> answer) {
        // Windows already showing are recorded, so only a dialog that opens later is answered.
        java.util.Set<Window> shown = new java.util.HashSet<>();
        for (Window w : Window.getWindows())
            if (w.isShowing())
                shown.add(w);
        // A Swing Timer fires on the event thread. It keeps polling while a modal dialog blocks
        // the caller, and it stops at the first match.
        Timer t = new Timer(50, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && !shown.contains(w)) {
                    t.stop();
                    try {
                        answer.accept(type.cast(w));
                    }
                    finally {
                        // an answer that failed or did not close the dialog must not leave the test waiting
                        if (w.isShowing())
                            w.dispose();
                    }
                    return;
                }
        });
        t.start();
    }

    /** @return the record with the ID in the FDS text, from its '&' to its '/' */
    public static String record(String text, String id) {
        // The first occurrence is taken, and it can also sit inside a reference such as
        // SURF_ID='id'. The record runs from the nearest '&' before it to the first '/' after it,
        // '/' included. Returns "" when the ID is absent.
        int i = text.indexOf("ID='" + id + "'");
        if (i < 0)
            return "";
        return text.substring(text.lastIndexOf('&', i), text.indexOf('/', i) + 1);
    }

    public static String fds(PyroMod md, Collection<? extends IPyroObject> objs) {
        return new FDS6Renderer(md, EltaBex.getFdsRenderPropsNullSafe(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderText(objs, false);
    }
}
