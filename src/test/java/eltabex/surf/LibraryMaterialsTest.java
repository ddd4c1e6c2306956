/*
 * Checks that a layered surface brought into a model ends up pointing at the model's own GYPSUM
 * and WOOD materials. It covers two routes: the library dialog's add button, and copy then paste
 * after a model reset. Each test writes LIBRARY to a file in a JUnit temporary directory.
 * layerMaterials flattens a surface's layers into one list of materials, and
 * assertMaterialsInModel compares that list with the model's material manager, by name and by
 * object identity. The add test points the shared app's last-library preference at the temporary
 * file and puts the old value back afterwards.
 */
package eltabex.surf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.ResetModelTask;
import eltabex.TestSupport;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer.SurfComponent;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.FDSLibraryDlg;
import eltabex.gui.actions.Actions;

/**
 * A layered surface taken into a model (Edit Libraries > Add to Model, Copy and
 * Paste) brings the materials of its layers with it.
 */
class LibraryMaterialsTest {
    /**
     * JUnit gives each test a new temporary directory and deletes it afterwards, so the library
     * files never collide.
     */
    @TempDir
    Path tmp;

    /**
     * Two materials and one surface with two layers: GYPSUM 0.012 thick, then WOOD 0.02. The
     * materials come before the surface that names them.
     */
    private static final String LIBRARY = """
            &MATL ID='GYPSUM', SPECIFIC_HEAT=1.1, CONDUCTIVITY=0.16, DENSITY=790.0 /
            &MATL ID='WOOD', SPECIFIC_HEAT=1.3, CONDUCTIVITY=0.12, DENSITY=500.0 /
            &SURF ID='Wall', RGB=200,100,50, MATL_ID(1,1)='GYPSUM', MATL_ID(2,1)='WOOD', THICKNESS=0.012,0.02 /
            &TAIL /
            """;

    /** The materials of the surface's layers, layer by layer. */
    private static List<Material> layerMaterials(Surface s) {
        // The list is built layer by layer, then component by component, so Wall yields [GYPSUM,
        // WOOD]. The cast throws ClassCastException for a surface that is not layered.
        List<Material> out = new ArrayList<>();
        for (SurfLayer l : ((LayeredSurfDesc) s.getSurfDesc()).d_composition.d_layers)
            for (SurfComponent c : l.getComponents())
                out.add(c.d_material);
        return out;
    }

    /** The surface's materials are the model's own ones, named GYPSUM and WOOD. */
    private static void assertMaterialsInModel(PyroMod md, Surface s) {
        List<Material> mats = layerMaterials(s);
        // Names are compared first so that a failure shows which materials arrived. assertSame
        // then requires the very objects held by the manager; equal copies, or the library's own
        // materials, fail.
        assertEquals(List.of("GYPSUM", "WOOD"), mats.stream().map(Material::getName).toList());
        assertSame(md.getMaterialMgr().get("GYPSUM"), mats.get(0));
        assertSame(md.getMaterialMgr().get("WOOD"), mats.get(1));
    }

    /**
     * Depth-first walk that adds c itself before its children; the skip(1) below depends on this
     * order.
     */
    private static void find(Component c, List<Component> out) {
        out.add(c);
        if (c instanceof Container ct)
            for (Component k : ct.getComponents())
                find(k, out);
    }

    @Test
    void addToModelBringsTheLayersMaterials() throws Exception {
        PyroMod md = TestSupport.newModel();
        File lib = tmp.resolve("lib.fds").toFile();
        Files.writeString(lib.toPath(), LIBRARY);
        // The preference belongs to the app shared by all tests, so its old value is kept for the
        // finally block.
        String last = EltaBex.getApp().getPrefs().get(PyroPrefs.PREF_LASTLIBRARY);
        EltaBex.getApp().getPrefs().set(PyroPrefs.PREF_LASTLIBRARY, lib.getAbsolutePath());
        try {
            TestSupport.onEdt(() -> {
                FDSLibraryDlg d = new FDSLibraryDlg(null, EltaBex.getApp(), Surface.class);
                List<Component> all = new ArrayList<>();
                find(d.getContentPane(), all);
                @SuppressWarnings("unchecked")
                JList<Object> library = (JList<Object>) all.stream().filter(c -> c instanceof JList).skip(1).findFirst().orElseThrow();
                // Read before adding, so libMats holds the library surface's own material objects
                // for the identity check afterwards.
                Surface libWall = (Surface) library.getModel().getElementAt(0);
                List<Material> libMats = layerMaterials(libWall);
                library.setSelectedIndex(0);
                // The button is matched on its exact text. doClick runs its action on this thread
                // before returning.
                all.stream().filter(c -> c instanceof AbstractButton b && "<< Add to Model".equals(b.getText()))
                        .map(AbstractButton.class::cast).findFirst().orElseThrow().doClick();
                // The dialog is disposed before the asserts, so a failing assert does not leave it
                // open.
                d.dispose();
                assertMaterialsInModel(md, md.getSurfaceMgr().get("Wall"));
                // the library's surface keeps the library's materials
                List<Material> now = layerMaterials(libWall);
                // Adding must not rewire the library's surface: each layer still holds the same
                // material object it had before.
                assertTrue(now.get(0) == libMats.get(0) && now.get(1) == libMats.get(1));
                // None of the library's materials may belong to the model's domain.
                assertTrue(now.stream().noneMatch(m -> m.getDomain() == md));
            });
        }
        finally {
            // Runs even when the event-thread block throws, so later tests see the preference as
            // it was.
            EltaBex.getApp().getPrefs().set(PyroPrefs.PREF_LASTLIBRARY, last);
        }
    }

    @Test
    void copyAndPasteIntoAnotherModelBringsTheLayersMaterials() throws Exception {
        PyroMod md = TestSupport.newModel();
        File lib = tmp.resolve("wall.fds").toFile();
        Files.writeString(lib.toPath(), LIBRARY);
        // Importing puts GYPSUM, WOOD and Wall into md as one undoable edit.
        TestSupport.edit(md, "Import FDS File", undo -> md.readFDS6File(lib.getPath(), true));
        Surface wall = md.getSurfaceMgr().get("Wall");
        TestSupport.edit(md, "Select", undo -> SelectTask.select(undo, md, List.of(wall)));
        TestSupport.onEdt(() -> Actions.getCopyAction().actionPerformed(null));
        // File > New: another model, without the materials
        TestSupport.onEdt(() -> md.getTaskManager().exec(new ResetModelTask(md), 6));
        // The reset removed GYPSUM, so the paste below can only pass if it brings the materials
        // along.
        assertEquals(null, md.getMaterialMgr().get("GYPSUM"));
        TestSupport.onEdt(() -> Actions.getPasteAction().actionPerformed(null));
        // The pasted Wall must refer to materials that now live in this model's manager.
        assertMaterialsInModel(md, md.getSurfaceMgr().get("Wall"));
    }
}
