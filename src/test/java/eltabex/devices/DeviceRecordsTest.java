/*
 * Checks the DEVC and PROP text written for beam, HVAC duct, statistics and spray devices. Some
 * devices are made through their New ... dialogs using DevicesTest.runNew, and the rest are built
 * directly and added in one undoable edit together with the particles, spray models, link models
 * or ducts they refer to. Each device's record is cut out of the rendered text, by Gui.record for
 * DEVC records and by the local prop helper for PROP records. Models come from
 * DevicesTest.model(), which also sets the SI unit system the expected numbers assume.
 */
package eltabex.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.ExSpec;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.measurers.BeamDetector;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.devices.statistics.IStatGeom;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityStat;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.ReplaceDlg;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.DeviceActions;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.Point3DPanel;
import eltabex.surf.Gui;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitPoint3D;

/** The DEVC (and PROP) records of beam, HVAC, statistics and spray devices. */
class DeviceRecordsTest {

    @Test
    void aBeamDetectorNeedsTwoEndsAndWritesItsPathInOrder() {
        PyroMod md = DevicesTest.model();
        // the Devices menu's New Beam Detector... (Actions joins this action)
        var action = new DeviceActions.NewDeviceAction<>("New Beam Detector...", BeamDetector.class);
        // The editor's private d_p1 and d_p2 panels take the beam's two ends, (0,1,2) and (3,0,2)
        // in metres.
        List<IDevice> made = DevicesTest.runNew(md, action, d -> {
            Gui.<Point3DPanel>field(d.getDevicePnl().getDevcEditor(), "d_p1").load(new UnitPoint3D(0, 1, 2, SI.METER));
            Gui.<Point3DPanel>field(d.getDevicePnl().getDevcEditor(), "d_p2").load(new UnitPoint3D(3, 0, 2, SI.METER));
        });
        assertEquals(1, made.size());
        String devc = Gui.record(Gui.fds(md, made), made.get(0).getName());
        assertTrue(devc.contains("QUANTITY='PATH OBSCURATION'"), devc);
        // XB is written as x1,x2,y1,y2,z1,z2 from p1 then p2: x 0→3, y 1→0, z 2→2. The descending
        // y pair shows the ends keep their given order instead of being sorted into a box.
        assertTrue(devc.contains("XB=0.000000E+00,3.000000E+00,1.000000E+00,0.000000E+00,2.000000E+00,2.000000E+00"), devc);
        // Both ends at (1,1,2) give a zero-length beam. Validation fails, so runNew presses Cancel
        // and returns an empty list.
        assertTrue(DevicesTest.runNew(md, action, d -> { // a beam with no length is refused
            Gui.<Point3DPanel>field(d.getDevicePnl().getDevcEditor(), "d_p1").load(new UnitPoint3D(1, 1, 2, SI.METER));
            Gui.<Point3DPanel>field(d.getDevicePnl().getDevcEditor(), "d_p2").load(new UnitPoint3D(1, 1, 2, SI.METER));
        }).isEmpty());
    }

    @Test
    void anHvacDuctDeviceMeasuresInItsDuct() {
        PyroMod md = DevicesTest.model();
        HvacNode a = new HvacNode("N1"), b = new HvacNode("N2");
        a.setLocation(new Point3d(0, 0, 1));
        b.setLocation(new Point3d(4, 0, 1));
        HvacDuct duct = new HvacDuct("D1");
        duct.setNodes(a, b);
        // The duct must be in the model before the action runs, so that the measurement can be
        // bound to it.
        TestSupport.edit(md, "Network", undo -> AddTask.add(undo, md.getObstructions(), List.of(a, b, duct)));
        // The selected measurement is a DUCT_VELOCITY quantity created for this duct. That binding
        // is what makes getDuct return the same duct and puts DUCT_ID='D1' in the record.
        List<IDevice> made = DevicesTest.runNew(md, Actions.NEW_HVAC_DUCT_DEVICE_ACTION,
            d -> Gui.<QuantityComboBox>field(d.getDevicePnl().getDevcEditor().getDataPanel(), "d_measCombo")
                .setSelectedItem(Quantity.DUCT_VELOCITY_DEVC.create(duct)));
        assertEquals(1, made.size());
        assertSame(duct, ((DuctDevice) made.get(0)).getDuct());
        String devc = Gui.record(Gui.fds(md, made), made.get(0).getName());
        assertTrue(devc.contains("QUANTITY='DUCT VELOCITY'") && devc.contains("DUCT_ID='D1'"), devc);
    }

