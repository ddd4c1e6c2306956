/*
 * Tests control editing through ControlDlg, built and driven on the event thread, then checks the
 * result in the signal network (pins and their connections) and in the text Fds.text writes. Each
 * test first calls model, which builds a model from Fds.model with two heat detectors sharing one
 * link model and a vent on the default surface, all in one undoable edit. newControl answers
 * NewControlDlg in advance with Ui.answer and clicks New..., leaving the new control selected in
 * the dialog's editor. save validates the editor and commits it to that control.
 */
package eltabex.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.Vent;
import eltabex.domain.signals.SignalsUtil;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.controls.ControlDesc;
import eltabex.gui.controls.ControlDlg;
import eltabex.gui.controls.ControlPnl;
import eltabex.gui.controls.ControlStatementPnl;
import eltabex.gui.controls.NewControlDlg;
import eltabex.gui.controls.RampActivationPanel;
import eltabex.output.Fds;

import org.jscience.physics.units.SI;
import thunderheadeng.units.UnitDouble;

/** Devices > Edit Controls: controls wired to detectors and to a vent's activation, and the CTRL records. */
class ControlsTest {
    /**
     * Set by model at the start of each test; JUnit makes a new test instance for each test.
     */
    private PyroMod md;
    private HeatDetector hd1, hd2;
    private Vent vent;

    private void model() {
        md = Fds.model();
        HeatLinkModel link = new HeatLinkModel("LINK");
        hd1 = new HeatDetector("HD1", link, new FreePointLoc(new Point3d(1, 1, 2)));
        hd2 = new HeatDetector("HD2", link, new FreePointLoc(new Point3d(2, 1, 2)));
        vent = new Vent("EXHAUST", md.getDefaultSurface());
        TestSupport.edit(md, "Model", undo -> {
            AddTask.add(undo, md.getHeatLinkModels(), link);
            AddTask.add(undo, md.getDevices(), List.of(hd1, hd2));
            AddTask.add(undo, md.getObstructions(), vent);
        });
    }

    /** Devices > Edit Controls > New... of the kind; @return the dialog, with the new control in its editor */
    private ControlDlg newControl(String kind) {
        // Called on the event thread by every caller.
        ControlDlg dlg = new ControlDlg(null, md);
        dlg.init(md.getControls(), null);
        // The answer is registered before the click, because the click opens the dialog.
        Ui.answer(NewControlDlg.class, d -> Fds.find(d.getContentPane(), JComboBox.class).setSelectedItem(kind));
        Ui.button(dlg.getContentPane(), "New...").doClick();
        return dlg;
    }

    private static ControlStatementPnl statement(ControlDlg dlg) {
        return Fds.find((ControlPnl) dlg.getEditor(), ControlStatementPnl.class);
    }

    private static void save(ControlDlg dlg) {
        ControlPnl pnl = (ControlPnl) dlg.getEditor();
        // The commit runs only when validation passes; otherwise the assertion fails the test.
        assertTrue(pnl.validateData(false, false));
        pnl.commit(dlg.getSelectedInList());
    }

    private String record(String type, String id) {
        // The first line starting with "&TYPE ID='id'", or an empty string if there is none, so a
        // contains check fails and prints the whole text.
        return Fds.text(md).lines().filter(l -> l.startsWith("&" + type + " ID='" + id + "'")).findFirst().orElse("");
    }

