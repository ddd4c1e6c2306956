/*
 * Sorts each PART record into one particle type, then resolves the species or surface that type
 * needs from objects already read. Optional diameter and static flag are filled in, and leftover
 * fields are attached before the particle is added. A name that matches no known species or
 * surface fails the record.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/**
 * Reads PART records: massless tracers (MASSLESS), liquid droplets (SPEC_ID, DIAMETER) and solid
 * particles (SURF_ID). A particle of none of these kinds stays an additional record.
 */
public class PartParser extends AFDSObjParser {
    public PartParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("PART");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        boolean massless = rec.getBoolean("MASSLESS", false);
        String specId = rec.getString("SPEC_ID", false);
        String surfId = rec.getString("SURF_ID", false);
        // The order of checks is MASSLESS, then SURF_ID, then SPEC_ID. A record with both SURF_ID
        // and SPEC_ID becomes solid and its species is not set, and a MASSLESS record ignores
        // both.
        Particle.Type type = massless ? Particle.Type.TRACER
            : surfId != null ? Particle.Type.SOLID : specId != null ? Particle.Type.LIQUID : null;
        if (type == null)
            return false;
        Particle p = new Particle(rec.getString("ID", true), type, new Output(1), null);
        if (type == Particle.Type.LIQUID) {
            // The species must already be known when this record is processed; null here fails the
            // record.
            ExSpec spec = getParsingInfo().findObject(ExSpec.class, specId);
            if (spec == null)
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("Unknown species %s."), specId));
            p.setSpecies(spec);
        } else if (type == Particle.Type.SOLID) {
            Surface surf = getParsingInfo().findObject(Surface.class, surfId);
            if (surf == null)
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("Unknown surface %s."), surfId));
            p.setSurface(surf);
        }
        // DIAMETER is applied to tracers and liquids only; a solid particle's diameter is not read
        // here.
        if (type != Particle.Type.SOLID && rec.contains("DIAMETER"))
            p.setDiameter(rec.getUnitDouble("DIAMETER"));
        // STATIC is read only when present, so an absent field leaves the particle's own default.
        if (rec.contains("STATIC"))
            p.setStatic(rec.getBoolean("STATIC", false));
        // the colour stays a custom parameter: the particle's own colour follows its type
        addUnsupportedCustomFDSProps(p, rec);
        addObject(p);
        return true;
    }
}
