package eltabex.io.fds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/**
 * State shared while reading FDS records into a model: the model, the warnings, and the
 * objects made so far by their FDS ids.
 */
public class FDSParsingInfo {
    private final PyroMod d_container;
    private final FDSWarningReport d_warnings;
    /**
     * Several objects may share one FDS id, e.g. when they have different types; findObject picks
     * by type.
     */
    private final Map<String, List<IPyroObject>> d_byId = new HashMap<>();
    private final List<IPyroObject> d_extracted = new ArrayList<>();

    public FDSParsingInfo(PyroMod container, FDSWarningReport warnings) {
        d_container = container;
        d_warnings = warnings;
    }

    public PyroMod getContainer() { return d_container; }

    public FDSWarningReport getWarnings() { return d_warnings; }

    public void addWarning(FDSParseWarning w) { d_warnings.addWarning(w); }

    /** Records an object made from a record, under its FDS id (may be null). */
    public void register(String id, IPyroObject obj) {
        // Every object is listed, even without an id, in the order registered.
        d_extracted.add(obj);
        if (id != null)
            d_byId.computeIfAbsent(id, k -> new ArrayList<>()).add(obj);
    }

    /** @return the objects made so far, in order. */
    public Collection<IPyroObject> getExtractedObjects() { return d_extracted; }

    /** @return the object of that type with that FDS id: first one made while reading, else a named object of the model; or null. */
    public <T extends IPyroObject> T findObject(Class<T> type, String id) {
        if (id == null)
            return null;
        // Objects made during this read take precedence over the model's existing objects with the
        // same name.
        for (IPyroObject o : d_byId.getOrDefault(id, List.of()))
            if (type.isInstance(o))
                return type.cast(o);
        if (d_container == null)
            return null;
        // Falls back to the model's named objects, matching names exactly and case-sensitively.
        List<T> found = Hierarchy.flatten(d_container.getMembers(), type,
                o -> o instanceof INamed n && id.equals(n.getName()));
        return found.isEmpty() ? null : found.get(0);
    }
}
