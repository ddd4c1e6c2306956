/*
 * Turns each MESH record into a Grid: the name comes from ID or is generated, the two XB corners
 * give the bounds, and the three IJK numbers give the cell counts along x, y and z. Leftover
 * fields are attached to the grid before it is added to the model. A record with MULT_ID is
 * declined by returning false, so no grid is built from it.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitPoint3D;

/** Reads MESH records into uniform meshes. */
public class GridParser extends AFDSObjParser {
    public GridParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("MESH");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        unsupportedFields.put("MULT_ID", "UNSUPPORTED");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // a mesh repeated by MULT stays an additional record
        if (rec.contains("MULT_ID"))
            return false;
        String name = generateName(rec, "ID", Intl.intl("Mesh"));
        UnitPoint3D[] xb = parseXB(rec, "MESH", "XB", true);
        // A box that is flat along any axis, such as XB=0,1,0,1,2,2, counts fewer than three
        // dimensions and fails the record.
        if (countDimensions(xb[0], xb[1]) < 3)
            throw new FDSRecordFormatException(rec, Intl.intl("A mesh must have a volume."));
        double[] ijk = numbers(rec, "IJK", 3);
        // Each IJK entry must be a whole number of at least 1. For example, 2.5 fails because rint
        // gives 2.0, and 0 fails the lower bound, so the int casts below never drop a fraction.
        for (double n : ijk)
            if (n < 1 || n != Math.rint(n))
                throw new FDSRecordFormatException(rec, Intl.intl("IJK must hold three positive integers."));
        Grid grid = new Grid(name, xb[0], xb[1], (int) ijk[0], (int) ijk[1], (int) ijk[2]);
        addUnsupportedCustomFDSProps(grid, rec);
        addObject(grid);
        return true;
    }
}
