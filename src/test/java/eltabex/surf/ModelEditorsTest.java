/*
 * Drives the model editor dialogs on the event thread the way a user would. Private widgets are
 * set through Gui.field and buttons pressed through Gui.click, and the modal dialog a button opens
 * is filled by a handler registered with Gui.answer before the click. Results are checked in the
 * model's lists and in the FDS text written for the new objects. Two tests call the dialogs' check
 * methods or an undo snapshot directly instead.
 */
package eltabex.surf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.particle.Particle;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.matl.MatlManagerDlg;
import eltabex.gui.particle.NewParticleDlg;
import eltabex.gui.particle.ParticleManagerDlg;
import eltabex.gui.reaction.NewReactionDlg;
import eltabex.gui.reaction.ReactionManagerDlg;
import eltabex.gui.species.SpeciesManagerDlg;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;

/** Model > Edit Materials, Species, Reactions, Particles and a reaction's fuel rule. */
class ModelEditorsTest {

    @Test
    void materialEditedThroughTheEditorWritesItsMatl() {
        PyroMod md = TestSupport.newModel();
        TestSupport.onEdt(() -> {
            // The dialog has no parent window and edits the model's material manager.
            MatlManagerDlg dlg = new MatlManagerDlg(null);
            dlg.init(md.getMaterialMgr(), null);
            Material m = MatlManagerDlg.newMaterial("BRICK");
            dlg.addAndSelect(m, false);
            Gui.<ValueField<UnitDouble>>field(dlg.getEditor(), "d_density").setValue(SIUS.newud(1800, 4));
            // The panel is flagged as modified by hand before preSave writes the edit back;
            // preSave must return true.
            dlg.getEditor().getEditorPanel().setModified(true);
            assertTrue(dlg.preSave());
            String text = Gui.record(Gui.fds(md, List.of(m)), "BRICK");
            // The BRICK record carries the density of 1800 in the exporter's E form, together with
            // a CONDUCTIVITY entry.
            assertTrue(text.contains("DENSITY=1.800000E+03") && text.contains("CONDUCTIVITY="), text);
            // Copy adds a second material to the manager.
            Gui.click(dlg, "Copy");
            assertEquals(2, md.getMaterialMgr().flatten().size());
        });
    }

    @Test
    void newSpeciesThenASimpleReactionBurningIt() {
        PyroMod md = TestSupport.newModel();
        // the GUI start sets the unit system (the test instance has none); the reaction editor shows values in it
        eltabex.EltaBex.getApp().setUnitSystem(SIUS.getInstance());
        TestSupport.onEdt(() -> {
            SpeciesManagerDlg sdlg = new SpeciesManagerDlg(null);
            sdlg.init(md.getExSpecList(), null);
            // Registered before the click, so the modal name dialog opened by New... is filled
            // with MYFUEL and closed.
            Gui.answer(guiDialog.class, d -> {
                Gui.<guiTextField>field(d, "d_nameFld").setText("MYFUEL");
                d.getButton(guiDialog.OK).doClick();
            });
            Gui.click(sdlg, "New...");
            ExSpec fuel = md.getExSpecList().get("MYFUEL");
            assertNotNull(fuel);
            // The formula option is chosen first, then C3H8 is typed as the formula.
            Gui.<guiRadioButton>field(sdlg.getEditor(), "d_formulaRB").setSelected(true);
            Gui.<guiTextField>field(sdlg.getEditor(), "d_formula").setText("C3H8");
            sdlg.getEditor().getEditorPanel().setModified(true);
            assertTrue(sdlg.preSave());
            assertTrue(Gui.record(Gui.fds(md, List.of(fuel)), "MYFUEL").contains("FORMULA='C3H8'"));

            ReactionManagerDlg rdlg = new ReactionManagerDlg(null, md.getReactions(), md.getExSpecList());
            rdlg.init(null);
            // Answers the new-reaction dialog with a SIMPLE reaction burning the new species.
            Gui.answer(NewReactionDlg.class, d -> {
                Gui.<guiTextField>field(d, "d_nameFld").setText("BURN");
                Gui.<guiComboBox<Reaction.ReacType>>field(d, "d_typeCB").setSelectedItem(Reaction.ReacType.SIMPLE);
                Gui.<guiComboBox<ExSpec>>field(d, "d_fuelCB").setSelectedItem(fuel);
                d.getButton(guiDialog.OK).doClick();
            });
            Gui.click(rdlg, "New...");
            Reaction r = md.getReactions().get("BURN");
            assertNotNull(r);
            assertEquals(fuel, r.getFuel());
            // The new reaction is also among the active reactions.
            assertTrue(md.getReactions().getActiveReactions().contains(r));
            // The export is built a second time to serve as the failure message.
            assertTrue(Gui.fds(md, List.of(r)).contains("FUEL='MYFUEL'"), Gui.fds(md, List.of(r)));
        });
    }

