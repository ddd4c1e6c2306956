/*
 * Checks that files and objects saved in older formats read into the current classes. Whole files
 * go through OpenModel.openModel on the event thread, with a Got instance recording the view
 * filters and any error it reports. Single objects go through OldForms.write at a given format
 * number and back through OldForms.read, and the test checks the class they resolve to and their
 * fields. Legacy classes are written under their old names by renaming class names in the
 * serialized bytes, so the stream matches what the old readers expect.
 */
package eltabex.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.OpenModel;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.reaction.Reaction;
import eltabex.mv.ModelView;

import thunderheadeng.util.LinkedIdentityHashSet;

/** Reading older model files: the old readers and each legacy class's readResolve. */
class LegacyTest {
    /**
     * Each test's files are written into this fresh temporary directory.
     */
    @TempDir
    Path tmp;

    /** What OpenModel hands to the program after reading a file. */
    static class Got implements OpenModel.Callbacks {
        /**
         * One entry for each setModelViewFilters call; the tests read the first.
         */
        final List<Object> filters = new ArrayList<>();
        /**
         * Holds the throwable passed to setError, or null if none. The tests pass
         * String.valueOf(error) as the failure message so the cause shows.
         */
        Throwable error;

        public void setSnapToSpacing(double s) { }
        public void setError(Throwable t) { error = t; }
        public void setActiveSnapper(int s) { }
        public void setModelViewFilters(ModelView.ModelViewFilterProps p) { filters.add(p); }
        /**
         * Answering yes to each question lets opening go on without a user.
         */
        public boolean doBackup() { return true; }
        public boolean confirmOpenUnsupported(int v) { return true; }
    }

    /**
     * openModel runs on the event thread, and its status comes back through a one-element array
     * because a lambda cannot assign a local variable. -1 is left only if the runnable never set
     * it.
     */
    private int open(PyroMod md, File f, Got got) {
        int[] r = {-1};
        TestSupport.onEdt(() -> r[0] = OpenModel.openModel(md, f, false, got));
        return r[0];
    }

