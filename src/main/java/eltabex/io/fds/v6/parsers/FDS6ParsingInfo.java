package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSWarningReport;
import eltabex.io.fds.v6.FDS6QuantityMap;

import thunderheadeng.units.UnitDouble;

/**
 * State of reading one FDS 6 input: besides the model and warnings, the RAMP records by id (and
 * which of them objects used), the quantity names, and a model whose objects records may refer to.
 */
public class FDS6ParsingInfo extends FDSParsingInfo {
    private final PyroMod d_refModel;
    private final Map<String, List<FDSParseRecord>> d_ramps = new LinkedHashMap<>();
    /**
     * Ramp ids that objects used. Used RAMP records are not kept as additional records.
     */
    private final Set<String> d_usedRamps = new HashSet<>();
    /**
     * A counter per name base, for nextName.
     */
    private final Map<String, Integer> d_nameCounts = new HashMap<>();
    private final FDS6QuantityMap d_quantities = new FDS6QuantityMap();

    public FDS6ParsingInfo(PyroMod container, FDSWarningReport warnings, PyroMod refModel) {
        super(container, warnings);
        d_refModel = refModel;
    }

    public FDS6QuantityMap getQuantityMap() { return d_quantities; }

    /** Makes a RAMP record known by its ID (points of one ramp share the ID). */
    void addRampRecord(FDSParseRecord rec) {
        // Records without ID are ignored. Points keep their file order.
        String id = rec.getString("ID");
        if (id != null)
            d_ramps.computeIfAbsent(id, k -> new ArrayList<>()).add(rec);
    }

    boolean isRampUsed(String id) { return id != null && d_usedRamps.contains(id); }

    /** @return the RAMP records of an id (marking the ramp used), or null if there are none. */
    List<FDSParseRecord> useRampRecords(String id) {
        List<FDSParseRecord> recs = d_ramps.get(id);
        // Only existing ramps are marked used.
        if (recs != null)
            d_usedRamps.add(id);
        return recs;
    }

    /**
     * @param tUnit the unit of T (seconds for a time ramp)
     * @return the ramp with that id as a time ramp (F is a fraction), or null if none was read
     */
    Ramp buildRamp(String id, Unit<?> tUnit) {
        List<FDSParseRecord> recs = useRampRecords(id);
        if (recs == null)
            return null;
        List<Ramp.Entry> entries = new ArrayList<>();
        for (FDSParseRecord r : recs) {
            Object t = r.get("T");
            Object f = r.get("F");
            // Points whose T or F is not a number are skipped.
            if (t instanceof Number tn && f instanceof Number fn)
                entries.add(new Ramp.Entry(new UnitDouble(tn.doubleValue(), tUnit), new UnitDouble(fn.doubleValue(), Unit.ONE)));
        }
        // Sorted by T, so points may appear in any order in the file.
        entries.sort((a, b) -> Double.compare(a.t.getValueNoUnit(), b.t.getValueNoUnit()));
        // Only the SI.SECOND instance gives a time ramp. Any other T unit gives a heat ramp.
        return new Ramp(entries, tUnit == SI.SECOND ? RampInputs.TIME : RampInputs.HEAT, 28);
    }

    /** @return a name not yet given by this reading, e.g. "Vent01". */
    String nextName(String base) {
        // Counting starts at 1 per base, so "Vent" gives Vent01, then Vent02. From the 100th name
        // on, the number has three digits.
        int n = d_nameCounts.merge(base, 1, Integer::sum);
        return String.format("%s%02d", base, n);
    }

    /**
     * Also finds the predefined surfaces and species by their FDS ids, and the objects of the
     * reference model.
     */
    @Override
    public <T extends IPyroObject> T findObject(Class<T> type, String id) {
        T found = super.findObject(type, id);
        // A null id stops here, before the name match below.
        if (found != null || id == null)
            return found;
        // Predefined surfaces are looked up only when a container model exists.
        if (type.isAssignableFrom(Surface.class) && PredefSurf.fromName(id) != null && getContainer() != null) {
            Surface s = getContainer().getSurfaceMgr().get(PredefSurf.fromName(id));
            if (type.isInstance(s))
                return type.cast(s);
        }
        if (type.isAssignableFrom(ExSpec.class) && ExSpecList.isPredefinedSpecies(id)) {
            ExSpec s = ExSpecList.getPredefinedSpecies(id);
            if (type.isInstance(s))
                return type.cast(s);
        }
        // Searched last, and only when it differs from the model being filled. The first object
        // with that name is returned.
        if (d_refModel != null && d_refModel != getContainer()) {
            List<T> list = Hierarchy.flatten(d_refModel.getMembers(), type, o -> o instanceof INamed n && id.equals(n.getName()));
            if (!list.isEmpty())
                return list.get(0);
        }
        return null;
    }
}
