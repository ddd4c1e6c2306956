/*
 * Imports FdsFiles.MODEL, sometimes with records added just before TAIL, and checks the objects
 * the model holds afterwards. Other cases parse raw text straight through the parser and tell,
 * from the warnings, which records were read, which were kept as additional records and which were
 * skipped. warnings() puts each warning's line number in front of its text, so a test matches a
 * line with startsWith.
 */
package eltabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.FlowSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;

/** File > Import of a hand-written file, and the grammar's error paths. */
class FdsImportTest {
    @TempDir
    Path tmp;

    @Test
    void importGivesTheObjectsOfTheRecords() throws Exception {
        PyroMod md = FdsFiles.importFile(FdsFiles.write(tmp.toFile(), "in.fds", FdsFiles.MODEL));
        assertEquals(2, md.getGridManager().flatten(Grid.class).size());
        // Only Wall is an obstruction; the HOLE and VENT records become holes and vents.
        assertEquals(List.of("Wall"), md.getObstructions().flatten(Obstruction.class).stream().map(Obstruction::getName).toList());
        assertEquals(1, md.getObstructions().flatten(Hole.class).size());
        assertEquals(2, md.getObstructions().flatten(Vent.class).size());
        assertTrue(md.getSurfaceMgr().flatten().stream().anyMatch(s -> s.getName().equals("WALL")));
        // The timer device shows up among the controls next to the two CTRL records.
        assertTrue(md.getControls().flatten(ControlBridge.class).stream().map(ControlBridge::getName).toList()
                .containsAll(List.of("Timer", "Both", "Later")));
        // Every record of MODEL is recognised, so no unprocessed text is left.
        assertTrue(md.getUnprocessedRecords() == null || md.getUnprocessedRecords().isBlank(), md.getUnprocessedRecords());
    }

    @Test
    void aRepeatCountBeforeQuotedTextRepeatsTheText() throws Exception {
        // 6*'WALL' repeats the quoted text six times, giving six surface names.
        PyroMod md = FdsFiles.importFile(FdsFiles.write(tmp.toFile(), "in.fds", FdsFiles.MODEL.replace("&TAIL /",
                "&OBST ID='Box', XB=1.2,1.4,0.0,0.2,0.0,0.2, SURF_ID6=6*'WALL' /\n&TAIL /")));
        // The added Box is found by name among all obstructions.
        Obstruction box = md.getObstructions().flatten(Obstruction.class).stream().filter(o -> o.getName().equals("Box")).findFirst().get();
        assertEquals(Collections.nCopies(6, "WALL"), Arrays.stream(box.getSurfaces()).map(Surface::getName).toList());
    }

    @Test
    void aFlowVentKeepsItsDirectionThroughImportAndExport() throws Exception {
        // FAN has a negative VOLUME_FLOW, and the Supply vent uses it.
        PyroMod md = FdsFiles.importFile(FdsFiles.write(tmp.toFile(), "in.fds", FdsFiles.MODEL.replace("&TAIL /",
                "&SURF ID='FAN', VOLUME_FLOW=-0.5 /\n&VENT ID='Supply', XB=1.2,1.4,0.0,0.2,0.0,0.0, SURF_ID='FAN' /\n&TAIL /")));
        // a negative VOLUME_FLOW, as a negative VEL, is a flow into the domain
        assertTrue(((FlowSurfDesc) md.getSurfaceMgr().get("FAN").getSurfDesc()).d_supply);
        File out = FdsFiles.export(md, tmp.resolve("room.fds").toFile());
        // The export writes VOLUME_FLOW back as -0.5, so the flow still goes into the domain after
        // the round trip.
        assertEquals(-0.5, FdsFiles.find(FdsFiles.records(out), "SURF", "FAN").get("VOLUME_FLOW"));
    }

    private static FDSParseResult parse(PyroMod md, String text) throws Exception {
        // A parser from FDS.newParser(6) reads the text into md as the file t.fds, without
        // importFile's check for failure.
        return FDS.newParser(6).parseText(text, "t.fds", md);
    }

    private static List<String> warnings(FDSParseResult r) {
        // Each warning becomes "line text", for example a string that starts with "3 " for a
        // warning on the third line.
        return r.warningReport.getWarnings().stream().map(w -> w.getLine() + " " + w.getWarning()).toList();
    }

    @Test
    void aMalformedRecordIsAWarningAndTheRestIsRead() throws Exception {
        PyroMod md = TestSupport.newModel();
        FDSParseResult[] r = {null};
        TestSupport.edit(md, "Import", undo -> r[0] = parse(md, """
                &MESH ID='A', IJK=2,2,2, XB=0,1,0,1,0,1
                &MESH ID='B', IJK=2,2,2, XB=1,2,0,1,0,1 /
                &OBST ID='Bad', XB=0,1,zz,1,0,1 /
                &OBST ID='Good', XB=0,1,0,1,0,1, COLOUR_OF_SKY=3 /
                &VENT ID= /
                &MESH ID='C', IJK=2,2,2, XB=2,3,0,1,0,1 /
                """));
        List<String> w = warnings(r[0]);
        // unterminated record: skipped with a warning on its line, the next record read
        assertTrue(w.stream().anyMatch(s -> s.startsWith("1 ") && s.contains("closing '/'")), w.toString());
        // Mesh A is lost, while B, the record after it, and C, which follows the faulty records,
        // are both read.
        assertEquals(List.of("B", "C"), md.getGridManager().flatten(Grid.class).stream().map(Grid::getName).toList());
        // bad value: a warning, and the record is kept as an additional record
        assertTrue(w.stream().anyMatch(s -> s.startsWith("3 ")), w.toString());
        // The bad OBST's text, with its ID, is kept among the unprocessed records.
        assertTrue(md.getUnprocessedRecords().contains("ID='Bad'"), md.getUnprocessedRecords());
        // unknown key: the record is read and the key kept as a custom FDS parameter, written back
        List<Obstruction> obsts = md.getObstructions().flatten(Obstruction.class);
        assertEquals(List.of("Good"), obsts.stream().map(Obstruction::getName).toList());
        // The unknown key's value is kept as the string "3" among the OBST custom parameters.
        assertEquals("3", obsts.get(0).getCustomFDSProps("OBST").getProps().get("COLOUR_OF_SKY"));
        // a field without a value: a warning, the record skipped
        assertTrue(w.stream().anyMatch(s -> s.startsWith("5 ")), w.toString());
    }
}