    @Test
    void aStatisticsDeviceWritesItsVolumeOrLineAndItsStatistics() {
        PyroMod md = DevicesTest.model();
        // A box from (0,0,0) to (1,2,3) with a MEAN spatial statistic and a TIME AVERAGE temporal
        // statistic.
        StatisticsDevc box = new StatisticsDevc("MEAN-T", Quantity.TEMPERATURE.create(), QuantityStat.STAT_MEAN,
            QuantityStat.STAT_TIME_AVERAGE, new IStatGeom.Box(new Point3d(0, 0, 0), new Point3d(1, 2, 3)));
        // A linear array with no statistics, running from z=3 down to z=0 with 10 points and the
        // STEADY_STATE profile.
        StatisticsDevc line = new StatisticsDevc("LINE-T", Quantity.TEMPERATURE.create(), null, null,
            new IStatGeom.LinearArray(IStatGeom.ArrayProfile.STEADY_STATE, new Point3d(0, 0, 3), new Point3d(0, 0, 0), new Point3d(), 10));
        String text = Gui.fds(md, List.of(box, line));
        String rec = Gui.record(text, "MEAN-T");
        assertTrue(rec.contains("SPATIAL_STATISTIC='MEAN'") && rec.contains("TEMPORAL_STATISTIC='TIME AVERAGE'"), rec);
        // The box is written as min,max per axis: 0,1 then 0,2 then 0,3.
        assertTrue(rec.contains("XB=0.000000E+00,1.000000E+00,0.000000E+00,2.000000E+00,0.000000E+00,3.000000E+00"), rec);
        rec = Gui.record(text, "LINE-T");
        // The line's XB keeps its given direction, so z is written as 3 then 0. With the
        // STEADY_STATE profile, no TIME_HISTORY appears.
        assertTrue(rec.contains("POINTS=10") && rec.contains("XB=0.000000E+00,0.000000E+00,0.000000E+00,0.000000E+00,3.000000E+00,0.000000E+00") && !rec.contains("TIME_HISTORY"), rec);
    }

