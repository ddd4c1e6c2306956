/*
 * Exercises the surface manager dialog: one new surface of each SurfKind and its FDS text, an edit
 * committed and undone through the editor, a copy, and the deletion of an unused surface. It also
 * checks the rules for layered surfaces. A layer's mass fractions must sum to one, thickness is
 * written as a list, a layer of zero thickness or an empty composition is refused, and a material
 * in use can only be deleted with a replacement. layered builds a surface in memory without the
 * dialog. addMaterial registers a material through MatlManagerDlg, so the material lands in the
 * model's manager. Every dialog runs on the event thread and is never shown.
 */
package eltabex.surf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer.SurfComponent;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.gui.ReplaceDlg;
import eltabex.gui.matl.MatlManagerDlg;
import eltabex.gui.surf.SurfKind;
import eltabex.gui.surf.SurfaceEditor;
import eltabex.gui.surf.SurfaceManagerDlg;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

/** Model > Edit Surfaces and the rules of a layered surface. */
class SurfacesTest {

    /**
     * Parallel arrays: thick[i] is layer i's thickness in metres, and mats[i][j] and fracs[i][j]
     * are the material and mass fraction of its component j. fracs[i] must be at least as long as
     * mats[i]. For example, thick {0.012, 0.05} with mats {{a},{b}} gives two layers of one
     * component each.
     */
    static Surface layered(String name, double[] thick, Material[][] mats, double[][] fracs) {
        List<SurfLayer> layers = new java.util.ArrayList<>();
        for (int i = 0; i < thick.length; i++) {
            List<SurfComponent> comps = new java.util.ArrayList<>();
            for (int j = 0; j < mats[i].length; j++)
                comps.add(new SurfComponent(fracs[i][j], mats[i][j]));
            layers.add(new SurfLayer(new UnitDouble(thick[i], org.jscience.physics.units.SI.METER), comps));
        }
        // Every other setting takes its default. Nothing is validated here, so surfaces that break
        // the rules can be built and then refused by the editor or checkComposition.
        SurfComposition comp = new SurfComposition(SurfComposition.TEMP_RAMP_INTERNAL.getDefault(), Backing.newDefault(), null, layers);
        return new Surface(name, java.awt.Color.GRAY, null, new LayeredSurfDesc(IGeometry.DEFAULT, null, new Fuel.NoReac(), comp,
                null, null, false, null, TempRegulation.newDefault(), null));
    }

    /**
     * The dialog's addAndSelect puts the material into md's material manager the way a user's add
     * does; the dialog itself is never shown.
     */
    static Material addMaterial(PyroMod md, String name) {
        MatlManagerDlg dlg = new MatlManagerDlg(null);
        dlg.init(md.getMaterialMgr(), null);
        Material m = MatlManagerDlg.newMaterial(name);
        dlg.addAndSelect(m, false);
        return m;
    }

    @Test
    void newSurfaceOfEachKindEditCopyDelete() {
        PyroMod md = TestSupport.newModel();
        TestSupport.onEdt(() -> {
            SurfaceManagerDlg dlg = new SurfaceManagerDlg(null);
            dlg.init(md.getSurfaceMgr(), null);
            // Surfaces are named S-<kind>; the last one added stays selected, and the edit below
            // relies on that.
            for (SurfKind k : SurfKind.values())
                dlg.addAndSelect(SurfaceManagerDlg.newSurface("S-" + k.name(), k), false);
            String text = Gui.fds(md, md.getSurfaceMgr().flatten());
            for (SurfKind k : SurfKind.values())
                assertTrue(text.contains("ID='S-" + k.name() + "'"), text);
            // Each kind's default is checked in the written record: burners get HRRPUA 1000, and
            // the sign of VEL tells supply (negative) from exhaust (positive).
            assertTrue(Gui.record(text, "S-BURNER").contains("HRRPUA=1.000000E+03"), text);
            assertTrue(Gui.record(text, "S-ADIABATIC").contains("ADIABATIC=.TRUE."), text);
            assertTrue(Gui.record(text, "S-SUPPLY").contains("VEL=-1.000000E+00"), text);
            assertTrue(Gui.record(text, "S-EXHAUST").contains("VEL=1.000000E+00"), text);

            // edit: the selected surface (the last added) through the editor's commit, undoable
            Surface exh = md.getSurfaceMgr().get("S-EXHAUST");
            // S-EXHAUST, the last surface added, must still be the selection, or the editor would
            // be editing another surface.
            assertSame(exh, dlg.getSelectedInList());
            SurfaceEditor ed = (SurfaceEditor) dlg.getEditor();
            Gui.<guiTextField>field(ed, "d_fyi").setText("roof fan");
            // Marks the editor as modified, as typing would; preSave then commits the change to
            // the surface and returns true.
            ed.setModified(true);
            assertTrue(dlg.preSave());
            assertEquals("roof fan", exh.getFYI());
            assertTrue(Gui.fds(md, List.of(exh)).contains("FYI='roof fan'"));
            // The commit was a single undoable step, so one undo takes the FYI back.
            md.undoStack().undo();
            assertFalse("roof fan".equals(exh.getFYI()));

            // copy, then delete an unused surface
            Gui.click(dlg, "Copy");
            Surface copy = dlg.getSelectedInList();
            assertTrue(copy != exh && copy.getSurfDesc().equals(exh.getSurfDesc()), String.valueOf(copy));
            dlg.getList().select(exh);
            // The deletion succeeds because no object uses S-EXHAUST; the copy stays.
            dlg.doDeleteCurrentItem();
            assertNull(md.getSurfaceMgr().get("S-EXHAUST"));
            assertNotNull(md.getSurfaceMgr().get(copy.getName()));
        });
    }

