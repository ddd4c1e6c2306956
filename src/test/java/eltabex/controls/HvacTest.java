/*
 * Drives the HVAC editing paths through their real dialogs and menu actions, then checks both the
 * model's contents and the FDS text written from it. Every test starts from a fresh Fds.model().
 * Most tests add their nodes, ducts, vents or losses through TestSupport.edit, so the additions go
 * through undoable tasks. GUI steps run inside TestSupport.onEdt, and widgets are reached by their
 * private field names through Ui.field. A modal sub-dialog is answered by Ui.answer, which has to
 * be armed before the click that opens it.
 */
package eltabex.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.HvacUtil;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.HvacManagerDlg;
import eltabex.gui.NewTypeDlg;
import eltabex.gui.actions.Actions;
import eltabex.gui.geom.DuctEditor;
import eltabex.gui.geom.ModelObjectDialog;
import eltabex.output.Fds;
import eltabex.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;

/** Model > Edit HVAC, new nodes and ducts, Select HVAC Network and Add HVAC Vent Nodes. */
class HvacTest {
    /**
     * Arms the answer before pressing New..., since the modal NewTypeDlg would hold the click
     * until it closes. The answer's timer finds the combo item whose text equals type, selects it
     * and presses OK. If no item matches, the combo keeps whatever it already shows.
     */
    private static void newComponent(HvacManagerDlg dlg, String type) {
        Ui.answer(NewTypeDlg.class, d -> {
            JComboBox<?> types = Fds.find(d.getContentPane(), JComboBox.class);
            for (int i = 0; i < types.getItemCount(); i++)
                if (types.getItemAt(i).toString().equals(type))
                    types.setSelectedIndex(i);
        });
        Ui.button(dlg.getContentPane(), "New...").doClick();
    }

    @Test
    void editHvacAddsEditsAndDeletesComponents() {
        PyroMod md = Fds.model();
        TestSupport.onEdt(() -> {
            HvacManagerDlg dlg = new HvacManagerDlg(null, md, SIUS.getInstance());
            dlg.init(md.getHvacList(), null);
            newComponent(dlg, "FAN");
            Object fanEd = Ui.field(dlg.getEditor(), "d_fanEditor");
            // Switches the fan editor to its flow button so that the 2.5 m³/s set next is the
            // value later written as VOLUME_FLOW=2.500000E+00.
            Ui.<javax.swing.AbstractButton>field(fanEd, "d_flowBtn").doClick();
            Ui.<ValueField<UnitDouble>>field(fanEd, "d_volFlowFld").setValue(new UnitDouble(2.5, SI.METER.pow(3).divide(SI.SECOND)));
            // The panel is flagged modified before preSave so that preSave has the fan's edits to
            // commit.
            dlg.getEditor().getEditorPanel().setModified(true);
            assertTrue(dlg.preSave());
            // Each type goes through the same answered New... dialog, adding one filter, one air
            // coil and one leak after the fan.
            for (String type : List.of("FILTER", "AIRCOIL", "LEAK"))
                newComponent(dlg, type);
            // The filter is made the list's current item first, because doDeleteCurrentItem
            // deletes only that item and leaves the air coil and leak in place.
            dlg.getList().select(md.getHvacList().flatten(HvacFilter.class).get(0));
            dlg.doDeleteCurrentItem();
        });
        HvacFan fan = md.getHvacList().flatten(HvacFan.class).get(0);
        assertEquals(1, md.getHvacList().flatten(HvacAircoil.class).size());
        assertEquals(1, md.getHvacList().flatten(HvacLeak.class).size());
        assertTrue(md.getHvacList().flatten(HvacFilter.class).isEmpty());
        String fds = Fds.text(md, List.of(fan)); // a fan is written where a duct uses it
        assertTrue(fds.contains("&HVAC ID='" + fan.getName() + "', TYPE_ID='FAN'"), fds);
        assertTrue(fds.contains("VOLUME_FLOW=2.500000E+00"), fds);
        // The leak is checked in the whole-model text, with no object list passed.
        assertTrue(Fds.text(md).contains("TYPE_ID='LEAK'"));
    }

    /**
     * Places nodes along x at height 1. The tests space them 4 apart, so no two nodes share a
     * location.
     */
    private static HvacNode node(String name, double x) {
        HvacNode n = new HvacNode(name);
        n.setLocation(new Point3d(x, 0, 1));
        return n;
    }

