/*
 * Converts OBST and HOLE records into box-shaped model objects. Both kinds share name generation,
 * XB parsing, colour or visibility, signal inputs and evacuation settings; only obstructions also
 * get surfaces, bulk density and a texture origin. Inputs named by DEVC_ID or CTRL_ID are queued
 * with the shared PinConnParser, which connects them after all records are read. A record with
 * MULT_ID is declined.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitPoint3D;

/** Reads OBST records into box obstructions and HOLE records into holes. */
public class ObstParser extends AFDSObjParser {
    /**
     * The collector that receives this record's DEVC_ID or CTRL_ID input for connection once every
     * record exists.
     */
    private final PinConnParser d_pinConns;

    public ObstParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns) {
        super(parsingInfo);
        d_pinConns = pinConns;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("OBST");
        types.add("HOLE");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        unsupportedFields.put("MULT_ID", "UNSUPPORTED");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        if (rec.contains("MULT_ID"))
            return false;
        boolean hole = rec.getType().equals("HOLE");
        String name = generateName(rec, "ID", hole ? Intl.intl("Hole") : Intl.intl("Obstruction"));
        UnitPoint3D[] xb = parseXB(rec, rec.getType(), "XB", true);
        // The XB corners are converted with Geometry.LU before building the box node, which is
        // shared in form by holes and obstructions.
        AABoxGeom box = new AABoxGeom(new AABox(xb[0].getPoint3dValue(Geometry.LU), xb[1].getPoint3dValue(Geometry.LU)));
        AFDSObject obj;
        if (hole) {
            obj = new Hole(name, GeomNodeUtil.newNode(box));
        } else {
            Obstruction obst = new Obstruction(name, GeomNodeUtil.newNode(box), parseSurfaces(rec));
            if (rec.contains("BULK_DENSITY"))
                obst.setBulkDensity(rec.getUnitDouble("BULK_DENSITY"));
            if (rec.contains("TEXTURE_ORIGIN"))
                obst.setTextureOrigin(parseTexLoc(rec, xb[0].getPoint3dValue(Geometry.LU), "OBST", "TEXTURE_ORIGIN"));
            obj = obst;
        }
        Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
        // INVISIBLE_COLOR is compared by identity: that marker hides the object instead of being
        // applied as a colour, and null leaves the colours unchanged.
        if (color == INVISIBLE_COLOR)
            obj.setVisible(false);
        else if (color != null)
            obj.setColors(color);
        markSingleInputForRetrieval(rec, obj, d_pinConns, "DEVC_ID", "CTRL_ID");
        if (rec.contains("EVACUATION") || rec.contains("MESH_ID"))
            obj.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));
        addUnsupportedCustomFDSProps(obj, rec);
        addObject(obj);
        return true;
    }

    /** @return one surface, or six (x-, x+, y-, y+, z-, z+) from SURF_ID6 or SURF_IDS (top, sides, bottom) */
    private Surface[] parseSurfaces(FDSParseRecord rec) throws FDSRecordFormatException {
        List<String> six = strings(rec, "SURF_ID6");
        List<String> tsb = strings(rec, "SURF_IDS");
        // A six-entry SURF_ID6 wins first, then a three-entry SURF_IDS. A list of any other length
        // only raises a warning, and SURF_ID is used instead.
        if (six.size() == 6) {
            Surface[] s = new Surface[6];
            for (int i = 0; i < 6; i++)
                s[i] = surf(rec, six.get(i));
            return s;
        }
        if (tsb.size() == 3) {
            Surface top = surf(rec, tsb.get(0)), side = surf(rec, tsb.get(1)), bottom = surf(rec, tsb.get(2));
            // SURF_IDS is ordered top, sides, bottom; it is spread over the faces as x-, x+, y-,
            // y+ = side, z- = bottom, z+ = top.
            return new Surface[] {side, side, side, side, bottom, top};
        }
        if (!six.isEmpty() || !tsb.isEmpty())
            addWarning(rec, Intl.intl("SURF_ID6 needs 6 and SURF_IDS 3 surfaces."), Intl.intl("Using SURF_ID."));
        // SURF_ID is optional, so a null name can reach getSurfaceSafe here.
        return new Surface[] {surf(rec, rec.getString("SURF_ID", false))};
    }

    private Surface surf(FDSParseRecord rec, String name) {
        return getSurfaceSafe(rec, name, Obstruction.getSurfaceFilter());
    }
}
