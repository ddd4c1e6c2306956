/*
 * Imports the hand-written model from FdsFiles, exports it and checks the written records by type
 * and ID, down to control inputs and the closing TAIL. The second test imports that export and
 * exports it again, then requires the same records, in the same order, both times. The first test
 * also requires that the imported model pass the exporter's validation before anything is written.
 */
package eltabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.PyroMod;
import eltabex.gui.actions.FdsIoUtil;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRenderer;

/** File > Export > FDS File, and the round trip of its file through File > Import. */
class FdsExportTest {
    @TempDir
    Path tmp;

    @Test
    void exportWritesEachRecordWithItsValues() throws Exception {
        PyroMod md = FdsFiles.importFile(FdsFiles.write(tmp.toFile(), "in.fds", FdsFiles.MODEL));
        // The imported model must pass validation with the default render origin.
        assertTrue(FdsIoUtil.validateModel(eltabex.EltaBex.getApp(), md, FDSRenderer.RENDER_ORIGIN.DEFAULT));
        File out = FdsFiles.export(md, tmp.resolve("room.fds").toFile());
        List<FDSParseRecord> recs = FdsFiles.records(out);
        String text = Files.readString(out.toPath());

        assertEquals("room", FdsFiles.find(recs, "HEAD", null).get("CHID"));
        // Both meshes, M1 and M2, are written.
        assertEquals(2, recs.stream().filter(r -> r.getType().equals("MESH")).count());
        // The wall's XB comes back with the values it was read with.
        assertEquals(List.of(0.4, 0.6, 0.0, 1.0, 0.0, 1.0), FdsFiles.find(recs, "OBST", null).getArray("XB", true));
        assertNotNull(FdsFiles.find(recs, "VENT", "Burner"));
        assertEquals(List.of("GYPSUM"), FdsFiles.find(recs, "SURF", "WALL").getList("MATL_ID", true));
        assertEquals(790.0, FdsFiles.find(recs, "MATL", "GYPSUM").get("DENSITY"));
        assertEquals("PROPANE", FdsFiles.find(recs, "REAC", null).get("FUEL"));
        assertEquals("TEMPERATURE", FdsFiles.find(recs, "DEVC", "TC").get("QUANTITY"));
        assertEquals(0.5, FdsFiles.find(recs, "SLCF", null).get("PBY"));
        assertEquals(Boolean.TRUE, FdsFiles.find(recs, "SLCF", null).get("VECTOR"));
        // the timer device, AT_LEAST's N and TIME_DELAY's DELAY
        FDSParseRecord timer = FdsFiles.find(recs, "DEVC", "Timer");
        assertNotNull(timer, text);
        assertEquals(10.0, timer.get("SETPOINT"));
        assertEquals(1.0, FdsFiles.find(recs, "CTRL", "Both").get("N"));
        assertEquals(List.of("TC", "Timer"), FdsFiles.find(recs, "CTRL", "Both").getList("INPUT_ID", true));
        assertEquals(5.0, FdsFiles.find(recs, "CTRL", "Later").get("DELAY"));
        // The file must end with the TAIL record.
        assertTrue(text.strip().endsWith("&TAIL /"), text);
    }

    @Test
    void importOfTheExportGivesBackTheSameRecords() throws Exception {
        PyroMod md = FdsFiles.importFile(FdsFiles.write(tmp.toFile(), "in.fds", FdsFiles.MODEL));
        List<String> first = FdsFiles.lines(FdsFiles.export(md, tmp.resolve("room.fds").toFile()));

        // The second export goes to its own directory under the same file name, so the two files
        // can differ only in their records.
        Path again = Files.createDirectory(tmp.resolve("again"));
        PyroMod fresh = FdsFiles.importFile(tmp.resolve("room.fds").toFile());
        List<String> second = FdsFiles.lines(FdsFiles.export(fresh, again.resolve("room.fds").toFile()));
        // FdsFiles.lines collapses whitespace, so only the content and order of the records are
        // compared.
        assertEquals(first, second);
    }
}
