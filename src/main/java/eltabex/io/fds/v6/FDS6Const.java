package eltabex.io.fds.v6;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.io.fds.FDSRecordSpec;

/** Names of the FDS 6 input: the namelist groups and the VENT mesh-boundary keywords. */
public final class FDS6Const {
    private FDS6Const() {}

    /** The values of VENT MB / DB: the faces of a mesh or of the whole domain. */
    public enum VentBoundary {
        /**
         * fdsName is the keyword as written in FDS input, here equal to the constant's name.
         */
        XMIN("XMIN"), XMAX("XMAX"), YMIN("YMIN"), YMAX("YMAX"), ZMIN("ZMIN"), ZMAX("ZMAX");

        public final String fdsName;

        VentBoundary(String fdsName) {
            this.fdsName = fdsName;
        }
    }

    /** The namelist groups of FDS 6 (including the evacuation groups), in the order they are written. */
    public static final String[] RECORD_TYPES = {
        "HEAD", "TIME", "MISC", "RADI", "PRES", "COMB", "WIND", "CLIP", "DUMP", "MESH", "MULT", "TRNX", "TRNY", "TRNZ",
        "OBST", "HOLE", "VENT", "INIT", "GEOM", "MOVE", "SURF", "MATL", "REAC", "SPEC", "PART", "PROP", "DEVC", "CTRL",
        "RAMP", "TABL", "ZONE", "HVAC", "BNDF", "ISOF", "PROF", "SLCF", "CSVF", "PERS", "EXIT", "EVAC", "ENTR", "EVHO",
        "DOOR", "CORR", "EVSS", "TAIL"
    };

    private static final Map<String, FDSRecordSpec> s_specs;

    static {
        // LinkedHashMap keeps the RECORD_TYPES order, so iterating the specs follows the write
        // order.
        Map<String, FDSRecordSpec> specs = new LinkedHashMap<>();
        // The field lists are left open (empty), so that no field of a known group is reported
        // as unknown when records are read.
        for (String type : RECORD_TYPES)
            specs.put(type, new FDSRecordSpec(type));
        s_specs = Collections.unmodifiableMap(specs);
    }

    /** @return the specification of each namelist group, by group name. */
    public static Map<String, FDSRecordSpec> getRecordSpecs() {
        // Unmodifiable; a group not in RECORD_TYPES maps to null.
        return s_specs;
    }
}