    @Test
    void aNewDuctJoinsTheNodesItsEditorChooses() {
        PyroMod md = Fds.model();
        HvacNode a = node("N1", 0), b = node("N2", 4);
        // The nodes must already be in the obstructions list so that the duct editor's from and to
        // combos can offer them.
        TestSupport.edit(md, "Nodes", undo -> AddTask.add(undo, md.getObstructions(), List.of(a, b)));
        HvacDuct duct = new HvacDuct("D1");
        TestSupport.onEdt(() -> {
            // In ADD mode the duct is not yet in the model; doSaveValues puts it there, as
            // assertSame below shows.
            ModelObjectDialog dlg = new ModelObjectDialog(null, md, List.of(duct), md.getObstructions(), ModelObjectDialog.ADD);
            DuctEditor ed = Ui.field(dlg, "d_objEditor");
            JComboBox<HvacNode> from = Ui.field(ed, "d_fromNodeCB"), to = Ui.field(ed, "d_toNodeCB");
            // Both ends set to N1 raises the duplicate-node flare. Moving the to end to N2 clears
            // the flare, and validation then passes.
            from.setSelectedItem(a);
            to.setSelectedItem(a);
            assertTrue(Ui.<JLabel>field(ed, "d_duplicateNodeFlare1").isVisible()); // a duct's ends must differ
            to.setSelectedItem(b);
            assertFalse(Ui.<JLabel>field(ed, "d_duplicateNodeFlare1").isVisible());
            assertTrue(dlg.validateData(false, false));
            dlg.doSaveValues(List.of(duct));
        });
        assertSame(duct, md.getObstructions().flatten(HvacDuct.class).get(0));
        // The nodes come back in from, to order, which is the order written in NODE_ID='N1','N2'.
        assertEquals(List.of(a, b), duct.getNodes());
        assertEquals(List.of(duct), List.copyOf(HvacUtil.getConnectedDucts(md.getObstructions(), b)));
        String fds = Fds.text(md);
        assertTrue(fds.contains("&HVAC ID='D1', TYPE_ID='DUCT'") && fds.contains("NODE_ID='N1','N2'"), fds);
        assertTrue(fds.contains("&HVAC ID='N1', TYPE_ID='NODE'") && fds.contains("DUCT_ID='D1'"), fds);
    }

    @Test
    void editingDuctsDropsOnlyTheLossesAtNodesTheyLeave() {
        PyroMod md = Fds.model();
        // Network before the edit: A runs X→Y, B runs W→X and C runs X→V, so all three ducts meet
        // at X. Z is unconnected.
        HvacNode x = node("X", 0), y = node("Y", 4), w = node("W", 8), v = node("V", 12), z = node("Z", 16);
        HvacDuct a = new HvacDuct("A"), b = new HvacDuct("B"), c = new HvacDuct("C");
        a.setNodes(x, y);
        b.setNodes(w, x);
        c.setNodes(x, v);
        // Both losses sit at node X: one between A and C, the other between B and C.
        HvacDuctLoss ac = new HvacDuctLoss(x, a, c, 1, 1), bc = new HvacDuctLoss(x, b, c, 2, 2);
        TestSupport.edit(md, "Network", undo -> {
            AddTask.add(undo, md.getObstructions(), List.of(x, y, w, v, z, a, b, c));
            AddTask.add(undo, md.getBridges(), List.of(ac, bc));
        });
        TestSupport.onEdt(() -> {
            ModelObjectDialog dlg = new ModelObjectDialog(null, md, List.of(a, b), md.getObstructions(), ModelObjectDialog.EDIT);
            // With A and B edited together, the from combo applies to both ducts. A becomes Z→Y
            // and no longer touches X. B becomes Z→X and still ends at X.
            Ui.<JComboBox<HvacNode>>field(Ui.field(dlg, "d_objEditor"), "d_fromNodeCB").setSelectedItem(z); // a leaves X, b stays
            assertTrue(dlg.validateData(false, false));
            dlg.doSaveValues(List.of(a, b));
        });
        assertEquals(List.of(z, x), b.getNodes());
        // Only the loss whose ducts both still touch X survives. A left X, so its loss with C is
        // dropped.
        assertEquals(List.of(bc), md.getBridges().flatten(HvacDuctLoss.class));
    }

    @Test
    void selectHvacNetworkSelectsTheConnectedDuctsAndNodes() {
        PyroMod md = Fds.model();
        HvacNode a = node("N1", 0), b = node("N2", 4), c = node("N3", 8), lone = node("N4", 12);
        HvacDuct d1 = new HvacDuct("D1"), d2 = new HvacDuct("D2");
        d1.setNodes(a, b);
        d2.setNodes(b, c);
        TestSupport.edit(md, "Network", undo -> {
            AddTask.add(undo, md.getObstructions(), List.of(a, b, c, lone, d1, d2));
            // N1 is selected in the same undoable edit, so the action starts from a selection of a
            // single node.
            SelectTask.select(undo, md, a);
        });
        TestSupport.onEdt(() -> Actions.SELECT_HVAC_NETWORK.actionPerformed(null));
        // The walk from N1 reaches N3 through D1, N2 and D2. N4, which no duct joins, stays out of
        // the selection.
        assertEquals(Set.of(a, b, c, d1, d2), Set.copyOf(md.getSelectionModel().getSelected(IPyroObject.class)));
    }

    @Test
    void addHvacVentNodesPutsANodeOnEachSelectedVent() {
        PyroMod md = Fds.model();
        Vent v1 = new Vent("V1", md.getDefaultSurface()), v2 = new Vent("V2", md.getDefaultSurface());
        TestSupport.edit(md, "Vents", undo -> {
            AddTask.add(undo, md.getObstructions(), List.of(v1, v2));
            // Both vents are selected so that the action has two targets.
            SelectTask.select(undo, md, List.of(v1, v2));
        });
        TestSupport.onEdt(() -> Actions.ADD_HVAC_VENT_NODES.actionPerformed(null));
        List<HvacNode> nodes = md.getObstructions().flatten(HvacNode.class);
        assertEquals(2, nodes.size());
        // Compared as sets because the order of the new nodes is not asserted. Each node is linked
        // to one of the vents through getVent.
        assertEquals(Set.of(v1, v2), Set.of(nodes.get(0).getVent(), nodes.get(1).getVent()));
        assertTrue(Fds.text(md).contains("VENT_ID='V1'"), Fds.text(md));
    }
}