    @Test
    void layerMassFractionsMustAddToOne() {
        PyroMod md = TestSupport.newModel();
        TestSupport.onEdt(() -> {
            Material a = addMaterial(md, "A");
            Material b = addMaterial(md, "B");
            SurfaceManagerDlg dlg = new SurfaceManagerDlg(null);
            dlg.init(md.getSurfaceMgr(), null);
            // The fractions sum to 0.5 + 0.4 = 0.9, not 1, so the editor must refuse them.
            Surface bad = layered("BAD", new double[] {0.01}, new Material[][] {{a, b}}, new double[][] {{0.5, 0.4}});
            dlg.addAndSelect(bad, false);
            SurfaceEditor ed = (SurfaceEditor) dlg.getEditor();
            assertFalse(ed.validateData(false, false));
            Surface good = layered("GOOD", new double[] {0.01}, new Material[][] {{a, b}}, new double[][] {{0.5, 0.5}});
            // The editor fetched earlier now shows GOOD, whose fractions sum to 0.5 + 0.5 = 1.
            dlg.addAndSelect(good, false);
            assertTrue(ed.validateData(false, false));
        });
    }

    @Test
    void layeredThicknessListIsWrittenAndChecked() {
        PyroMod md = TestSupport.newModel();
        TestSupport.onEdt(() -> {
            Material a = addMaterial(md, "GYPSUM");
            Material b = addMaterial(md, "WOOD");
            Surface s = layered("WALL", new double[] {0.012, 0.05}, new Material[][] {{a}, {b}}, new double[][] {{1}, {1}});
            SurfaceManagerDlg dlg = new SurfaceManagerDlg(null);
            dlg.init(md.getSurfaceMgr(), null);
            dlg.addAndSelect(s, false);
            LayeredSurfDesc d = (LayeredSurfDesc) s.getSurfDesc();
            // The total is the sum of the layers, 0.012 + 0.05 = 0.062; the tolerance allows for
            // floating-point rounding.
            assertEquals(0.062, d.getTotalThickness(), 1e-12);
            String text = Gui.fds(md, List.of(s));
            // Thicknesses are written in layer order as one E-format list, and each layer's
            // materials get their own MATL_ID(layer, ...) entry.
            assertTrue(text.contains("THICKNESS=1.200000E-02,5.000000E-02"), text);
            assertTrue(text.contains("MATL_ID(1,1:1)='GYPSUM'") && text.contains("MATL_ID(2,1:1)='WOOD'"), text);
            // a layer of no thickness, or no layer at all, is refused
            Surface thin = layered("THIN", new double[] {0.012, 0}, new Material[][] {{a}, {b}}, new double[][] {{1}, {1}});
            // A non-null result means refusal: here, for the second layer's zero thickness.
            assertNotNull(LayeredSurfDesc.checkComposition(((LayeredSurfDesc) thin.getSurfDesc()).d_composition));
            // An empty composition, with no layers at all, is refused too.
            assertNotNull(LayeredSurfDesc.checkComposition(new SurfComposition()));
        });
    }

    @Test
    void materialInUseIsDeletedOnlyWithAReplacement() {
        PyroMod md = TestSupport.newModel();
        TestSupport.onEdt(() -> {
            Material a = addMaterial(md, "A");
            Material b = addMaterial(md, "B");
            Surface s = layered("WALL", new double[] {0.01}, new Material[][] {{a}}, new double[][] {{1}});
            SurfaceManagerDlg sdlg = new SurfaceManagerDlg(null);
            sdlg.init(md.getSurfaceMgr(), null);
            sdlg.addAndSelect(s, false);

            MatlManagerDlg dlg = new MatlManagerDlg(null);
            dlg.init(md.getMaterialMgr(), a);
            // A delete of A, which Wall uses, opens a ReplaceDlg; cancelling it must leave A in
            // the manager.
            Gui.answer(ReplaceDlg.class, d -> d.getButton(guiDialog.CANCEL).doClick());
            dlg.doDeleteCurrentItem();
            assertSame(a, md.getMaterialMgr().get("A"));

            // A is selected again before the second delete.
            dlg.getList().select(a);
            Gui.answer(ReplaceDlg.class, d -> d.getButton(guiDialog.OK).doClick());
            dlg.doDeleteCurrentItem();
            assertNull(md.getMaterialMgr().get("A"));
            SurfComposition comp = ((LayeredSurfDesc) md.getSurfaceMgr().get("WALL").getSurfDesc()).d_composition;
            // After OK, the replacement B takes A's place in Wall's first layer.
            assertSame(b, comp.d_layers.get(0).getComponents().iterator().next().d_material);
        });
    }
}
