package eltabex.views;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.mv.ModelView;

/**
 * The test instance has no model view; each test of a subclass gets one for its own run, on a new
 * model, as the program's frame holds one.
 */
abstract class WithModelView {
    PyroMod md;
    ModelView mv;

    @BeforeEach
    void giveTheAppAModelView() throws Exception {
        md = TestSupport.newModel();
        // The model view is built on the event thread.
        TestSupport.onEdt(() -> mv = new ModelView(md, new EltaBexColors()));
        setModelView(mv);
    }

    @AfterEach
    void takeItBack() throws Exception {
        // The app lets go of the view before it is disposed.
        setModelView(null);
        TestSupport.onEdt(mv::dispose);
    }

    /** Gives the test instance the model view (null takes it back). */
    private static void setModelView(ModelView v) throws Exception {
        // The private field is found by name, so renaming it breaks the tests only when they run.
        Field f = EltaBex.class.getDeclaredField("d_3dView");
        f.setAccessible(true);
        f.set(EltaBex.getApp(), v);
    }
}
