/*
 * Handles INIT, ISOF and PROF through one dispatch: process picks init, isof or prof by record
 * type, and each builds one model object. A null result, which comes only from init or from an
 * unlisted type, makes process return false, so nothing is added. Otherwise leftover fields are
 * attached and the object is added. ISOF and PROF resolve their quantity through the same helper,
 * and INIT species names must match species already known to the parsing info.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.ProfRec;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Reads INIT records (initial regions; particle clouds stay additional records), ISOF records
 * (isosurfaces) and PROF records (profiles).
 */
public class MiscParser extends AFDSObjParser {
    public MiscParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("INIT");
        types.add("ISOF");
        types.add("PROF");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // An unlisted record type falls to default and yields null, which declines the record.
        IPyroObject obj = switch (rec.getType()) {
            case "INIT" -> init(rec);
            case "ISOF" -> isof(rec);
            case "PROF" -> prof(rec);
            default -> null;
        };
        if (obj == null)
            return false;
        addUnsupportedCustomFDSProps(obj, rec);
        addObject(obj);
        return true;
    }

    private IQuantity quantity(FDSParseRecord rec) throws FDSRecordFormatException {
        return getParsingInfo().getQuantityMap().parseQuantity(getParsingInfo(), rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID",
            "DUCT_ID", "NODE_ID", "CTRL_ID", true);
    }

    private InitRegion init(FDSParseRecord rec) throws FDSRecordFormatException {
        // An initial region is built only for a plain box: PART_ID, MULT_ID or a missing XB
        // returns null and leaves the record unconverted.
        if (rec.contains("PART_ID") || rec.contains("MULT_ID") || !rec.contains("XB"))
            return null;
        UnitPoint3D[] xb = parseXB(rec, "INIT", "XB", true);
        InitRegion init = new InitRegion(generateName(rec, "ID", Intl.intl("Init")),
            new AABoxGeom(new AABox(xb[0].getPoint3dValue(Geometry.LU), xb[1].getPoint3dValue(Geometry.LU))));
        if (rec.contains("TEMPERATURE"))
            init.setTemperature(rec.getUnitDouble("TEMPERATURE"));
        if (rec.contains("DENSITY"))
            init.setDensity(rec.getUnitDouble("DENSITY"));
        // One fraction is expected per listed species. VOLUME_FRACTION is used when present,
        // otherwise MASS_FRACTION; for example, SPEC_ID='A','B' needs two numbers.
        List<String> specs = strings(rec, "SPEC_ID");
        if (!specs.isEmpty()) {
            boolean volume = rec.contains("VOLUME_FRACTION");
            double[] fr = numbers(rec, volume ? "VOLUME_FRACTION" : "MASS_FRACTION", specs.size());
            Map<ExSpec, UnitDouble> fractions = new LinkedHashMap<>();
            for (int i = 0; i < specs.size(); i++) {
                ExSpec s = getParsingInfo().findObject(ExSpec.class, specs.get(i));
                // Every species must already be known when the INIT record is processed; an
                // unknown name fails the whole record.
                if (s == null)
                    throw new FDSRecordFormatException(rec, String.format(Intl.intl("Unknown species %s."), specs.get(i)));
                // A zero fraction is left out of the map, so that species is not passed on. The
                // LinkedHashMap keeps the remaining species in SPEC_ID order.
                if (fr[i] != 0)
                    fractions.put(s, SIUS.newud(fr[i], volume ? 32 : 18));
            }
            init.setExtraSpecies(fractions,
                volume ? InitRegion.SpecFractionType.VOLUME_FRACTION : InitRegion.SpecFractionType.MASS_FRACTION);
        }
        return init;
    }

    private Isosurface isof(FDSParseRecord rec) throws FDSRecordFormatException {
        IQuantity q = quantity(rec);
        // VALUE is read as strings only to learn how many entries there are, then read again as
        // that many numbers.
        List<String> vals = strings(rec, "VALUE");
        double[] v = numbers(rec, "VALUE", vals.size());
        // Contour values take the unit of the quantity's unit type. They are dimensionless
        // (Unit.ONE) when the quantity holds no value or SIUS has no unit for that type.
        Unit<?> unit = q.get() == null || SIUS.unit(q.get().unitType) == null ? Unit.ONE : SIUS.unit(q.get().unitType);
        List<UnitDouble> contours = new ArrayList<>();
        for (double d : v)
            contours.add(new UnitDouble(d, unit));
        return new Isosurface(q, contours);
    }

    private ProfRec prof(FDSParseRecord rec) throws FDSRecordFormatException {
        UnitPoint3D xyz = parseLoc(rec, Intl.intl("Profile"), "XYZ", true, false);
        // IOR is required and must be a signed axis index: 1, -2 or 3 pass, while 0, 4 or -5 fail.
        Integer ior = rec.getInteger("IOR", true);
        if (ior == 0 || Math.abs(ior) > 3)
            throw new FDSRecordFormatException(rec, Intl.intl("IOR must be ±1, ±2 or ±3."));
        return new ProfRec(generateName(rec, "ID", Intl.intl("Profile")), ior, quantity(rec), xyz);
    }
}
