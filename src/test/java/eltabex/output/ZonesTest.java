/*
 * Drives Model > Edit Zones on the event thread. Zone ZB is added through an edit, a second zone
 * ZA is made with the dialog's New... button, and ZA's location and its leak toward ZB are then
 * set in ZonePnl and committed. The ZONE records in the rendered text are checked. The leak is
 * then cleared from ZB's side and ZB is deleted through the dialog. A second test checks that a
 * leak area typed on its own and applied with the Apply button is kept.
 */
package eltabex.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.controls.Ui;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.gui.NewDlg;
import eltabex.gui.geom.Point3DPanel;
import eltabex.gui.zones.ZoneDlg;
import eltabex.gui.zones.ZonePnl;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.objs.Point;

/** Model > Edit Zones: zones, their location and leaks, and the ZONE records. */
class ZonesTest {
    @Test
    void editZonesSavesLocationAndLeaksAndWritesZoneRecords() {
        PyroMod md = Fds.model();
        Zone b = new Zone("ZB", new Point(new Point3d(5, 0, 0)));
        TestSupport.edit(md, "Zone", undo -> AddTask.add(undo, md.getZoneMgr(), b));
        TestSupport.onEdt(() -> {
            ZoneDlg dlg = new ZoneDlg(null, md);
            dlg.init(md.getZoneMgr(), null);
            // The answer for NewDlg is set up before the click that opens it, so the new zone is
            // named ZA through the dialog's first text field.
            Ui.answer(NewDlg.class, d -> Fds.find(d.getContentPane(), JTextField.class).setText("ZA"));
            Ui.button(dlg.getContentPane(), "New...").doClick();
        });
        Zone a = md.getZoneMgr().get("ZA");
        TestSupport.onEdt(() -> {
            ZoneDlg dlg = new ZoneDlg(null, md);
            dlg.init(md.getZoneMgr(), a);
            ZonePnl pnl = (ZonePnl) dlg.getEditor();
            Point3DPanel loc = Fds.find(pnl, Point3DPanel.class);
            loc.setX(SIUS.newud(1.5, 0));
            loc.setY(SIUS.newud(2.0, 0));
            loc.setZ(SIUS.newud(0.5, 0));
            JTable leaks = Fds.find(pnl, JTable.class);
            assertEquals(1, leaks.getRowCount()); // every zone but the edited one
            // The only leak row is the one toward ZB, and column 1 takes its area of 0.25.
            leaks.getModel().setValueAt(0.25, 0, 1);
            pnl.commit(a);
        });
        // The location is compared exactly; 1.5, 2.0 and 0.5 are exact doubles, so no tolerance is
        // needed.
        assertEquals(new Point3d(1.5, 2.0, 0.5), a.getLocation().loc);
        // The leak set while editing ZA must also be found when ZB's leaks are asked for.
        assertEquals(1, LeakUtil.getLeaks(md, b).size());

        String fds = Fds.text(md);
        assertTrue(fds.contains("&ZONE ID='ZA', XYZ=1.500000E+00,2.000000E+00,5.000000E-01, LEAK_AREA(2)=2.500000E-01/"), fds);
        assertTrue(fds.contains("&ZONE ID='ZB', XYZ=5.000000E+00,0.000000E+00,0.000000E+00/"), fds);

        // a zone removed from the table loses its leak; delete removes the zone
        TestSupport.onEdt(() -> {
            ZoneDlg dlg = new ZoneDlg(null, md);
            dlg.init(md.getZoneMgr(), b);
            ZonePnl pnl = (ZonePnl) dlg.getEditor();
            // Setting ZB's only leak area to 0.0 and committing must remove the leak from ZA's
            // side as well.
            Fds.find(pnl, JTable.class).getModel().setValueAt(0.0, 0, 1);
            pnl.commit(b);
            assertTrue(LeakUtil.getLeaks(md, a).isEmpty());
            // Deletes ZB, the item the dialog was opened on, leaving one zone.
            dlg.doDeleteCurrentItem();
        });
        assertEquals(1, md.getZoneMgr().flatten(Zone.class).size());
        assertFalse(Fds.text(md).contains("ZB"));
    }

    @Test
    void aLeakAreaTypedAloneIsKeptOnApply() {
        PyroMod md = Fds.model();
        Zone a = new Zone("ZA", new Point(new Point3d())), b = new Zone("ZB", new Point(new Point3d(5, 0, 0)));
        TestSupport.edit(md, "Zones", undo -> { AddTask.add(undo, md.getZoneMgr(), a); AddTask.add(undo, md.getZoneMgr(), b); });
        TestSupport.onEdt(() -> {
            ZoneDlg dlg = new ZoneDlg(null, md);
            dlg.init(md.getZoneMgr(), a);
            // Only the leak cell is edited before Apply, and the test expects this lone edit to be
            // kept.
            Fds.find(dlg.getEditor().getEditorPanel(), JTable.class).getModel().setValueAt(0.5, 0, 1);
            Ui.button(dlg.getContentPane(), "Apply").doClick();
        });
        assertEquals(1, LeakUtil.getLeaks(md, a).size());
        assertTrue(Fds.text(md).contains("LEAK_AREA(2)=5.000000E-01"), Fds.text(md));
    }
}
