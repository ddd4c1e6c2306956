/*
 * Tests the FDS text the program produces: Copy FDS to the system clipboard, the record preview
 * panel, the extra files written beside an export, the three number formatters, and how an
 * obstruction is split around a hole whose control animates it. Most tests import the shared MODEL
 * text from a temp file and then render or export it. Write preferences are global, so the tests
 * that switch them on rely on an after-each hook that switches all four off again.
 */
package eltabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.Actions;
import eltabex.gui.FDSRecordPreviewPanel;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

/** Copy FDS, the files written beside the input, the number formats and the hole cutting. */
class FdsRenderTest {
    @TempDir
    Path tmp;

    /**
     * JUnit runs this after every test, passing or failing, so a preference switched on in one
     * test never leaks into the next.
     */
    @AfterEach
    void prefsOff() {
        for (var p : List.of(PyroPrefs.RESULTS_WRITEPYROGEOM, PyroPrefs.RESULTS_WRITESMVINI, PyroPrefs.RESULTS_WRITEVIEWS,
                PyroPrefs.RESULTS_WRITEFLOORS))
            PyroPrefs.set(p, false, false);
    }

    /**
     * Each call imports a fresh model from in.fds in the temp folder.
     */
    private PyroMod model() throws Exception {
        return FdsFiles.importFile(FdsFiles.write(tmp.toFile(), "in.fds", FdsFiles.MODEL));
    }

    @Test
    void copyFdsPutsTheSelectedRecordsOnTheClipboard() throws Exception {
        PyroMod md = model();
        // The first obstruction of the imported model; the assertions expect it to be the record
        // with ID 'Wall'.
        Obstruction wall = md.getObstructions().flatten(Obstruction.class).get(0);
        // Copy FDS acts on the selection, so the wall is selected first through an undoable task.
        TestSupport.edit(md, "Select", undo -> SelectTask.select(undo, md, List.of(wall)));
        TestSupport.onEdt(() -> Actions.getCopyFDSAction().actionPerformed(null));
        String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(text.startsWith("&OBST ID='Wall'"), text);
        // Only the selected records are copied; no MESH record comes along.
        assertFalse(text.contains("&MESH"), text);
    }

    @Test
    void thePreviewShowsTheRecordTheEditedObjectWrites() throws Exception {
        PyroMod md = model();
        Obstruction wall = md.getObstructions().flatten(Obstruction.class).get(0);
        // A one-element array lets the event-thread lambda hand the text back to the test thread.
        String[] text = {null};
        TestSupport.onEdt(() -> {
            // as the editors' advanced FDS panel (CustomFDSPanel) makes it
            var pnl = new FDSRecordPreviewPanel(FDS.newRenderer(md, new FDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT));
            pnl.setRecord(wall, false);
            // Reaches the text pane through the panel's first child, a scroll pane, and its
            // viewport, so this depends on the panel's layout.
            javax.swing.JTextPane pane = (javax.swing.JTextPane) ((javax.swing.JScrollPane) pnl.getComponent(0)).getViewport().getView();
            text[0] = pane.getText();
        });
        assertTrue(text[0].startsWith("&OBST ID='Wall'") && text[0].contains("SURF_ID='WALL'"), text[0]);
    }

    @Test
    void exportWritesTheSmokeviewIniViewsAndFloorsBesideTheInput() throws Exception {
        PyroMod md = model();
        // Three of the four write preferences are switched on; the geometry file stays off here.
        for (var p : List.of(PyroPrefs.RESULTS_WRITESMVINI, PyroPrefs.RESULTS_WRITEVIEWS, PyroPrefs.RESULTS_WRITEFLOORS))
            PyroPrefs.set(p, true, false);
        FdsFiles.export(md, tmp.resolve("room.fds").toFile());
        // Each file takes the export's base name with another extension: room.ini, room.views,
        // room.pyrofloors. length() is 0 for a missing file, so this catches missing and empty
        // alike.
        for (String ext : List.of("ini", "views", "pyrofloors")) {
            File f = tmp.resolve("room." + ext).toFile();
            assertTrue(f.length() > 0, ext);
        }
        assertTrue(Files.readString(tmp.resolve("room.ini")).contains("ZOOM"));
    }

