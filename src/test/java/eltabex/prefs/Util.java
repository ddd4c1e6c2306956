package eltabex.prefs;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.function.Predicate;

import eltabex.EltaBexColors;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.mv.ModelView;

/** Small helpers of this package's tests: a model view for the test instance, a dialog's fields. */
final class Util {
    private Util() {
    }

    /** The test instance has no model view; the views' dialogs get one made as the program makes it. */
    static ModelView modelView(PyroMod md) {
        // Built on the event thread; the array carries it out of the lambda.
        ModelView[] mv = {null};
        TestSupport.onEdt(() -> mv[0] = new ModelView(md, new EltaBexColors()));
        return mv[0];
    }

    /** A private field of a dialog (its widgets are not reachable otherwise). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        // getDeclaredField sees only a class's own fields, so superclasses are searched too. The
        // nearest declaring class wins when a name is declared twice.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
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
        }
        // No class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }

    /** The first component under root that matches. */
    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        // Depth first over the descendants; root itself is not tested. Returns null when nothing
        // matches.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test((T) c))
                return (T) c;
            if (c instanceof Container k) {
                T t = find(k, type, match);
                if (t != null)
                    return t;
            }
        }
        return null;
    }
}