    @Test
    void aDetectorControlActivatesAVentAndIsEditedAndDeleted() {
        model();
        ControlBridge[] ctrl = new ControlBridge[1];
        TestSupport.onEdt(() -> {
            ControlDlg dlg = newControl(NewControlDlg.TYPE_ACTIVATION);
            ctrl[0] = dlg.getSelectedInList();
            // Detector mode takes its sources from detector outputs.
            Ui.button(dlg.getContentPane(), "Detector").doClick();
            ControlDesc desc = statement(dlg).getDescription();
            desc.setSources(List.of(hd1.getOutPin(), hd2.getOutPin()));
            desc.setLogicType(1); // all of them
            desc.setSinks(List.of(vent));
            save(dlg);
        });
        String name = ctrl[0].getName();
        // The vent's input is now fed by this control alone.
        assertEquals(List.of(ctrl[0]), List.copyOf(vent.getInputPin().getConnectedSources()));
        // Logic type 1 is written as ALL over both detectors, and the vent refers to the control
        // by name.
        assertTrue(record("CTRL", name).contains("FUNCTION_TYPE='ALL', INPUT_ID='HD1','HD2'"), Fds.text(md));
        assertTrue(record("VENT", "EXHAUST").contains("CTRL_ID='" + name + "'"), Fds.text(md));

        TestSupport.onEdt(() -> {
            ControlDlg dlg = new ControlDlg(null, md);
            dlg.init(md.getControls(), ctrl[0]);
            ControlDesc desc = statement(dlg).getDescription();
            assertEquals(1, desc.d_logicType); // loaded back from the network
            // Logic type 0 with a 10 s delay: the detectors feed an ANY control, and the control
            // itself becomes a time delay.
            desc.setLogicType(0);
            desc.setDelay(new UnitDouble(10, SI.SECOND));
            save(dlg);
        });
        // the vent now follows a time delay of ANY of the detectors
        String fds = Fds.text(md);
        assertTrue(fds.contains("FUNCTION_TYPE='ANY', INPUT_ID='HD1','HD2'"), fds);
        // The delay is written in exponent form, 10 s as 1.000000E+01.
        assertTrue(record("CTRL", name).contains("FUNCTION_TYPE='TIME_DELAY'") && record("CTRL", name).contains("DELAY=1.000000E+01"), fds);

        TestSupport.onEdt(() -> {
            ControlDlg dlg = new ControlDlg(null, md);
            dlg.init(md.getControls(), ctrl[0]);
            Ui.answer(JDialog.class, d -> { }); // "in use by the vent: delete anyway?"
            // Deleting removes the control, its connection to the vent, and every CTRL record.
            dlg.doDeleteCurrentItem();
        });
        assertTrue(md.getControls().flatten().isEmpty());
        assertTrue(vent.getInputPin().getConnections().isEmpty());
        assertFalse(Fds.text(md).contains("&CTRL"));
    }

    @Test
    void generatedControlsOfOneNameAreEachWrittenUnderTheirOwnId() {
        model();
        // Two more vents, so three controls are built, each with its own inner ANY control.
        Vent[] vents = {vent, new Vent("V2", md.getDefaultSurface()), new Vent("V3", md.getDefaultSurface())};
        TestSupport.edit(md, "Vents", undo -> AddTask.add(undo, md.getObstructions(), List.of(vents[1], vents[2])));
        TestSupport.onEdt(() -> {
            for (Vent v : vents) {
                ControlDlg dlg = newControl(NewControlDlg.TYPE_ACTIVATION);
                Ui.button(dlg.getContentPane(), "Detector").doClick();
                ControlDesc desc = statement(dlg).getDescription();
                desc.setSources(List.of(hd1.getOutPin(), hd2.getOutPin()));
                desc.setDelay(new UnitDouble(10, SI.SECOND)); // a delay of an inner ANY control, named alike in each
                desc.setSinks(List.of(v));
                save(dlg);
            }
        });
        String fds = Fds.text(md);
        // Three ANY lines: the inner controls are written separately even though they share a
        // name.
        assertEquals(3, fds.lines().filter(l -> l.contains("FUNCTION_TYPE='ANY'")).count(), fds);
    }