    @Test
    void numbersAreWrittenInTheChosenFormat() throws Exception {
        PyroMod md = model();
        // Only the first mesh is rendered.
        List<Grid> grids = md.getGridManager().flatten(Grid.class).subList(0, 1);
        FDSRenderProps props = new FDSRenderProps();
        // Width 7 with 3 decimals: 0.0 becomes "  0.000", five characters padded by two spaces.
        props.setDecimalFormatter(new FDSRenderProps.AlignedFormatter(7, 3));
        assertTrue(new FDS6Renderer(md, props, FDSRenderer.RENDER_ORIGIN.DEFAULT).renderText(grids, false)
                .contains("XB=  0.000,  1.000,"));
        // Three significant digits, trailing zeros dropped: 0.0 → "0.0", 1.0 → "1.0".
        props.setDecimalFormatter(new FDSRenderProps.GeneralFormatter(3));
        assertTrue(new FDS6Renderer(md, props, FDSRenderer.RENDER_ORIGIN.DEFAULT).renderText(grids, false)
                .contains("XB=0.0,1.0,0.0,1.0,0.0,1.0"));
        props.setDecimalFormatter(new FDSRenderProps.ScientificFormatter());
        assertTrue(new FDS6Renderer(md, props, FDSRenderer.RENDER_ORIGIN.DEFAULT).renderText(grids, false)
                .contains("XB=0.000000E+00,1.000000E+00,"));
        FDSRenderProps.GeneralFormatter g = new FDSRenderProps.GeneralFormatter(3);
        // Three significant digits, switching to E notation for small and large magnitudes:
        // 1.234e-6 → "1.23E-6", -123456 → "-1.23E5", 12.34 → "12.3", while 0.125 stays as is.
        assertEquals(List.of("0.125", "1.23E-6", "-1.23E5", "12.3"),
                List.of(g.format(0.125), g.format(1.234e-6), g.format(-123456), g.format(12.34)));
        assertEquals("-1.250000E-01", new FDSRenderProps.ScientificFormatter().format(-0.125));
        // "-1.25" is five characters, padded on the left to width 7.
        assertEquals("  -1.25", new FDSRenderProps.AlignedFormatter(7, 2).format(-1.25));
    }

    @Test
    void animatedHolesAreCutIntoTheObstructionsWhenGeometryIsWritten() throws Exception {
        // Adds CTRL_ID='Later' to the record whose text ends in "0.0,0.8 /", the hole the test
        // then treats as the door.
        PyroMod md = FdsFiles.importFile(FdsFiles.write(tmp.toFile(), "in.fds",
                FdsFiles.MODEL.replace("0.0,0.8 /", "0.0,0.8, CTRL_ID='Later' /")));
        PyroPrefs.set(PyroPrefs.RESULTS_WRITEPYROGEOM, true, false);
        List<FDSParseRecord> recs = FdsFiles.records(FdsFiles.export(md, tmp.resolve("room.fds").toFile()));
        List<FDSParseRecord> obsts = recs.stream().filter(r -> r.getType().equals("OBST")).toList();
        // No HOLE record is written; the hole is cut into the OBST records instead, so the wall
        // comes out as several pieces.
        assertNull(FdsFiles.find(recs, "HOLE", null));
        assertTrue(obsts.size() > 1, obsts.toString());
        assertTrue(tmp.resolve("room.pyrogeom").toFile().length() > 0);
        // the pieces fill the wall; only the one in the door goes, by the inverse of the hole's control
        double volume = 0;
        // Summing each piece's box volume; the pieces fill the whole wall, the door piece
        // included.
        for (FDSParseRecord o : obsts) {
            List<Double> xb = o.getArray("XB", true);
            volume += (xb.get(1) - xb.get(0)) * (xb.get(3) - xb.get(2)) * (xb.get(5) - xb.get(4));
            boolean inDoor = xb.equals(List.of(0.4, 0.6, 0.4, 0.6, 0.0, 0.8));
            // The door-sized piece, 0.2 × 0.2 × 0.8 = 0.032 m³, carries the inverted control;
            // every other piece has no CTRL_ID.
            assertEquals(inDoor ? "Later_invert" : null, o.get("CTRL_ID"), xb.toString());
        }
        assertEquals(0.2, volume, 1e-9);
        // The inverted control is an ALL function of "Later" that starts true.
        FDSParseRecord invert = FdsFiles.find(recs, "CTRL", "Later_invert");
        assertEquals(List.of("ALL", true, "Later"), List.of(invert.get("FUNCTION_TYPE"), invert.get("INITIAL_STATE"), invert.get("INPUT_ID")));
    }
}
