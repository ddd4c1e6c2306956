/*
 * Exercises the Devices menu's New ... actions, the edit dialog for existing devices, the
 * heat-link and spray model managers, and dry pipes, all through real dialogs answered from the
 * test. runNew is the shared driver. It copies the device list, arms an answer for the DeviceDlg,
 * fires the action on the event thread, and returns the devices that were not there before. An
 * empty result therefore means the dialog was cancelled because its data did not validate. model()
 * gives each test a fresh model with the SI unit system, and DeviceRecordsTest reuses both
 * helpers.
 */
package eltabex.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.DeviceActions;
import eltabex.gui.devices.DeviceDlg;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.gui.comboboxes.DryPipeComboBox;
import eltabex.gui.devices.NewSprayModelDlg;
import eltabex.gui.devices.SprayModelManagerDlg;
import eltabex.gui.devices.HeatDetectorEditor;
import eltabex.gui.devices.HeatLinkModelManagerDlg;
import eltabex.gui.devices.NamePnl;
import eltabex.gui.devices.NewHeatLinkModelDlg;
import eltabex.surf.Gui;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

/** Devices menu: each New ... item, the device models' managers, dry pipes. */
class DevicesTest {

    static PyroMod model() {
        PyroMod md = TestSupport.newModel();
        // The unit system is set on the application, not on the model, so each call resets shared
        // state for whatever runs next.
        EltaBex.getApp().setUnitSystem(SIUS.getInstance()); // as the GUI start sets it
        return md;
    }

    /** Runs a New ... action; its dialog gets the values of fill, then OK when they validate (else Cancel). */
    static List<IDevice> runNew(PyroMod md, guiAction action, Consumer<DeviceDlg<?>> fill) {
        // Copied into a new list so that devices added later do not show up in the snapshot.
        List<IDevice> before = new ArrayList<>(md.getDevices().flatten());
        TestSupport.onEdt(() -> {
            // Armed before the action, since the action opens the modal DeviceDlg and would
            // otherwise wait on it.
            Gui.answer(DeviceDlg.class, d -> {
                fill.accept(d);
                // Invalid input leads to Cancel rather than a dialog left open. The caller then
                // sees an empty list.
                d.getButton(d.validateData(false, false) ? guiDialog.OK : guiDialog.CANCEL).doClick();
            });
            action.actionPerformed(null);
        });
        List<IDevice> after = new ArrayList<>(md.getDevices().flatten());
        // Removes by identity (==), not equals, so a new device that compares equal to an existing
        // one is still returned.
        after.removeIf(a -> before.stream().anyMatch(b -> b == a));
        return after;
    }

