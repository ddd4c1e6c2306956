/*
 * Routes SLCF and BNDF records. A BNDF adds its quantity to the model's single boundary output,
 * while a SLCF becomes a planar slice when it has PBX, PBY or PBZ, and otherwise a volume slice
 * over its XB box. The quantity is resolved first for both kinds, so a bad QUANTITY fails either
 * record.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.quantity.IQuantity;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Reads SLCF records into planar (PBX/PBY/PBZ) and volume (XB) slices, and BNDF records into the boundary output. */
public class OutputParser extends AFDSObjParser {
    /**
     * The array position 0, 1 or 2 is passed to PlanarSlice as the axis, so the order must stay x,
     * y, z.
     */
    private static final String[] PLANES = {"PBX", "PBY", "PBZ"};

    public OutputParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("SLCF");
        types.add("BNDF");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
    }

    private IQuantity quantity(FDSParseRecord rec) throws FDSRecordFormatException {
        return getParsingInfo().getQuantityMap().parseQuantity(getParsingInfo(), rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID",
            "DUCT_ID", "NODE_ID", "CTRL_ID", true);
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        IQuantity q = quantity(rec);
        if (rec.getType().equals("BNDF")) {
            Boundaries b = getContainer().getBoundaryOutput();
            // Without a boundary output in the container, the record is declined.
            if (b == null)
                return false;
            // A copy with the new quantity replaces the list through setQuantities. Repeats are
            // not checked, so two BNDF records with the same quantity add it twice.
            List<IQuantity> qs = new ArrayList<>(b.getQuantities());
            qs.add(q);
            b.setQuantities(qs);
            flagObjectAdded(b);
            return true;
        }
        boolean vector = rec.getBoolean("VECTOR", false);
        boolean cell = rec.getBoolean("CELL_CENTERED", false);
        // The first plane key found wins in x, y, z order; a record with both PBX and PBZ gives
        // only the x slice.
        for (int p = 0; p < 3; p++)
            if (rec.contains(PLANES[p])) {
                UnitDouble loc = rec.getUnitDouble(PLANES[p]);
                String id = rec.getString("ID", false);
                PlanarSlice s = id != null ? new PlanarSlice(p, loc, q, vector, cell, id) : new PlanarSlice(p, loc, q, vector, cell);
                addUnsupportedCustomFDSProps(s, rec);
                addObject(s);
                return true;
            }
        // XB is optional here, so an absent box comes back as null and becomes the error below.
        UnitPoint3D[] xb = parseXB(rec, "SLCF", "XB", false);
        if (xb == null)
            throw new FDSRecordFormatException(rec, Intl.intl("A slice needs PBX, PBY, PBZ or XB."));
        // The volume slice takes the box as x min/max, y min/max, z min/max, taken from the two XB
        // corners.
        VolumeSlice s = new VolumeSlice(generateName(rec, "ID", Intl.intl("Slice")), xb[0].xu(), xb[1].xu(), xb[0].yu(), xb[1].yu(),
            xb[0].zu(), xb[1].zu(), q, vector, cell);
        addUnsupportedCustomFDSProps(s, rec);
        addObject(s);
        return true;
    }

}