    @Test
    void aSimpleReactionNeedsAFuelOtherThanAir() {
        PyroMod md = TestSupport.newModel();
        TestSupport.onEdt(() -> {
            NewReactionDlg d = new NewReactionDlg(md.getReactions(), null, md.getExSpecList());
            Gui.<guiTextField>field(d, "d_nameFld").setText("R");
            Gui.<guiComboBox<Reaction.ReacType>>field(d, "d_typeCB").setSelectedItem(Reaction.ReacType.SIMPLE);
            guiComboBox<ExSpec> fuels = Gui.field(d, "d_fuelCB");
            fuels.setSelectedItem(null);
            // With no fuel, checkEntries returns a message and validateData refuses.
            assertNotNull(d.checkEntries());
            assertFalse(d.validateData(false, false));
            fuels.setSelectedItem(ExSpecList.PREDEFINED.get("PROPANE"));
            // A predefined fuel clears the message.
            assertNull(d.checkEntries());
            d.dispose();
        });
    }

    @Test
    void aComplexReactionsUndoSnapshotKeepsItsStoichiometryWhenASpeciesIsReplaced() {
        PyroMod md = TestSupport.newModel();
        ExSpec propane = ExSpecList.PREDEFINED.get("PROPANE"), methane = ExSpecList.PREDEFINED.get("METHANE");
        Reaction r = new Reaction("R", Reaction.ReacType.COMPLEX);
        // A mutable copy of the one-entry map (propane at -1.0).
        r.setComplexStoichiometry(new LinkedHashMap<>(Map.of(propane, -1.0)));
        // The snapshot is taken before the replace, while propane is still the key.
        UndoFramework.UndoOp restore = md.undoStack().getRestoreAll(r);
        // The replace swaps the key and keeps the coefficient of -1.0.
        TestSupport.edit(md, "Replace", undo -> r.taskReplaceDep(undo, propane, methane));
        assertEquals(Map.of(methane, -1.0), r.getComplexStoichiometry());
        TestSupport.onEdt(restore::perform);
        assertEquals(Map.of(propane, -1.0), r.getComplexStoichiometry());
    }

    @Test
    void newParticleThroughItsDialogThenDeleted() {
        PyroMod md = TestSupport.newModel();
        TestSupport.onEdt(() -> {
            ParticleManagerDlg dlg = new ParticleManagerDlg(null);
            dlg.init(md.getPartList(), null);
            Gui.answer(NewParticleDlg.class, d -> {
                // The TRACER type is what makes the record say MASSLESS=.TRUE.
                Gui.<guiComboBox<Particle.Type>>field(d, "d_typeCB").setSelectedItem(Particle.Type.TRACER);
                Gui.<guiTextField>field(d, "d_nameFld").setText("SMOKE-P");
                d.getButton(guiDialog.OK).doClick();
            });
            Gui.click(dlg, "New...");
            Particle p = md.getPartList().flatten(Particle.class).stream().filter(x -> x.getName().equals("SMOKE-P")).findFirst().orElse(null);
            assertNotNull(p);
            assertTrue(Gui.record(Gui.fds(md, List.of(p)), "SMOKE-P").contains("MASSLESS=.TRUE."));
            // The particle is selected first so that the delete acts on it.
            dlg.getList().select(p);
            dlg.doDeleteCurrentItem();
            // The particle is looked up by name again, since deleting it leaves no match.
            assertTrue(md.getPartList().flatten(Particle.class).stream().noneMatch(x -> x.getName().equals("SMOKE-P")));
        });
    }
}