    @Test
    void sprinklersAndNozzlesWriteTheirSprayPropAndADryPipesDelay() {
        PyroMod md = DevicesTest.model();
        Particle water = new Particle("WATER", Particle.Type.LIQUID, new Output(10), null);
        SprayModel spray = new SprayModel("SPRAY", water);
        SprinklerLinkModel link = new SprinklerLinkModel("LINK");
        DryPipe pipe = new DryPipe("PIPE");
        Sprinkler sprk = new Sprinkler("SPRK", spray, new Sprinkler.TraditionalModel(link), new FreePointLoc());
        sprk.setDryPipe(pipe);
        Nozzle nozzle = new Nozzle("NOZ", spray);
        // The particle, spray model and link model are added in the same edit as the devices that
        // refer to them.
        TestSupport.edit(md, "Sprays", undo -> {
            AddTask.add(undo, md.getPartList(), List.of(water));
            AddTask.add(undo, md.getSprayModels(), List.of(spray));
            AddTask.add(undo, md.getSprinklerLinkModels(), List.of(link));
            AddTask.add(undo, md.getDevices(), List.of(pipe, sprk, nozzle));
        });
        String text = new eltabex.io.fds.v6.renderers.FDS6Renderer(md, eltabex.EltaBex.getFdsRenderPropsNullSafe(),
            eltabex.io.fds.FDSRenderer.RENDER_ORIGIN.DEFAULT).renderText(md.getDevices().flatten(), true); // with the PROPs
        // The sprinkler's PROP is named from its spray model and its link model: SPRAY and LINK
        // give SPRAY_LINK.
        String devc = Gui.record(text, "SPRK"), prop = prop(text, "SPRAY_LINK");
        assertTrue(devc.contains("PROP_ID='SPRAY_LINK'") && devc.contains("QUANTITY='SPRINKLER LINK TEMPERATURE'"), devc);
        // PIPE_INDEX=1 points at the single dry pipe. DELAY=30 s comes from a DryPipe made with
        // only a name.
        assertTrue(devc.contains("PIPE_INDEX=1") && devc.contains("DELAY=3.000000E+01"), devc);
        // FLOW_RATE and SPRAY_ANGLE must have exact values. PARTICLE_VELOCITY and
        // ACTIVATION_TEMPERATURE only need to be present.
        for (String key : List.of("PART_ID='WATER'", "FLOW_RATE=6.000000E+01", "PARTICLE_VELOCITY=", "SPRAY_ANGLE=6.000000E+01,7.500000E+01", "ACTIVATION_TEMPERATURE="))
            assertTrue(prop.contains(key), key + " in " + text);
        // The nozzle has no link, so its PROP_ID is the spray model's name alone and its quantity
        // is TIME.
        devc = Gui.record(text, "NOZ");
        assertTrue(devc.contains("PROP_ID='SPRAY'") && devc.contains("QUANTITY='TIME'"), devc);
        assertTrue(prop(text, "SPRAY").contains("PART_ID='WATER'"), text);
    }

    @Test
    void aSprinklerKeepsItsTripFlagsWhenTheSpeciesItMeasuresIsReplaced() {
        PyroMod md = DevicesTest.model();
        // The first species in the list is the one the sprinkler measures and the one deleted
        // below.
        ExSpec gone = md.getExSpecList().flatten(ExSpec.class).get(0);
        Particle water = new Particle("WATER", Particle.Type.LIQUID, new Output(10), null);
        SprayModel spray = new SprayModel("SPRAY", water);
        // The two flags given here, true and false, are the ones expected later as
        // INITIAL_STATE=.TRUE. and LATCH=.FALSE.
        Sprinkler sprk = new Sprinkler("SPRK", spray, new Sprinkler.QuantityModel(
            Quantity.SPEC_VOLUME_FRACTION.create(gone), SIUS.newud(0.1, 32), true, false), new FreePointLoc());
        TestSupport.edit(md, "Sprays", undo -> {
            AddTask.add(undo, md.getPartList(), List.of(water));
            AddTask.add(undo, md.getSprayModels(), List.of(spray));
            AddTask.add(undo, md.getDevices(), List.of(sprk));
        });
        TestSupport.onEdt(() -> { // delete the species, taking the replacement offered first
            Gui.answer(ReplaceDlg.class, d -> d.getButton(guiDialog.OK).doClick());
            // prepareDeleteTask yields the edit body run under the name Delete. The ReplaceDlg
            // answer is armed before it, because the deletion opens that dialog.
            TestSupport.edit(md, "Delete", Actions.prepareDeleteTask(md, List.of(gone))::accept);
        });
        String devc = Gui.record(Gui.fds(md, List.of(sprk)), "SPRK");
        // After the replacement, the record no longer names the deleted species, and both trip
        // flags are unchanged.
        assertTrue(!devc.contains("'" + gone.getName() + "'") && devc.contains("INITIAL_STATE=.TRUE.") && devc.contains("LATCH=.FALSE."), devc);
    }

    /**
     * Cuts a PROP record from its "&PROP ID='id'" start through the next '/', which closes the
     * record. It returns "" when no such record exists. The closing quote in the search keeps id
     * SPRAY from matching SPRAY_LINK.
     */
    private static String prop(String text, String id) {
        int i = text.indexOf("&PROP ID='" + id + "'");
        return i < 0 ? "" : text.substring(i, text.indexOf('/', i) + 1);
    }
}
