/*
 * Helpers shared by the FDS import and export tests. MODEL is a small input file and write puts
 * text on disk. importFile and export run the application's import and export, throwing an
 * AssertionError when either reports failure. records, lines and find read a written file back as
 * parsed records.
 */
package eltabex.io;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.io.fds.FDSGrammar;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.FDSWarningReport;

/** Small helpers of the FDS tests: a hand-written input file, import, export, and the records of a file. */
final class FdsFiles {
    private FdsFiles() {
    }

    /**
     * Two 1 m meshes side by side on x, a gypsum wall surface, a burner vent, an open vent on the
     * x = 2 boundary, a temperature device, a timer device with a setpoint, and two chained
     * controls, with Later taking Both as its input.
     */
    static final String MODEL = """
            &HEAD CHID='room', TITLE='Room' /
            &TIME T_END=30.0 /
            &MESH ID='M1', IJK=10,10,10, XB=0.0,1.0,0.0,1.0,0.0,1.0 /
            &MESH ID='M2', IJK=10,10,10, XB=1.0,2.0,0.0,1.0,0.0,1.0 /
            &MATL ID='GYPSUM', SPECIFIC_HEAT=1.1, CONDUCTIVITY=0.16, DENSITY=790.0 /
            &SURF ID='WALL', RGB=200,100,50, MATL_ID='GYPSUM', THICKNESS=0.0125 /
            &SURF ID='FIRE', HRRPUA=500.0 /
            &REAC ID='PROPANE', FUEL='PROPANE', C=3.0, H=8.0, SOOT_YIELD=0.01 /
            &OBST ID='Wall', XB=0.4,0.6,0.0,1.0,0.0,1.0, SURF_ID='WALL' /
            &HOLE ID='Door', XB=0.3,0.7,0.4,0.6,0.0,0.8 /
            &VENT ID='Burner', XB=0.1,0.3,0.1,0.3,0.0,0.0, SURF_ID='FIRE' /
            &VENT ID='Open', XB=2.0,2.0,0.0,1.0,0.0,1.0, SURF_ID='OPEN' /
            &DEVC ID='TC', QUANTITY='TEMPERATURE', XYZ=1.5,0.5,0.9 /
            &DEVC ID='Timer', QUANTITY='TIME', XYZ=0.0,0.0,0.0, SETPOINT=10.0 /
            &CTRL ID='Both', FUNCTION_TYPE='AT_LEAST', N=1, INPUT_ID='TC','Timer' /
            &CTRL ID='Later', FUNCTION_TYPE='TIME_DELAY', DELAY=5.0, INPUT_ID='Both' /
            &SLCF QUANTITY='TEMPERATURE', PBY=0.5, VECTOR=.TRUE. /
            &TAIL /
            """;

    static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** File > Import as ImportFDSFile runs it, warnings printed rather than shown. */
    static PyroMod importFile(File f) throws Exception {
        PyroMod md = TestSupport.newModel();
        boolean[] ok = {false};
        // The import runs inside an edit on the fresh model, and its boolean result leaves the
        // lambda through the array.
        TestSupport.edit(md, "Import FDS File", undo -> ok[0] = md.readFDS6File(f.getPath(), true));
        if (!ok[0])
            throw new AssertionError("import failed");
        return md;
    }

    /** File > Export > FDS File after its validation, written silently (no prompts). */
    static File export(PyroMod md, File f) {
        EltaBex app = EltaBex.getApp();
        // The application's writer reports success as a boolean, and false fails the test.
        if (!app.writeFDSFile(f, true, FDSRenderer.RENDER_ORIGIN.DEFAULT))
            throw new AssertionError("export failed");
        return f;
    }

    static List<FDSParseRecord> records(File f) throws Exception {
        // The whole file is parsed with a fresh warning report, which is not read afterwards.
        return FDSGrammar.parse(Files.readString(f.toPath()), f.getName(), new FDSWarningReport(), null, "TAIL");
    }

    /** Each record as "&TYPE KEY=value ..." in the order read, for comparing files. */
    static List<String> lines(File f) throws Exception {
        List<String> out = new ArrayList<>();
        // Each run of whitespace, line breaks included, becomes one space, so differences in
        // layout don't count.
        for (FDSParseRecord r : records(f))
            out.add(r.getText().replaceAll("\\s+", " "));
        return out;
    }

    /**
     * Returns the first record of the type whose ID matches, or null when none does; a null id
     * matches any record of the type.
     */
    static FDSParseRecord find(List<FDSParseRecord> recs, String type, String id) {
        for (FDSParseRecord r : recs)
            if (r.getType().equals(type) && (id == null || id.equals(r.get("ID"))))
                return r;
        return null;
    }
}
