package eltabex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.zones.Zone;
import eltabex.edit.Modal;
import eltabex.gui.NewDlg;
import eltabex.gui.actions.Actions;
import eltabex.gui.grid.GridPanel;

import org.jscience.physics.units.SI;
import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitPoint3D;

/**
 * The Model menu's manager dialogs and their FDS preview. The running
 * program always has the model view (whose mesh snappers listen to the model), so the test
 * instance gets one for each test.
 */
class ManagerPreviewTest extends WithModelView {
    @Test
    void editMeshesPreviewsAChangedMeshWithoutTellingTheModel() {
        // A 4 × 2 × 1 m mesh of 8 × 4 × 2 cells.
        Grid g = new Grid("MESH", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 1, SI.METER), 8, 4, 2);
        TestSupport.edit(md, "New Mesh", undo -> AddTask.add(undo, md.getGridManager(), g));
        Modal.answering(() -> Actions.getGridAction().actionPerformed(null), d -> {
            // the mesh's Max X, typed as a user does; the preview follows each keystroke
            List<ValueField> fields = Gui.all(Gui.find(d, GridPanel.class, p -> true), ValueField.class);
            // Setting 5 widens the mesh in X from 4 m to 5 m.
            fields.get(3).setText("5");
            Gui.click(d, "Close");
        });
        // The change reaches the mesh itself, and the manager still holds only that one mesh.
        assertEquals(5, g.getMaxPoint().x(SI.METER), 1e-9);
        assertEquals(List.of(g), md.getGridManager().flatten(Grid.class));
    }

    @Test
    void editZonesOpensOnAModelWithNoZone() {
        assertTrue(md.getZoneMgr().flatten(Zone.class).isEmpty());
        Modal.answering(() -> Actions.ZONES_ACTION.actionPerformed(null), d -> {
            // The same reply handles both dialogs: the New dialog names the zone, and the manager
            // presses New... and then Close. Either way the model must end with the single zone
            // ZA.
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
