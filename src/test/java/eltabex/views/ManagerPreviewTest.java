package eltabex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eltabex.EltaBexColors;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.zones.Zone;
import eltabex.gui.NewDlg;
import eltabex.gui.actions.Actions;
import eltabex.gui.grid.GridPanel;
import eltabex.mv.ModelView;

import org.jscience.physics.units.SI;
import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitPoint3D;

/**
 * Issue 20, items 1 and 2: the Model menu's manager dialogs and their FDS preview. The running
 * program always has the model view (whose mesh snappers listen to the model), so the test
 * instance gets one for each test.
 */
class ManagerPreviewTest {
    private PyroMod md;
    private ModelView mv;

    @BeforeEach
    void giveTheAppAModelView() throws Exception {
        md = TestSupport.newModel();
        TestSupport.onEdt(() -> mv = new ModelView(md, new EltaBexColors()));
        ViewsTest.setModelView(mv);
    }

    @AfterEach
    void takeItBack() throws Exception {
        ViewsTest.setModelView(null);
        TestSupport.onEdt(mv::dispose);
    }

    /**
     * Runs a menu action on the event thread; each modal dialog it shows (nested ones too) is
     * handed to the user on the event thread. A failure of the user's steps closes that dialog and
     * fails the test.
     */
    static void drive(Runnable action, Consumer<JDialog> user) {
        Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        AtomicReference<Throwable> failure = new AtomicReference<>();
        boolean[] done = { false };
        Thread watcher = new Thread(() -> {
            while (!done[0]) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog d && d.isModal() && d.isShowing() && seen.add(d))
                        SwingUtilities.invokeLater(() -> {
                            try {
                                user.accept(d);
                            }
                            catch (Throwable t) {
                                failure.compareAndSet(null, t);
                                d.dispose();
                            }
                        });
                try {
                    Thread.sleep(30);
                }
                catch (InterruptedException e) {
                    return;
                }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        try {
            TestSupport.onEdt(action);
        }
        finally {
            done[0] = true;
        }
        if (failure.get() != null)
            throw new AssertionError(failure.get());
    }

    @Test
    void editMeshesPreviewsAChangedMeshWithoutTellingTheModel() {
        Grid g = new Grid("MESH", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 1, SI.METER), 8, 4, 2);
        TestSupport.edit(md, "New Mesh", undo -> AddTask.add(undo, md.getGridManager(), g));
        drive(() -> Actions.getGridAction().actionPerformed(null), d -> {
            // the mesh's Max X, typed as a user does; the preview follows each keystroke
            List<ValueField> fields = Gui.all(Gui.find(d, GridPanel.class, p -> true), ValueField.class);
            fields.get(3).setText("5");
            Gui.click(d, "Close");
        });
        assertEquals(5, g.getMaxPoint().x(SI.METER), 1e-9);
        assertEquals(List.of(g), md.getGridManager().flatten(Grid.class));
    }

    @Test
    void editZonesOpensOnAModelWithNoZone() {
        assertTrue(md.getZoneMgr().flatten(Zone.class).isEmpty());
        drive(() -> Actions.ZONES_ACTION.actionPerformed(null), d -> {
            if (d instanceof NewDlg) {
                Gui.find(d, JTextField.class, f -> true).setText("ZA");
                Gui.click(d, "OK");
            }
            else {
                Gui.click(d, "New...");
                Gui.click(d, "Close");
            }
        });
        assertEquals(List.of("ZA"), md.getZoneMgr().flatten(Zone.class).stream().map(Zone::getName).toList());
    }
}
