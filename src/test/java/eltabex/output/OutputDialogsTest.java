/*
 * Drives each Output-menu dialog on the event thread the way a user would: it fills table rows,
 * check boxes or fields, checks validateData, then saves through the dialog's own save method.
 * Most saves run inside TestSupport.edit, which hands the dialog the undo object it needs. Each
 * test then renders the model with Fds.text, which joins each record's continuation lines into a
 * single line, and asserts exact record substrings. The expected strings therefore depend on the
 * exporter's six-decimal exponent format and on its argument order. Every model comes from
 * Fds.model, so it is shown in SI units.
 */
package eltabex.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.TestSupport;
import eltabex.domain.ExSpec;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.output.BoundariesDlg;
import eltabex.gui.output.HvacOutputDlg;
import eltabex.gui.output.IsofDialog;
import eltabex.gui.output.Plot3dDlg;
import eltabex.gui.output.ProfListDlg;
import eltabex.gui.output.QuantityClipboard;
import eltabex.gui.output.Slcf3dDialog;
import eltabex.gui.output.SlcfDialog;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.table.ObjectTableModel;
import thunderheadeng.gui.table.guiTable;
import org.jscience.physics.units.SI;
import thunderheadeng.units.UnitDouble;

/** The Output menu: each dialog saves its records and the export writes them. */
class OutputDialogsTest {
    /**
     * Returns the first guiTable found depth first in the pane, or null when there is none, in
     * which case the caller's getModel call fails.
     */
    private static guiTable table(java.awt.Container c) {
        return Fds.find(c, guiTable.class);
    }

