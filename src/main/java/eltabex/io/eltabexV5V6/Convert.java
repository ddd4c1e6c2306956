package eltabex.io.eltabexV5V6;

import java.io.File;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.Serialized;
import eltabex.domain.appearance.MaterialDB;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/** Converts a 2012.1 model into the current form. */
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

    /**
     * Fills ser with the contents of serOld and returns it.
     *
     * @param psmFile     the file serOld was read from (named in warnings)
     * @param appearances the appearances of the model; appearances serOld used that are not among
     *                    them were reported while reading, their objects get the default one
     */
    public Serialized fromLegacy(File psmFile, Serialized ser, eltabex.legacy_2012_1.domain.Serialized serOld,
        MaterialDB appearances)
    {
        ser.simParams.setTitle(serOld.d_title);
        // Legacy times are plain numbers and are taken as seconds.
        ser.simParams.getTime().setBegin(new UnitDouble(serOld.d_timeBegin, SI.SECOND));
        ser.simParams.getTime().setEnd(new UnitDouble(serOld.d_timeEnd, SI.SECOND));

        for (eltabex.legacy_2012_1.domain.Grid g : serOld.d_grids)
        {
            // Each axis needs at least 1 cell and max strictly above min. A flat or inverted mesh
            // is skipped with a warning and conversion goes on.
            if (g.d_cellsX < 1 || g.d_cellsY < 1 || g.d_cellsZ < 1
                || !(g.d_maxX > g.d_minX && g.d_maxY > g.d_minY && g.d_maxZ > g.d_minZ))
            {
                // psmFile must not be null here, since its name is put into the warning.
                d_warnings.addWarning(new Warning(
                    String.format(Intl.intl("%s: mesh \"%s\" has no valid extent or cell counts."),
                        psmFile.getName(), g.d_name),
                    Intl.intl("The mesh was not converted.")));
                continue;
            }
            // Legacy coordinates are plain numbers and are taken as meters.
            ser.grids.add(new Grid(g.d_name,
                new UnitPoint3D(g.d_minX, g.d_minY, g.d_minZ, SI.METER),
                new UnitPoint3D(g.d_maxX, g.d_maxY, g.d_maxZ, SI.METER),
                g.d_cellsX, g.d_cellsY, g.d_cellsZ));
        }

        // The same list object is shared with serOld, not copied.
        ser.unprocessedRecords = serOld.d_unprocessedRecords;
        return ser;
    }

    public File getDatabaseDir() { return d_dbDir; }
}