    /** A 2012.1 file (format 28), its classes named as that program named them. */
    private File file2012(String name, eltabex.legacy_2012_1.domain.Serialized ser) throws Exception {
        // The file layout written is: the format int, the model object, the snap spacing, the
        // background-image flag and a null snapping mesh.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeInt(28);
            oos.writeObject(ser);
            oos.writeDouble(0.5);
            oos.writeBoolean(true);
            oos.writeObject(null);
        }
        byte[] b = bytes.toByteArray();
        // The names are swapped in the finished bytes for both legacy classes, the model and its
        // grid, so that the stream names them in their old form.
        for (Class<?> c : new Class<?>[] {eltabex.legacy_2012_1.domain.Serialized.class, eltabex.legacy_2012_1.domain.Grid.class})
            b = OldForms.replaceUtf(b, c.getName(), OldForms.old(c));
        File f = tmp.resolve(name).toFile();
        Files.write(f.toPath(), b);
        return f;
    }

    @Test
    void anOldFileOpensWithTheCurrentClasses() throws Exception {
        PyroMod md = TestSupport.newModel();
        var ser = new eltabex.legacy_2012_1.domain.Serialized(true);
        ser.d_title = "Old office";
        ser.d_timeEnd = 300;
        ser.d_grids.add(new eltabex.legacy_2012_1.domain.Grid("MESH-OLD", 0, 0, 0, 4, 2, 1, 8, 4, 2));
        ser.d_grids.add(new eltabex.legacy_2012_1.domain.Grid("FLAT", 0, 0, 0, 4, 2, 0, 8, 4, 2));
        Got got = new Got();

        // The error text becomes the failure message, so a failed open shows its cause.
        assertEquals(OpenModel.SUCCEEDED, open(md, file2012("old.psm", ser), got), String.valueOf(got.error));
        List<Grid> grids = md.getGridManager().flatten(Grid.class);
        assertEquals(List.of("MESH-OLD"), grids.stream().map(Grid::getName).toList());
        assertEquals("Old office", md.getSimParams().getTitle());
        // The end time comes back as 300 s.
        assertEquals(300, md.getSimParams().getTime().getEnd().getValue(SI.SECOND), 1e-9);
        // 2012.1 files kept no view filters: the defaults, with background images shown.
        assertTrue(((ModelView.ModelViewFilterProps) got.filters.get(0)).flags.contains(ModelView.Filter.BGIMAGES));
    }

    @Test
    void a2006FileOpensThroughBothConversions() throws Exception {
        PyroMod md = TestSupport.newModel();
        var ser = new eltabex.legacy_2006_2.Serialized();
        ser.d_title = "Very old";
        // The grid takes a min corner, a max corner and 10 cells on each axis.
        ser.d_grids.add(new eltabex.legacy_2006_2.domain.Grid("M1", new double[] {0, 0, 0},
                new double[] {1, 1, 1}, new int[] {10, 10, 10}));
        // Written at format 19, with both legacy classes renamed to their old names.
        byte[] b = OldForms.write(19, ser, OldForms.renames(eltabex.legacy_2006_2.Serialized.class,
                eltabex.legacy_2006_2.domain.Grid.class));
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        // the appended view state: snap spacing, background-image flag, snapping mesh (none)
        try (ObjectOutputStream oos = new ObjectOutputStream(tail)) {
            oos.writeDouble(0.5);
            oos.writeBoolean(false);
            oos.writeObject(null);
        }
        File f = tmp.resolve("v19.psm").toFile();
        // The view state has to follow the model in the same object stream, so the two streams are
        // joined.
        Files.write(f.toPath(), concatStreams(b, tail.toByteArray()));
        Got got = new Got();

        assertEquals(OpenModel.SUCCEEDED, open(md, f, got), String.valueOf(got.error));
        assertEquals(List.of("M1"), md.getGridManager().flatten(Grid.class).stream().map(Grid::getName).toList());
        assertEquals("Very old", md.getSimParams().getTitle());
        assertTrue(!((ModelView.ModelViewFilterProps) got.filters.get(0)).flags.contains(ModelView.Filter.BGIMAGES));
    }

    /** Joins two object streams' data: the second one's header is dropped. */
    private static byte[] concatStreams(byte[] a, byte[] b) {
        // Java object streams begin with a 4-byte header (magic number and version), so the second
        // array must hold at least 4 bytes. Its remaining bytes follow a unchanged.
        byte[] r = new byte[a.length + b.length - 4];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 4, r, a.length, b.length - 4);
        return r;
    }

    @Test
    void aFileOfANewerProgramIsTooNew() throws Exception {
        PyroMod md = TestSupport.newModel();
        File f = tmp.resolve("new.psm").toFile();
        try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(f.toPath()))) {
            // Only the leading format int decides: one past CURRENT_VERSION is reported as
            // TOO_NEW.
            oos.writeInt(eltabex.io.EltaBexObjectInputStream.CURRENT_VERSION + 1);
            oos.writeObject("whatever comes next");
        }
        assertEquals(OpenModel.TOO_NEW, open(md, f, new Got()));
    }

    @Test
    void aFileWithNoFormatBeforeTheFirstDoesNotOpen() throws Exception {
        PyroMod md = TestSupport.newModel();
        // A mesh is added first so the test can check that the failed open leaves the existing
        // model as it was.
        TestSupport.edit(md, "Add Mesh", undo -> eltabex.domain.tasks.AddTask.add(undo, md.getGridManager(), new Grid("KEEP")));
        File f = tmp.resolve("zero.psm").toFile();
        try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(f.toPath()))) {
            oos.writeInt(0);
        }
        Got got = new Got();
        assertEquals(OpenModel.FAILED, open(md, f, got));
        assertTrue(got.error != null);
        // Still exactly one grid, KEEP, after the failed open.
        assertEquals(1, md.getGridManager().flatten(Grid.class).size());
    }

    @Test
    void aComplexReactionWithoutFuelFromBefore181Opens() throws Exception {
        Reaction complex = new Reaction("R", Reaction.ReacType.COMPLEX);
        complex.setFuel(null);
        // The current class is written under format number 180, with no renaming.
        Reaction read = assertInstanceOf(Reaction.class, OldForms.read(OldForms.write(180, complex)));
        assertEquals(null, read.getFuel());
        assertTrue(read.isComplexChemReaction());
    }

    @Test
    void v154FilterFlagsResolveToTheFilterSet() throws Exception {
        // Thirteen old boolean flags; readResolve turns them into an enum set. Four flags are
        // true, and the expected set below has four members.
        var old = new eltabex.legacy.v154.mv.ModelView.ModelViewFilterProps(
                false, true, false, true, false, false, true, false, false, false, false, false, true);
        Object read = OldForms.read(OldForms.write(154, old,
                OldForms.renames(eltabex.legacy.v154.mv.ModelView.ModelViewFilterProps.class)));
        ModelView.ModelViewFilterProps p = assertInstanceOf(ModelView.ModelViewFilterProps.class, read);
        assertEquals(EnumSet.of(ModelView.Filter.OBSTRUCTIONS, ModelView.Filter.VENTS, ModelView.Filter.DEVICES,
                ModelView.Filter.CAMERAS), p.flags);
        // A file of a later format names the current class, which is read as it is.
        Object current = OldForms.read(OldForms.write(155, new ModelView.ModelViewFilterProps(EnumSet.of(ModelView.Filter.HVAC))));
        // The flags come back unchanged.
        assertEquals(EnumSet.of(ModelView.Filter.HVAC), ((ModelView.ModelViewFilterProps) current).flags);
    }

    @Test
    void v126SolidStatResolvesToTheV172Form() throws Exception {
        // The abstract superclass is renamed as well, because a serialized stream also records the
        // descriptors of superclasses.
        Object read = OldForms.read(OldForms.write(120, new eltabex.legacy.v126.domain.output.SolidMsrStat(),
                OldForms.renames(eltabex.legacy.v126.domain.output.SolidMsrStat.class,
                        eltabex.legacy.v126.domain.output.AMsrStat.class)));
        var stat = assertInstanceOf(eltabex.legacy.v172.domain.output.SolidMsrStat.class, read);
        // The form read is enabled and has an empty set of surfaces, of the identity-set type.
        assertTrue(stat.d_enabled);
        assertInstanceOf(LinkedIdentityHashSet.class, stat.d_surfaces);
        assertTrue(stat.d_surfaces.isEmpty());
    }

    @Test
    void v172SolidStatWithoutSurfacesGetsAnEmptyIdentitySet() throws Exception {
        var old = new eltabex.legacy.v172.domain.output.SolidMsrStat();
        old.d_name = "S";
        // The null surfaces field is the case under test: reading replaces it with an empty set.
        old.d_surfaces = null;
        Object read = OldForms.read(OldForms.write(172, old,
                OldForms.renames(eltabex.legacy.v172.domain.output.SolidMsrStat.class,
                        eltabex.legacy.v172.domain.output.AMsrStat.class)));
        var stat = assertInstanceOf(eltabex.legacy.v172.domain.output.SolidMsrStat.class, read);
        assertEquals("S", stat.d_name);
        assertInstanceOf(LinkedIdentityHashSet.class, stat.d_surfaces);
    }

    @Test
    void v160HeatTransfer3DResolvesToOneLayerOfItsMaterial() throws Exception {
        Material steel = new Material("STEEL");
        TempRegulation temp = TempRegulation.newDefault();
        var old = new eltabex.legacy.v160.domain.boundcond.surf.HeatTransfer3DSurfDesc(
                null, null, null, true, null, temp, 0.05, steel);
        Object read = OldForms.read(OldForms.write(160, old,
                OldForms.renames(eltabex.legacy.v160.domain.boundcond.surf.HeatTransfer3DSurfDesc.class)));
        LayeredSurfDesc d = assertInstanceOf(LayeredSurfDesc.class, read);
        assertEquals(0.05, d.d_ht3d.d_cellSize.getValue(SI.METER), 1e-12);
        assertTrue(d.d_burnAway);
        assertEquals(temp, d.d_temperature);
        assertEquals(1, d.d_composition.d_layers.size());
        // The first component of the only layer holds the whole mass, a fraction of 1.0 of STEEL.
        var comp = d.d_composition.d_layers.get(0).getComponents().iterator().next();
        assertEquals(1.0, comp.d_massFraction);
        assertEquals("STEEL", comp.d_material.getName());
    }
}