    @Test
    void solidProfilesAreAddedAndRemoved() {
        PyroMod md = Fds.model();
        TestSupport.onEdt(() -> {
            ProfListDlg dlg = new ProfListDlg(null, SI.METER);
            dlg.init(md.getProfList());
            TableModel t = table(dlg.getDialogPane()).getModel();
            // Row 0 is filled without inserting a row first, unlike the slice dialogs below. The
            // values go into columns 0 to 5 in order: ID, the three coordinates, orientation and
            // quantity.
            Object[] row = {"P1", 1.0, 2.0, 0.0, "Z+", Quantity.SOLID_DENSITY.create()};
            for (int c = 0; c < row.length; c++)
                t.setValueAt(row[c], 0, c);
            // The row must pass validation before it is saved; a failing row would leave no PROF
            // record to assert on.
            assertTrue(dlg.validateData(false, false));
            TestSupport.edit(md, "Edit Solid Profiles", undo -> dlg.taskSaveTo(undo, md, md.getProfList()));
        });
        // The test expects the Z+ orientation in the row to come out as IOR=3. The second argument
        // prints the whole text when the check fails.
        assertTrue(Fds.text(md).contains("&PROF ID='P1', XYZ=1.000000E+00,2.000000E+00,0.000000E+00, QUANTITY='SOLID DENSITY', IOR=3/"),
            Fds.text(md));
        TestSupport.onEdt(() -> {
            ProfListDlg dlg = new ProfListDlg(null, SI.METER);
            dlg.init(md.getProfList());
            ((javax.swing.table.DefaultTableModel) table(dlg.getDialogPane()).getModel()).removeRow(0);
            // Saving again after the only row was removed must leave no PROF record. This checks
            // that the saved list replaces the model's profiles instead of adding to them.
            TestSupport.edit(md, "Edit Solid Profiles", undo -> dlg.taskSaveTo(undo, md, md.getProfList()));
        });
        assertFalse(Fds.text(md).contains("&PROF"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void planarSlicesAreSavedAndOneWithoutQuantityIsRefused() {
        PyroMod md = Fds.model();
        TestSupport.onEdt(() -> {
            SlcfDialog dlg = new SlcfDialog(null);
            guiTable t = table(dlg.getDialogPane());
            // The cast to the generic table model is unchecked, hence the annotation on the
            // method. insertNew(0) adds an empty slice row, which the next calls fill: ID in
            // column 0, axis in 1, position in 2.
            var rows = (ObjectTableModel<PlanarSlice>) t.getModel();
            rows.insertNew(0);
            t.getModel().setValueAt("S1", 0, 0);
            t.getModel().setValueAt("Y", 0, 1);
            t.getModel().setValueAt(new UnitDouble(1.5, SI.METER), 0, 2);
            assertFalse(dlg.validateData(false, false)); // no quantity yet
            t.getModel().setValueAt(Quantity.TEMPERATURE.create(), 0, 3);
            assertTrue(dlg.validateData(false, false));
            // The dialog takes no model argument, yet the saved slice is expected in md's rendered
            // text.
            dlg.doSaveData();
        });
        // Axis Y at 1.5 m is expected as PBY=1.500000E+00. VECTOR and CELL_CENTERED come from the
        // row's defaults, since only columns 0 to 3 were set.
        assertTrue(Fds.text(md).contains("&SLCF PBY=1.500000E+00, QUANTITY='TEMPERATURE', VECTOR=.TRUE., CELL_CENTERED=.TRUE./"), Fds.text(md));
        TestSupport.onEdt(() -> {
            SlcfDialog dlg = new SlcfDialog(null);
            ((ObjectTableModel<?>) table(dlg.getDialogPane()).getModel()).removeRow(0);
            // A new dialog loads the slice saved above as row 0; removing it and saving must empty
            // the slice list.
            dlg.doSaveData();
        });
        assertTrue(md.getSlcfList().flatten().isEmpty());
    }

    @Test
    void volumeSlicesAreSaved() {
        PyroMod md = Fds.model();
        TestSupport.onEdt(() -> {
            Slcf3dDialog dlg = new Slcf3dDialog(null);
            guiTable t = table(dlg.getDialogPane());
            ((ObjectTableModel<?>) t.getModel()).insertNew(0);
            // Only column 0 (ID), 7 (quantity) and 8, set to "No", are filled. Columns 1 to 6 keep
            // their defaults, which the expected record shows as XB spanning 0 to 1 in each axis.
            t.getModel().setValueAt("V1", 0, 0);
            assertFalse(dlg.validateData(false, false)); // no quantity yet
            t.getModel().setValueAt(Quantity.VELOCITY.create(), 0, 7);
            t.getModel().setValueAt("No", 0, 8);
            assertTrue(dlg.validateData(false, false));
            dlg.doSaveData();
        });
        String fds = Fds.text(md);
        assertTrue(fds.contains("&SLCF XB=0.000000E+00,1.000000E+00,0.000000E+00,1.000000E+00,0.000000E+00,1.000000E+00,"
            + " QUANTITY='VELOCITY', CELL_CENTERED=.TRUE./"), fds);
    }

    @Test
    void boundaryQuantitiesWithGaugeSettingsAreWritten() {
        PyroMod md = Fds.model();
        TestSupport.onEdt(() -> {
            BoundariesDlg dlg = new BoundariesDlg(null, md);
            dlg.selectQuantities(Set.of(Quantity.WALL_TEMPERATURE.create(), Quantity.GAUGE_HEAT_FLUX.create()));
            // findAll returns a raw ValueField list, so it is cast through List<?>. Indices 1 and
            // 2 depend on the depth-first order of the fields, so adding or reordering fields in
            // the dialog shifts them.
            @SuppressWarnings("unchecked")
            List<ValueField<Object>> flds = (List<ValueField<Object>>) (List<?>) Fds.findAll(dlg.getDialogPane(), ValueField.class);
            flds.get(1).setValue(new UnitDouble(50, SI.CELSIUS)); // gauge temperature
            flds.get(2).setValue(0.9); // gauge emissivity
            TestSupport.edit(md, "Save Boundary Quantities", dlg::taskSaveValues);
        });
        String fds = Fds.text(md);
        assertTrue(fds.contains("&BNDF QUANTITY='WALL TEMPERATURE'/"), fds);
        // Only the gauge heat flux record is expected to carry a PROP_ID. The gauge settings
        // appear on another record, with 50 Celsius written as 5.000000E+01 and emissivity 0.9 as
        // 9.000000E-01.
        assertTrue(fds.contains("&BNDF QUANTITY='GAUGE HEAT FLUX', PROP_ID="), fds);
        assertTrue(fds.contains("GAUGE_TEMPERATURE=5.000000E+01, GAUGE_EMISSIVITY=9.000000E-01/"), fds);
    }

    @Test
    void isosurfacesAreSavedAndOneWithoutValueIsRefused() {
        PyroMod md = Fds.model();
        List<String> msgs = new ArrayList<>();
        // A one-element array lets the event-thread lambda store the dialog, so pressOk can use it
        // afterwards.
        IsofDialog[] dlg = new IsofDialog[1];
        TestSupport.onEdt(() -> {
            // The anonymous subclass collects each message text in msgs, so the test can count
            // them.
            dlg[0] = new IsofDialog(null) {
                @Override
                protected void showMessageBox(String msg) {
                    msgs.add(msg);
                }
            };
            TableModel t = table(dlg[0].getDialogPane()).getModel();
            // rowOf finds the Velocity row by the description in column 1; column 0 holds its
            // check box.
            int row = rowOf(t, "Velocity");
            t.setValueAt(true, row, 0);
            // A checked quantity without values must fail validation. The test expects exactly one
            // message from this call, as asserted after the block.
            assertFalse(dlg[0].validateData(true, true));
            // Column 2 takes the list of iso values, here 1 and 2 m/s.
            t.setValueAt(List.of(new UnitDouble(1, SI.METER.divide(SI.SECOND)), new UnitDouble(2, SI.METER.divide(SI.SECOND))), row, 2);
            // The only combo box found depth first picks the velocity sign, which the expected
            // record shows as VELO_INDEX=1 for POSITIVE_X.
            Fds.find(dlg[0].getDialogPane(), JComboBox.class).setSelectedItem(VelocitySign.POSITIVE_X);
        });
        assertEquals(1, msgs.size());
        // pressOk runs doModal and clicks the default button after 100 ms. A result of 1 is
        // expected once OK is accepted, and the save must leave exactly one Isosurface.
        assertEquals(1, Fds.pressOk(dlg[0]));
        assertEquals(1, md.getIsofList().flatten(Isosurface.class).size());
        assertTrue(Fds.text(md).contains("&ISOF QUANTITY='VELOCITY', VALUE=1.000000E+00,2.000000E+00, VELO_INDEX=1/"), Fds.text(md));
    }

    /**
     * Scans column 1 row by row and fails the test, with the description as message, when no row
     * matches, so no -1 index reaches the caller.
     */
    private static int rowOf(TableModel t, String desc) {
        for (int r = 0; r < t.getRowCount(); r++)
            if (desc.equals(t.getValueAt(r, 1)))
                return r;
        throw new AssertionError(desc);
    }

    @Test
    void plot3dQuantitiesAndIntervalAreWritten() {
        PyroMod md = Fds.model();
        TestSupport.onEdt(() -> {
            Plot3dDlg dlg = new Plot3dDlg(null, "Plot3D Data", md.getPlot3d(), 5, PyroPrefs.LastPl3dDlgSizeX, PyroPrefs.LastPl3dDlgSizeY);
            // Turns on the first check box found depth first. After saving, the &DUMP record is
            // expected to carry DT_PL3D=1.000000E+01.
            Fds.find(dlg.getDialogPane(), JCheckBox.class).setSelected(true);
            guiTable q = dlg.getQuantitiesTable();
            // Clears every quantity row first, so that only the two selected below are saved.
            for (int r = 0; r < q.getRowCount(); r++)
                q.setValueAt(false, r, 0);
            dlg.selectQuantities(Set.of(Quantity.TEMPERATURE.create(), Quantity.VELOCITY.create()));
            dlg.getVelSignCB().setSelectedItem(VelocitySign.POSITIVE_Z);
            TestSupport.edit(md, "Save Plot3D Quantities", dlg::taskSaveValues);
        });
        assertEquals(VelocitySign.POSITIVE_Z, md.getPlot3d().getVelocitySign());
        String dump = Fds.text(md).lines().filter(l -> l.startsWith("&DUMP")).findFirst().orElse("");
        assertTrue(dump.contains("DT_PL3D=1.000000E+01"), dump);
        // The order in which the saved set iterates is not fixed, so the expected list is chosen
        // by which quantity comes first. The velocity entry must carry 3 for POSITIVE_Z, and
        // temperature must carry 0.
        boolean velFirst = md.getPlot3d().getQuantities().iterator().next().get() == Quantity.VELOCITY;
        assertTrue(dump.contains(velFirst ? "PLOT3D_QUANTITY='VELOCITY','TEMPERATURE', PLOT3D_VELO_INDEX=3,0"
            : "PLOT3D_QUANTITY='TEMPERATURE','VELOCITY', PLOT3D_VELO_INDEX=0,3"), dump);
    }

    @Test
    void hvacOutputQuantitiesAndIntervalAreSaved() {
        PyroMod md = Fds.model();
        TestSupport.onEdt(() -> {
            HvacOutputDlg dlg = new HvacOutputDlg(md, null, "HVAC Output", md.getHvacNodeOutput(), md.getHvacDuctOutput(), 20, 20,
                PyroPrefs.LastBndfDlgSizeX, PyroPrefs.LastBndfDlgSizeY);
            // The first check box found depth first is turned on; the text is then expected to
            // hold DT_HVAC=5.000000E-01.
            Fds.find(dlg.getDialogPane(), JCheckBox.class).setSelected(true);
            dlg.selectQuantities(Set.of(Quantity.NODE_TEMPERATURE.create(), Quantity.DUCT_VELOCITY.create()));
            TestSupport.edit(md, "Save HVAC Output Quantities", dlg::taskSaveValues);
        });
        assertTrue(md.getHvacNodeOutput().getQuantities().contains(Quantity.NODE_TEMPERATURE.create()));
        assertTrue(md.getHvacDuctOutput().getQuantities().contains(Quantity.DUCT_VELOCITY.create()));
        String text = Fds.text(md);
        assertTrue(text.contains("DT_HVAC=5.000000E-01"), text);
        assertFalse(text.contains("QUANTITY LIST"), "no HVAC network, no HVAC output: " + text);
        // Adding a single node to the obstructions is enough for the test to expect both the node
        // and the duct quantity lists.
        HvacNode node = new HvacNode("N1");
        TestSupport.edit(md, "Add Node", undo -> AddTask.add(undo, md.getObstructions(), node));
        text = Fds.text(md);
        assertTrue(text.contains("TYPE_ID='NODE QUANTITY LIST'") && text.contains("TYPE_ID='DUCT QUANTITY LIST'"), text);
        assertTrue(text.contains("'NODE TEMPERATURE'") && text.contains("'DUCT VELOCITY'"), text);
    }

    @Test
    void aQuantityNeedingASpeciesOrParticleTakesOneFromTheModel() {
        PyroMod md = Fds.model();
        // Turns pasted quantity names into quantities, limited by the OUT_SLCF and GAS filter. A
        // name it cannot offer gives null.
        QuantityClipboard paste = new QuantityClipboard(new QuantityUtil.TypeFilter(QuantityUtil.OUT_SLCF, QuantityType.GAS));
        // no particle in the model: a particle quantity is neither offered nor made without one
        assertNull(paste.fromClipboard("Particle Flux X"));
        // Creating a particle quantity with no particle given is expected to throw AssertionError.
        assertThrows(AssertionError.class, () -> Quantity.PARTICLE_FLUX_X.create());
        // a species quantity is offered for each species and written with its SPEC_ID
        ExSpec spec = md.getExSpecList().flatten(ExSpec.class).get(0);
        // The pasted name carries the species name in parentheses, and the result must equal the
        // quantity created for that species.
        IQuantity q = (IQuantity) paste.fromClipboard("Volume Fraction (" + spec.getName() + ")");
        assertEquals(Quantity.SPEC_VOLUME_FRACTION.create(spec), q);
        // The slice is added directly through AddTask, with no dialog involved. Its record must
        // then name the species through SPEC_ID.
        TestSupport.edit(md, "Slice", undo -> AddTask.add(undo, md.getSlcfList(), new PlanarSlice(2, new UnitDouble(1, SI.METER), q, false, false)));
        assertTrue(Fds.text(md).contains("QUANTITY='VOLUME FRACTION', SPEC_ID='" + spec.getName() + "'"), Fds.text(md));
    }
}