    @Test
    void eachNewItemAddsItsKindAndWritesItsDevcThenEdits() {
        PyroMod md = model();
        // A LinkedHashMap runs the actions in insertion order. The keys are distinct actions,
        // while the expected classes may repeat: two actions expect GasPointMeasurer and two
        // expect StatisticsDevc.
        Map<guiAction, Class<?>> kinds = new java.util.LinkedHashMap<>();
        kinds.put(Actions.NEW_SIMCTRL_ACTION, ASimCtrlDevice.class);
        kinds.put(Actions.NEW_TIME_DEVC_ACTION, GasPointMeasurer.class);
        kinds.put(Actions.NEW_ASPIRATOR_SAMPLER_ACTION, AspiratorSampler.class);
        kinds.put(Actions.NEW_ASPIRATOR_ACTION, Aspirator.class);
        kinds.put(Actions.NEW_GAS_POINT_DEVICES_ACTION, GasPointMeasurer.class);
        kinds.put(Actions.NEW_SOLID_POINT_DEVICES_ACTION, SolidPointMeasurer.class);
        kinds.put(Actions.NEW_STATISTICS_DEVICE_ACTION, StatisticsDevc.class);
        kinds.put(Actions.NEW_THERMOCOUPLE_ACTION, Thermocouple.class);
        kinds.put(Actions.NEW_FED_DEVICE_ACTION, FEDMeasurer.class);
        kinds.put(Actions.NEW_FLOW_MEASURER_ACTION, FlowMeasurer.class);
        kinds.put(Actions.NEW_HEAT_RELEASE_RATE_MEASURER_ACTION, StatisticsDevc.class);
        kinds.put(Actions.NEW_LAYER_INFORMATION_MEASURER_ACTION, LayerMeasurer.class);
        kinds.put(Actions.NEW_SMOKE_DETECTOR_ACTION, SmokeDetector.class);
        kinds.put(Actions.NEW_DRY_PIPE_ACTION, DryPipe.class);
        kinds.forEach((action, type) -> {
            // The empty fill relies on each New ... dialog's default values passing validation.
            List<IDevice> made = runNew(md, action, d -> { });
            assertEquals(1, made.size(), action.getValue(javax.swing.Action.NAME) + " added no device");
            IDevice devc = made.get(0);
            assertInstanceOf(type, devc);
            assertTrue(Gui.fds(md, made).contains("&DEVC ID='" + devc.getName() + "'"), Gui.fds(md, made));
        });
        // At least one of the devices made above writes QUANTITY='TIME'; which device does so is
        // not asserted.
        assertTrue(Gui.fds(md, md.getDevices().flatten()).contains("QUANTITY='TIME'"));

        // double-click: the device's editor, with its values changed
        DryPipe pipe = md.getDevices().flatten(DryPipe.class).get(0);
        TestSupport.onEdt(() -> {
            Gui.answer(DeviceDlg.class, d -> {
                // Renames the pipe and sets its delay to 45 s through the editor's private
                // d_delayFld, then requires validation to pass before pressing OK.
                Gui.<NamePnl>field(d.getDevicePnl(), "d_namePnl").getNameField().setText("PIPE-A");
                Gui.<ValueField<UnitDouble>>field(d.getDevicePnl().getDevcEditor(), "d_delayFld").setValue(new UnitDouble(45, SI.SECOND));
                assertTrue(d.validateData(false, false));
                d.getButton(guiDialog.OK).doClick();
            });
            DeviceActions.doEditDevice(List.of(pipe), -1);
        });
        assertEquals("PIPE-A", pipe.getName());
        assertEquals(45, pipe.getDelay().getValue(SI.SECOND), 1e-9);
    }

