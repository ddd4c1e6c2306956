package eltabex.output;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.v6.renderers.FDS6Renderer;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.guiDialog;

/** Test helpers: the model's FDS text as File > Export writes its records, and finding a dialog's widgets. */
public final class Fds {
    private Fds() {
    }

    /** A fresh model (TestSupport.newModel) shown in SI units, as the program starts with its default units. */
    public static PyroMod model() {
        PyroMod md = TestSupport.newModel();
        // A unit system is set only when none exists, so one a test set earlier is kept.
        if (EltaBex.getApp().getUnitSystem() == null)
            EltaBex.getApp().setUnitSystem(SIUS.getInstance());
        return md;
    }

    public static String text(PyroMod md) {
        FDS6Renderer r = new FDS6Renderer(md, EltaBex.getFdsRenderPropsNullSafe(), FDSRenderer.RENDER_ORIGIN.DEFAULT);
        // one record a line
        return r.renderText(r.collectPyroObjects(), true).replaceAll("\n +", " ");
    }

    /** @return the records of the objects only (as Edit > Copy FDS gives them), one a line */
    public static String text(PyroMod md, java.util.Collection<? extends eltabex.domain.IPyroObject> objs) {
        FDS6Renderer r = new FDS6Renderer(md, EltaBex.getFdsRenderPropsNullSafe(), FDSRenderer.RENDER_ORIGIN.DEFAULT);
        // Continuation lines start with spaces. Each newline and its indentation becomes one
        // space, so every record is one line.
        return r.renderText(objs, false).replaceAll("\n +", " ");
    }

    /** Runs the dialog as the menu does and presses its OK button once it shows; @return doModal's result */
    public static int pressOk(guiDialog dlg) {
        int[] result = {-1};
        TestSupport.onEdt(() -> {
            // The modal doModal keeps the EDT handling events, so these timers fire while it
            // blocks. OK is pressed after 100 ms.
            Timer ok = new Timer(100, e -> dlg.getRootPane().getDefaultButton().doClick());
            // If the OK press does not close the dialog, it is hidden after 10 s so the test does
            // not hang.
            Timer giveUp = new Timer(10000, e -> dlg.setVisible(false));
            ok.setRepeats(false);
            giveUp.setRepeats(false);
            ok.start();
            giveUp.start();
            result[0] = dlg.doModal();
            // Stopped so it cannot hide the dialog after doModal has returned.
            giveUp.stop();
        });
        return result[0];
    }

    /** @return the components of the type in the tree, depth first */
    public static <T> List<T> findAll(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            // A matching container is not searched further, so none of its children are added.
            if (type.isInstance(k))
                out.add(type.cast(k));
            else if (k instanceof Container kc)
                out.addAll(findAll(kc, type));
        }
        return out;
    }

    /** @return the first component of the type in the tree, depth first */
    public static <T> T find(Container c, Class<T> type) {
        // A component is checked before its children. Returns null if nothing matches.
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                return type.cast(k);
            if (k instanceof Container kc) {
                T t = find(kc, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }
}
