package eltabex.io.eltabexV4V5;

import java.io.File;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Grid;

import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/** Converts a 2006.2 model into the 2012.1 form, which is then converted to the current form. */
public class Convert
{
    private final File d_dbDir;
    private final WarningReport<Warning> d_warnings;

    /** @param dbDir the program's database directory (null when there is no application) */
    public Convert(File dbDir, WarningReport<Warning> warnings)
    {
        d_dbDir = dbDir;
        d_warnings = warnings;
    }

    /** Fills ser with the contents of serOld and returns it. */
    public eltabex.legacy_2012_1.domain.Serialized fromLegacy(eltabex.legacy_2012_1.domain.Serialized ser,
        eltabex.legacy_2006_2.Serialized serOld)
    {
        ser.d_title = serOld.d_title;
        // The begin time is always 0; only the end time is taken from serOld.
        ser.d_timeBegin = 0.0;
        ser.d_timeEnd = serOld.d_endTime;
        for (eltabex.legacy_2006_2.domain.Grid g : serOld.d_grids)
        {
            // min, max and cells must each hold exactly 3 values (x, y, z). Any other mesh is
            // skipped with a warning and conversion goes on.
            if (g.d_min == null || g.d_max == null || g.d_cells == null
                || g.d_min.length != 3 || g.d_max.length != 3 || g.d_cells.length != 3)
            {
                d_warnings.addWarning(new Warning(String.format(Intl.intl("Mesh \"%s\" has no valid extent."), g.d_name),
                    Intl.intl("The mesh was not converted.")));
                continue;
            }
            ser.d_grids.add(new Grid(g.d_name, g.d_min[0], g.d_min[1], g.d_min[2], g.d_max[0], g.d_max[1], g.d_max[2],
                g.d_cells[0], g.d_cells[1], g.d_cells[2]));
        }
        // The same list object is shared with serOld, not copied.
        ser.d_unprocessedRecords = serOld.d_extraRecords;
        return ser;
    }

    public File getDatabaseDir() { return d_dbDir; }
}
