/*
 * Tests the IFC export action end to end. Obstructions are added to a fresh model, then the action
 * runs on the event thread; it is enabled only when a system property is set while it is
 * constructed. Its file chooser is found and approved, and its dialogs are answered through the
 * Gui helpers. The written STEP text is split into a map from "#n" ids to entity bodies. expand()
 * inlines those references recursively, so a single regex can check an element together with its
 * placement and extruded profile. Further tests check that plates get non-zero sizes and that a
 * missing folder gives an error naming the file.
 */
package eltabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.ExportIFCFileAction;
import eltabex.views.Gui;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

/** File > Export > IFC File writes the obstructions as IFC building elements. */
class IfcExportTest {
    @TempDir
    Path tmp;

    @Test
    void exportWritesEachObstructionAsABuildingElementOfItsType() throws Exception {
        PyroMod md = TestSupport.newModel();
        // An array because the Obstruction constructor takes its surfaces as one.
        Surface[] surf = { md.getDefaultSurface() };
        TestSupport.edit(md, "Add", undo -> {
            // A 4 × 0.2 × 3 box typed as a wall; the table below is given no BIM type and is
            // expected as a proxy element.
            AddTask.add(undo, md.getObstructions(), new Obstruction("Wall", GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 4, 0.2, 3))), surf, null, BIMType.WALL));
            AddTask.add(undo, md.getObstructions(), new Obstruction("Bob's table", GeomNodeUtil.newNode(new AABoxGeom(new AABox(1, 1, 0, 2, 1.5, 0.8))), surf));
        });
        // A plan.ifc with "old" in it already exists, so the export must ask before replacing it.
        Path out = Files.writeString(tmp.resolve("plan.ifc"), "old");

        // the name without its extension gets .ifc; the existing file is replaced once confirmed
        export(tmp.resolve("plan"));
        // Answers the overwrite question with Yes.
        Gui.click(Gui.waitForDialog("Export IFC"), "Yes");
        // An empty event-thread task, queued after the export's work, before the file is read.
        TestSupport.onEdt(() -> { });

        List<String> lines = Files.readAllLines(out);
        assertEquals("ISO-10303-21;", lines.get(0));
        assertTrue(lines.contains("FILE_SCHEMA(('IFC4'));"), lines.toString());
        Map<String, String> ents = new HashMap<>();
        for (String l : lines)
            if (l.startsWith("#"))
                ents.put(l.substring(0, l.indexOf('=')), l.substring(l.indexOf('=') + 1, l.length() - 1));
        // Sorted so the order of the map does not matter: exactly one proxy and one wall.
        assertEquals(List.of("IFCBUILDINGELEMENTPROXY", "IFCWALL"), ents.values().stream().filter(v -> v.matches("IFC(WALL|BUILDINGELEMENTPROXY)\\(.*"))
                .map(v -> v.substring(0, v.indexOf('('))).sorted().toList());
        String wall = expand(ents, ents.values().stream().filter(v -> v.startsWith("IFCWALL(")).findFirst().get());
        // The placement point is the footprint's centre at the base: ((0+4)/2, (0+0.2)/2, 0) =
        // (2.0, 0.1, 0.0). The profile is 4.0 × 0.2 and is extruded 3.0 high; the global id is 22
        // characters.
        assertTrue(wall.matches("IFCWALL\\('[0-9A-Za-z_$]{22}',\\$,'Wall',.*IFCCARTESIANPOINT\\(\\(2.0,0.1,0.0\\)\\).*"
                + "IFCEXTRUDEDAREASOLID\\(IFCRECTANGLEPROFILEDEF\\(.AREA.,\\$,\\$,4.0,0.2\\),.*,3.0\\).*"), wall);
        String table = expand(ents, ents.values().stream().filter(v -> v.startsWith("IFCBUILDINGELEMENTPROXY(")).findFirst().get());
        // Table centre ((1+2)/2, (1+1.5)/2, 0) = (1.5, 1.25, 0.0), profile 1.0 × 0.5, depth 0.8;
        // the apostrophe in the name is doubled, as STEP strings require.
        assertTrue(table.matches("IFCBUILDINGELEMENTPROXY\\('.{22}',\\$,'Bob''s table',.*\\(\\(1.5,1.25,0.0\\)\\).*"
                + "IFCRECTANGLEPROFILEDEF\\(.AREA.,\\$,\\$,1.0,0.5\\),.*,0.8\\).*"), table);
        // Both elements must be listed by one spatial-containment relation.
        assertTrue(ents.values().stream().anyMatch(v -> v.startsWith("IFCRELCONTAINEDINSPATIALSTRUCTURE(")
                && expand(ents, v).contains("'Wall'") && expand(ents, v).contains("'Bob''s table'")));
    }

    /** A plate, lying or standing on end, gets positive sizes, as IFC requires. */
    @Test
    void exportGivesAPlatePositiveSizes() throws Exception {
        PyroMod md = TestSupport.newModel();
        Surface[] surf = { md.getDefaultSurface() };
        TestSupport.edit(md, "Add", undo -> {
            // "Lying" spans z 1 to 1 (zero height); "Standing" spans x 3 to 3 (zero width).
            AddTask.add(undo, md.getObstructions(), new Obstruction("Lying", GeomNodeUtil.newNode(new AABoxGeom(new AABox(3, 0, 1, 3.5, 1, 1))), surf));
            AddTask.add(undo, md.getObstructions(), new Obstruction("Standing", GeomNodeUtil.newNode(new AABoxGeom(new AABox(3, 0, 0, 3, 1, 1))), surf));
        });
        export(tmp.resolve("plate.ifc"));
        TestSupport.onEdt(() -> { });
        List<String> sizes = Files.readAllLines(tmp.resolve("plate.ifc")).stream()
                .filter(l -> l.contains("=IFCRECTANGLEPROFILEDEF(") || l.contains("=IFCEXTRUDEDAREASOLID(")).toList();
        // One profile line and one extruded-solid line for each of the two plates.
        assertEquals(4, sizes.size(), sizes.toString());
        // No size field may be 0.0 or -0.0 when followed by a comma or a closing parenthesis.
        assertTrue(sizes.stream().noneMatch(l -> l.matches(".*,-?0\\.0[,)].*")), sizes.toString());
    }

    /** A file in a folder that does not exist: the error says the file could not be written. */
    @Test
    void exportToAMissingFolderSaysTheFileCouldNotBeWritten() throws Exception {
        TestSupport.newModel();
        // The "missing" folder is never created, so the write fails.
        export(tmp.resolve("missing/plan.ifc"));
        Dialog d = Gui.waitForDialog("Export IFC");
        // The message is read before OK closes the dialog.
        String msg = String.valueOf(Gui.find(d, JOptionPane.class, p -> true).getMessage());
        Gui.click(d, "OK");
        assertTrue(msg.startsWith("An error occurred creating the file:\n") && msg.contains("plan.ifc"), msg);
    }

    /** Runs File > Export > IFC File (its flag set) and picks the file in its file chooser. */
    private static void export(Path file) throws InterruptedException {
        // The property is only needed while the action is constructed; clearing it in finally
        // keeps it from reaching other tests.
        System.setProperty("export.ifc.enable", "true");
        ExportIFCFileAction action;
        try {
            action = new ExportIFCFileAction();
        }
        finally {
            System.clearProperty("export.ifc.enable");
        }
        assertTrue(action.isEnabled());
        // invokeLater, because the action opens a modal chooser; the test thread stays free to
        // find and approve it.
        SwingUtilities.invokeLater(() -> action.actionPerformed(null));
        JFileChooser fc = Gui.waitForComponent(JFileChooser.class);
        TestSupport.onEdt(() -> {
            fc.setSelectedFile(file.toFile());
            fc.approveSelection();
        });
    }

    /** The entity's text with each #reference replaced by the referenced entity, all the way down. */
    private static String expand(Map<String, String> ents, String s) {
        // quoteReplacement is needed because expanded text holds IFC's "$" for unset values, which
        // replaceAll would otherwise read as a group reference.
        return Pattern.compile("#\\d+").matcher(s).replaceAll(m -> Matcher.quoteReplacement(expand(ents, ents.get(m.group()))));
    }
}