    @Test
    void aspiratorsEditedTogetherKeepTheirOwnSamplerLines() {
        PyroMod md = model();
        AspiratorSampler s1 = new AspiratorSampler("S1", new FreePointLoc());
        AspiratorSampler s2 = new AspiratorSampler("S2", new FreePointLoc());
        Aspirator a = new Aspirator("A", new FreePointLoc()), b = new Aspirator("B", new FreePointLoc());
        // Each aspirator gets a line to a different sampler with its own values: S1 with a 2 s
        // delay for A, and S2 with a 4 s delay for B.
        a.setSamplerLine(new Aspirator.SamplerLine(s1, SIUS.newud(1, 38), new UnitDouble(2, SI.SECOND)));
        b.setSamplerLine(new Aspirator.SamplerLine(s2, SIUS.newud(3, 38), new UnitDouble(4, SI.SECOND)));
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getDevices(), List.of(s1, s2, a, b)));
        // Copies are taken before the joint edit, so the comparison afterwards is against the old
        // contents.
        List<Aspirator.SamplerLine> linesA = List.copyOf(a.getSamplerLines()), linesB = List.copyOf(b.getSamplerLines());
        TestSupport.onEdt(() -> {
            // OK with no changes, while A and B are edited together, must not mix their sampler
            // lines.
            Gui.answer(DeviceDlg.class, d -> d.getButton(guiDialog.OK).doClick());
            DeviceActions.doEditDevice(List.of(a, b), -1);
        });
        assertEquals(linesA, List.copyOf(a.getSamplerLines()));
        assertEquals(linesB, List.copyOf(b.getSamplerLines()));

        // a cleared delay cell reads as no delay
        TestSupport.onEdt(() -> {
            Gui.answer(DeviceDlg.class, d -> {
                // Clears row 0, column 3 of the lines table, the delay cell of A's line to S1.
                Gui.<javax.swing.table.DefaultTableModel>field(d.getDevicePnl().getDevcEditor(), "d_lines").setValueAt(null, 0, 3);
                d.getButton(guiDialog.OK).doClick();
            });
            DeviceActions.doEditDevice(List.of(a), -1);
        });
        assertEquals(0, a.getSamplerLine(s1).d_delay.getValue(SI.SECOND), 1e-9);
    }

    @Test
    void aHeatDetectorNeedsALinkModelWhoseSetPointItsPropWrites() {
        PyroMod md = model();
        // With no heat link model in the model yet, the New Heat Detector dialog does not
        // validate, so nothing is added.
        assertTrue(runNew(md, Actions.NEW_HEAT_DETECTOR_DEVICE_ACTION, d -> { }).isEmpty());

        TestSupport.onEdt(() -> {
            HeatLinkModelManagerDlg dlg = new HeatLinkModelManagerDlg(null);
            dlg.init(md.getHeatLinkModels(), null);
            // Answers the name prompt that the manager's New... opens, making LINK-74.
            Gui.answer(NewHeatLinkModelDlg.class, d -> {
                Gui.<guiTextField>field(d, "d_nameFld").setText("LINK-74");
                d.getButton(guiDialog.OK).doClick();
            });
            Gui.click(dlg, "New...");
            // The new model's activation temperature is set to 74 °C. The editor is flagged
            // modified so that preSave commits it.
            Gui.<ValueField<UnitDouble>>field(dlg.getEditor(), "d_activTemp").setValue(new UnitDouble(74, SI.CELSIUS));
            dlg.getEditor().getEditorPanel().setModified(true);
            assertTrue(dlg.preSave());
        });
        // Looked up by the name given in the dialog.
        HeatLinkModel link = md.getHeatLinkModels().get("LINK-74");
        assertNotNull(link);
        assertEquals(74, link.getActivationTemp().getValue(SI.CELSIUS), 1e-9);

        // The detector's data panel is cast to reach setHeatLinkModel and handed the link just
        // made.
        List<IDevice> made = runNew(md, Actions.NEW_HEAT_DETECTOR_DEVICE_ACTION,
                d -> ((HeatDetectorEditor.HeatDetectorDataPanel) d.getDevicePnl().getDevcEditor().getDataPanel()).setHeatLinkModel(link));
        assertEquals(1, made.size());
        assertSame(link, ((HeatDetector) made.get(0)).getModel());
        String text = new eltabex.io.fds.v6.renderers.FDS6Renderer(md, EltaBex.getFdsRenderPropsNullSafe(),
                eltabex.io.fds.FDSRenderer.RENDER_ORIGIN.DEFAULT).renderText(made, true);
        // The detector points at its link model by name, and the link's own record carries the 74
        // °C set point.
        assertTrue(Gui.record(text, made.get(0).getName()).contains("PROP_ID='LINK-74'"), text);
        assertTrue(Gui.record(text, "LINK-74").contains("ACTIVATION_TEMPERATURE=7.400000E+01"), text);
    }

    @Test
    void aSprinklerWithASprayModelFromItsManagerAndADryPipeMadeInItsEditor() {
        PyroMod md = model();
        assertTrue(runNew(md, Actions.NEW_NOZZLE_ACTION, d -> { }).isEmpty()); // no spray model yet
        TestSupport.onEdt(() -> {
            SprayModelManagerDlg dlg = new SprayModelManagerDlg(null);
            dlg.init(md.getSprayModels(), null);
            // Answers the manager's name prompt with WATER-SPRAY.
            Gui.answer(NewSprayModelDlg.class, d -> {
                Gui.<guiTextField>field(d, "d_nameFld").setText("WATER-SPRAY");
                d.getButton(guiDialog.OK).doClick();
            });
            Gui.click(dlg, "New...");
        });
        SprayModel spray = md.getSprayModels().get("WATER-SPRAY");
        assertNotNull(spray);
        // A spray model made through the manager already has a particle.
        assertNotNull(spray.getParticle());

        List<IDevice> made = runNew(md, Actions.NEW_SPRINKLER_DEVICE_ACTION, d -> {
            // the editor's New... makes a dry pipe through its own device dialog
            Gui.answer(DeviceDlg.class, p -> p.getButton(guiDialog.OK).doClick());
            Gui.click(d, "New...");
            // The dry pipe just made is the model's only one.
            DryPipe pipe = md.getDevices().flatten(DryPipe.class).get(0);
            Gui.<DryPipeComboBox>field(d.getDevicePnl().getDevcEditor().getDataPanel(), "d_dryPipeCombo").setSelectedItem(pipe);
        });
        // runNew counts both new devices, since the dry pipe was added during the sprinkler
        // dialog.
        assertEquals(2, made.size(), "a dry pipe and a sprinkler");
        // Found by type, because the order of the two new devices is not asserted.
        Sprinkler sprk = (Sprinkler) made.stream().filter(Sprinkler.class::isInstance).findFirst().orElseThrow();
        assertSame(spray, sprk.getSprayModel());
        assertSame(md.getDevices().flatten(DryPipe.class).get(0), sprk.getDryPipe());
        assertTrue(Gui.fds(md, made).contains("&DEVC ID='" + sprk.getName() + "'"));
    }

    @Test
    void sprinklersEditedTogetherKeepTheirDifferentLinks() {
        PyroMod md = model();
        // Its particle is null.
        SprayModel spray = new SprayModel("SPRAY", null);
        SprinklerLinkModel l1 = new SprinklerLinkModel("LINK-1"), l2 = new SprinklerLinkModel("LINK-2");
        Sprinkler s1 = new Sprinkler("S1", spray, new Sprinkler.TraditionalModel(l1), new FreePointLoc());
        // Different link models for each sprinkler, LINK-1 for S1 and LINK-2 for S2.
        Sprinkler s2 = new Sprinkler("S2", spray, new Sprinkler.TraditionalModel(l2), new FreePointLoc());
        TestSupport.edit(md, "Sprinklers", undo -> {
            AddTask.add(undo, md.getSprayModels(), List.of(spray));
            AddTask.add(undo, md.getSprinklerLinkModels(), List.of(l1, l2));
            AddTask.add(undo, md.getDevices(), List.of(s1, s2));
        });
        TestSupport.onEdt(() -> {
            // OK with no changes on a joint edit must leave each sprinkler its own link.
            Gui.answer(DeviceDlg.class, d -> d.getButton(guiDialog.OK).doClick());
            DeviceActions.doEditDevice(List.of(s1, s2), -1);
        });
        // Compared by equals with a freshly built model, so this checks the link value rather than
        // object identity.
        assertTrue(new Sprinkler.TraditionalModel(l1).equals(s1.getLinkModel()));
        assertTrue(new Sprinkler.TraditionalModel(l2).equals(s2.getLinkModel()));
    }

    @Test
    void aNewDeviceNeedsANameNoOtherDeviceHas() {
        PyroMod md = model();
        // The first thermocouple's default name becomes the taken one.
        String taken = runNew(md, Actions.NEW_THERMOCOUPLE_ACTION, d -> { }).get(0).getName();
        // Both an empty name and a name already used by another device must fail validation, so
        // runNew returns nothing for either.
        for (String name : List.of("", taken))
            assertTrue(runNew(md, Actions.NEW_THERMOCOUPLE_ACTION,
                    d -> d.getDevicePnl().getNamePnl().getNameField().setText(name)).isEmpty(), "'" + name + "' accepted");
    }
}
