/*
 * Opens the object dialog on new or existing objects, checks it with validateData and saves it
 * with doSaveValues, then reads the model or an exported FDS file. factories() builds each kind of
 * new object, and dialog() creates the dialog on the event thread with no parent window, the
 * model's obstruction list, and the ADD or EDIT mode. In ADD mode, saving must put the object into
 * the obstruction list; in EDIT mode, a save must be undoable. field() finds a text field by the
 * text it shows, so a test edits a value by looking up the field that displays it.
 */
package eltabex.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.geom.ModelObjectDialog;
import eltabex.mesh.ModelSteps;
import eltabex.surf.Gui;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

/** Model > New Obstruction, Hole, Vent, Slab, Particle Cloud, Init Region, and Edit Selected, through the dialog's save. */
class ModelObjectDialogTest {
    @TempDir
    Path tmp;

    /**
     * A unit square footprint of height dz; with dz = 0 the box is flat.
     */
    static AABoxGeom box(double dz) {
        return new AABoxGeom(new AABox(0, 0, 0, 1, 1, dz));
    }

    /** The objects each New action makes (Actions.addModelObject's factories). */
    static List<Function<PyroMod, IPyroObject>> factories() {
        // The Slab is a 5 by 5 obstruction 0.2 thick, and the cloud takes the model's first
        // particle type, or null when there is none.
        return List.of(
                md -> new Obstruction("Obst", GeomNodeUtil.newNode(box(1)), new Surface[] {md.getDefaultSurface()}),
                md -> new Hole("Hole", GeomNodeUtil.newNode(box(1))),
                md -> new Vent("Vent", md.getDefaultSurface()),
                md -> new Obstruction("Slab", GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 5, 5, 0.2))),
                        new Surface[] {md.getDefaultSurface()}),
                md -> {
                    List<Particle> parts = md.getPartList().flatten(Particle.class);
                    return new PartCloud("Cloud", parts.isEmpty() ? null : parts.get(0), box(1));
                },
                md -> new InitRegion("Init", box(1)));
    }

    static ModelObjectDialog dialog(PyroMod md, List<? extends IPyroObject> objs, int mode) {
        // A one-element array hands the dialog built on the event thread back to this thread.
        ModelObjectDialog[] d = {null};
        TestSupport.onEdt(() -> d[0] = new ModelObjectDialog(null, md, objs, md.getObstructions(), mode));
        return d[0];
    }

    static JTextField field(Component c, String text) {
        // Depth-first search that returns the first text field whose text equals the given text,
        // or null when no field in the tree matches.
        if (c instanceof JTextField f && text.equals(f.getText())) return f;
        if (c instanceof Container ct)
            for (Component k : ct.getComponents()) {
                JTextField f = field(k, text);
                if (f != null) return f;
            }
        return null;
    }

    static boolean valid(ModelObjectDialog d) {
        boolean[] ok = {false};
        // validateData runs on the event thread, and its result comes back through the array.
        TestSupport.onEdt(() -> ok[0] = d.validateData(false, false));
        return ok[0];
    }

    @Test
    void newObjectsAreAddedAndExported() throws Exception {
        PyroMod md = ModelSteps.newModel();
        // a particle cloud needs a particle type
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getPartList(),
                new Particle("Tracer", Particle.Type.TRACER, new Output(1), null)));
        // Each kind gets its own dialog, which is validated, saved, checked for the object and
        // disposed before the next.
        for (Function<PyroMod, IPyroObject> f : factories()) {
            IPyroObject obj = f.apply(md);
            ModelObjectDialog d = dialog(md, List.of(obj), ModelObjectDialog.ADD);
            assertTrue(valid(d), obj.toString());
            TestSupport.onEdt(() -> d.doSaveValues(List.of(obj)));
            assertTrue(md.getObstructions().flatten().contains(obj), obj.toString());
            TestSupport.onEdt(d::dispose);
        }
        // The file is exported once, after all six objects are in the model.
        String fds = ModelSteps.exportFds(md, tmp);
        // The particle cloud is written as an INIT record, like the init region.
        for (String rec : List.of("&OBST ID='Obst'", "&HOLE ID='Hole'", "&VENT ID='Vent'", "&OBST ID='Slab'", "&INIT ID='Cloud'",
                "&INIT ID='Init'"))
            assertTrue(fds.contains(rec), rec + " in\n" + fds);
        // The slab's XB holds the 5 by 5 footprint and the 0.2 height in the exporter's scientific
        // notation.
        assertTrue(fds.contains("&OBST ID='Slab',XB=0.000000E+00,5.000000E+00,0.000000E+00,5.000000E+00,0.000000E+00,2.000000E-01"), fds);
    }

    @Test
    void newParticleLocationIsOneParticleAtAPoint() throws Exception {
        PyroMod md = ModelSteps.newModel();
        Particle tracer = new Particle("Tracer", Particle.Type.TRACER, new Output(1), null);
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getPartList(), tracer));
        // Actions.addParticleLocation's factory
        PartCloud loc = new PartCloud("Loc", md.getPartList().flatten(Particle.class).get(0), new Point(new Point3d(0, 0, 0)));
        // A single particle at the point, set on the object before the dialog sees it.
        loc.setInitDrops(new PartCloud.ConstDropletCount(1));
        ModelObjectDialog d = dialog(md, List.of(loc), ModelObjectDialog.ADD);
        assertTrue(valid(d));
        TestSupport.onEdt(() -> d.doSaveValues(List.of(loc)));
        assertTrue(md.getObstructions().flatten().contains(loc));
        String fds = ModelSteps.exportFds(md, tmp);
        // A point cloud exports XYZ in place of XB, along with its particle type and
        // N_PARTICLES=1.
        assertTrue(fds.contains("&INIT ID='Loc',XYZ=0.000000E+00,0.000000E+00,0.000000E+00,PART_ID='Tracer',N_PARTICLES=1"), fds);
    }

    @Test
    void emptyNameOrZeroSizeBoxIsRefused() {
        PyroMod md = ModelSteps.newModel();
        // a box with no size at all is refused; a thin one is allowed
        Obstruction point = new Obstruction("Point", GeomNodeUtil.newNode(new AABoxGeom(new AABox(1, 1, 1, 1, 1, 1))),
                new Surface[] {md.getDefaultSurface()});
        // A box from (1,1,1) to (1,1,1) has no size on any axis and is refused.
        assertFalse(valid(dialog(md, List.of(point), ModelObjectDialog.ADD)));
        Obstruction thin = new Obstruction("Thin", GeomNodeUtil.newNode(box(0)), new Surface[] {md.getDefaultSurface()});
        // box(0) is flat only in z and is accepted.
        assertTrue(valid(dialog(md, List.of(thin), ModelObjectDialog.ADD)));

        Obstruction ok = new Obstruction("Ok", GeomNodeUtil.newNode(box(1)), new Surface[] {md.getDefaultSurface()});
        ModelObjectDialog d = dialog(md, List.of(ok), ModelObjectDialog.ADD);
        // The name field is found by its text "Ok" and set to a single space, which validation
        // refuses as it would an empty name.
        TestSupport.onEdt(() -> field(d.getContentPane(), "Ok").setText(" "));
        assertFalse(valid(d));
    }

    @Test
    void cloudsEditedTogetherKeepDifferentInsertionsUntilTheInsertionIsEdited() {
        PyroMod md = ModelSteps.newModel();
        Particle water = new Particle("Water", Particle.Type.LIQUID, new Output(1), null);
        // Both clouds use the same water particle but different kinds of insertion.
        PartCloud once = new PartCloud("Once", water, box(1)), periodic = new PartCloud("Periodic", water, box(1));
        once.setInsertion(new PartCloud.InsertOnce(SIUS.newud(2.0, 4)));
        periodic.setInsertion(new PartCloud.InsertPeriodically());
        TestSupport.edit(md, "Add", undo -> {
            AddTask.add(undo, md.getPartList(), water);
            AddTask.add(undo, md.getObstructions(), List.of(once, periodic));
        });
        // Saving the two together without touching the insertion panel must leave each cloud its
        // own insertion.
        ModelObjectDialog d = dialog(md, List.of(once, periodic), ModelObjectDialog.EDIT);
        assertTrue(valid(d));
        TestSupport.onEdt(() -> d.doSaveValues(List.of(once, periodic)));
        assertEquals(new PartCloud.InsertOnce(SIUS.newud(2.0, 4)), once.getInsertion());
        assertEquals(new PartCloud.InsertPeriodically(), periodic.getInsertion());

        ModelObjectDialog e = dialog(md, List.of(once, periodic), ModelObjectDialog.EDIT);
        TestSupport.onEdt(() -> {
            // The editor, its insertion panel and the once button are reached by field names; the
            // click edits the insertion shared by both clouds.
            Gui.<JRadioButton>field(Gui.field(Gui.field(e, "d_objEditor"), "d_insertPnl"), "d_once").doClick();
            e.doSaveValues(List.of(once, periodic));
        });
        // After the click, the periodic cloud holds a once insertion built with no arguments.
        assertEquals(new PartCloud.InsertOnce(), periodic.getInsertion());
    }

    @Test
    void editSelectedSavesTheEditsAndUndoes() {
        PyroMod md = ModelSteps.newModel();
        Obstruction o = new Obstruction("Obst", GeomNodeUtil.newNode(box(1)), new Surface[] {md.getDefaultSurface()});
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getObstructions(), o));
        ModelObjectDialog d = dialog(md, List.of(o), ModelObjectDialog.EDIT);
        // The name is changed through the field that shows "Obst".
        TestSupport.onEdt(() -> field(d.getContentPane(), "Obst").setText("Table"));
        assertTrue(valid(d));
        TestSupport.onEdt(() -> d.doSaveValues(List.of(o)));
        assertEquals("Table", o.getName());
        // One undo reverses the whole save, restoring the old name.
        ModelSteps.undo(md);
        assertEquals("Obst", o.getName());
    }
}