    @Test
    void aCustomStatementIsParsedAndARecordOtherThanCtrlIsRefused() {
        model();
        ControlBridge[] ctrl = new ControlBridge[1];
        TestSupport.onEdt(() -> {
            ControlDlg dlg = newControl(NewControlDlg.TYPE_ACTIVATION);
            ctrl[0] = dlg.getSelectedInList();
            // Manual mode takes the control from typed text.
            Ui.button(dlg.getContentPane(), "Manual").doClick();
            ControlStatementPnl stmt = statement(dlg);
            stmt.getDescription().setSinks(List.of(vent)); // a control is written where something uses it
            Ui.<AbstractButton>field(stmt, "d_linkWithModelCB").setSelected(true);
            JTextArea text = Fds.find(stmt, JTextArea.class);
            // The link-with-model box is ticked above. A statement that carries a record other
            // than CTRL fails validation.
            text.setText("&OBST XB=0,1,0,1,0,1/\n&CTRL ID='EITHER', FUNCTION_TYPE='ANY', INPUT_ID='HD1','HD2'/");
            assertFalse(((ControlPnl) dlg.getEditor()).validateData(false, false));
            // With only the CTRL record left, the statement validates and is saved.
            text.setText("&CTRL ID='EITHER', FUNCTION_TYPE='ANY', INPUT_ID='HD1','HD2'/");
            save(dlg);
        });
        // Written under the control's own name, with the function and inputs from the typed
        // statement.
        assertTrue(record("CTRL", ctrl[0].getName()).contains("FUNCTION_TYPE='ANY', INPUT_ID='HD1','HD2'"), Fds.text(md));
    }

    @Test
    void aScheduleTimeEnteredTwiceFlipsTheStateTwice() {
        model();
        ControlBridge[] ctrl = new ControlBridge[1];
        TestSupport.onEdt(() -> {
            ControlDlg dlg = newControl(NewControlDlg.TYPE_CUSTOM);
            ctrl[0] = dlg.getSelectedInList();
            RampActivationPanel ramp = Fds.find((ControlPnl) dlg.getEditor(), RampActivationPanel.class);
            // Two schedule rows are added.
            Ui.button(ramp, "Add").doClick();
            Ui.button(ramp, "Add").doClick();
            JTable table = Fds.find(ramp, JTable.class);
            // Setting row 1's time to 10 s puts both rows at the same time.
            table.setValueAt(10.0, 1, 0); // both rows at 10 s: the table shows the first state after them
            assertEquals(table.getValueAt(0, 1), table.getValueAt(1, 1));
            save(dlg);
        });
        // The schedule is the CustomCtrl feeding the control's input.
        CustomCtrl custom = (CustomCtrl) ctrl[0].getInputPin().getConnectedSources().iterator().next();
        // Two flips at one moment leave no trip values.
        assertTrue(custom.getTripValues().isEmpty(), custom.getTripValues().toString());
    }

    @Test
    void aControlFeedingBackIntoItsOwnSourceIsRefused() {
        model();
        ControlBridge first = new ControlBridge("FIRST"), second = new ControlBridge("SECOND");
        second.getInputPin().connect(first.getLogicOutPin()); // SECOND follows FIRST
        TestSupport.edit(md, "Controls", undo -> AddTask.add(undo, md.getControls(), List.of(first, second)));
        // containsCycle reports the linked pair, but not the vent together with SECOND.
        assertTrue(SignalsUtil.containsCycle(first, second));
        assertFalse(SignalsUtil.containsCycle(vent, second));
        TestSupport.onEdt(() -> {
            ControlDlg dlg = newControl(NewControlDlg.TYPE_ACTIVATION);
            Ui.button(dlg.getContentPane(), "Detector").doClick();
            ControlDesc desc = statement(dlg).getDescription();
            desc.setSources(List.of(second.getLogicOutPin()));
            desc.setSinks(List.of(first)); // FIRST would follow SECOND, which follows FIRST
            // Refused, because FIRST would then feed back into its own source.
            assertFalse(((ControlPnl) dlg.getEditor()).validateData(false, false));
            desc.setSinks(List.of(vent));
            // The same control sinking into the vent instead passes.
            assertTrue(((ControlPnl) dlg.getEditor()).validateData(false, false));
        });
    }
}
