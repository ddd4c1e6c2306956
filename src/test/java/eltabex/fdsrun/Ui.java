/*
 * Test helpers. find collects the components of a type depth-first in getComponents order, so
 * tests can pick widgets by index in layout order. windows lists a type's windows that are still
 * displayable.
 */
package eltabex.fdsrun;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

/** Small helpers for these tests: a dialog's widgets in layout order, open windows. */
final class Ui {
    private Ui() {
    }

    static <T> List<T> find(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                out.add(type.cast(k));
            // Recursion also enters containers that matched, so a match nested in another match is
            // listed after its parent.
            if (k instanceof Container kc)
                out.addAll(find(kc, type));
        }
        return out;
    }

    static <T extends Window> List<T> windows(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isDisplayable())
                out.add(type.cast(w));
        return out;
    }
}
