/*
 * Translates quantity names from simulation input files into app quantities and back again. The
 * constructor builds all lookup tables once from the Quantity enum. Quantities without arguments
 * get single-valued entries. Quantities that need objects (species, particles, materials, HVAC
 * ducts or nodes, controls) become ordered candidate lists. Flow quantities are keyed by the name
 * of a non-integrated partner quantity. Parsing tries the candidates in order, resolving each
 * required id through FDSParsingInfo, and falls back to the argument-free entry; rendering goes
 * back through d_pyroToFDSMap and writes the object ids into the record's id fields.
 */
package eltabex.io.fds.v6;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.io.TeciLogging;

/** Maps between the quantity names used in FDS input files and the
 * quantities used within the app.
 *
 * We could treat FDS quantities as the strings that they
 * appear as within model files.  However, it makes sense to have a
 * unified model in the app to refer to them.
 */
public class FDS6QuantityMap {
    /**
     * Used only by putName, to report a name that is mapped a second time.
     */
    private static final Logger LOGGER = Logger.getLogger(FDS6QuantityMap.class.getSimpleName());

    /** Name used to identify control devices. */
    public static final String CONTROL = "CONTROL";

    /** Legacy quantity name. */
    public static final String SPOT_OBSCURATION = "spot obscuration";

    /** For rendering. */
    private final Map<Quantity, String> d_pyroToFDSMap = new HashMap<>();

    /** E.g., device quantity, "PRESSURE_COEFFICIENT", maps to Quantity.PRESSURE_COEFFICIENT. */
    private final Map<String, IQuantity> d_fdsToPyroPredefMap = new HashMap<>();

    /** Quantities with arguments.  These are kept in a list because
    several quantities may share the same FDS name. */
    private final Map<String, List<Quantity>> d_fdsToPyroObjMap = new HashMap<>();

    /** Non-integrated FDS names of flow quantities without arguments. */
    private final Map<String, IQuantity> d_fdsToPyroPredefFlowMap = new HashMap<>();

    /** Non-integrated FDS names of flow quantities with arguments, e.g., the name of
    Quantity.SPEC_MASS_FLUX_X maps to Quantity.SPEC_MASS_FLOW_X. */
    private final Map<String, List<Quantity>> d_fdsToPyroObjFlowMap = new HashMap<>();

    /** For parsing/rendering legacy flow quantities. */
    private final Map<Quantity, Map<Byte, Quantity>> d_legacyFlowMap = new HashMap<>();

    /** Construct the map of legacy flow quantities. */
    private void constructLegacyFlowMap() {

        /* Per-plane replacements for each legacy flow quantity. */

        final Map<Byte, Quantity> volGas = new HashMap<>();
        // Byte keys 0, 1 and 2 pick the _X, _Y and _Z replacement, so VOLUME_FLOW on plane 1
        // becomes VOLUME_FLOW_Y.
        volGas.put((byte) 0, Quantity.VOLUME_FLOW_X);
        volGas.put((byte) 1, Quantity.VOLUME_FLOW_Y);
        volGas.put((byte) 2, Quantity.VOLUME_FLOW_Z);

        final Map<Byte, Quantity> volSolid = new HashMap<>();
        // The wall variants ignore the plane: all three keys give the same quantity.
        volSolid.put((byte) 0, Quantity.VOLUME_FLOW_BOUNDARY);
        volSolid.put((byte) 1, Quantity.VOLUME_FLOW_BOUNDARY);
        volSolid.put((byte) 2, Quantity.VOLUME_FLOW_BOUNDARY);

        final Map<Byte, Quantity> massGas = new HashMap<>();
        massGas.put((byte) 0, Quantity.NOSPEC_MASS_FLOW_X);
        massGas.put((byte) 1, Quantity.NOSPEC_MASS_FLOW_Y);
        massGas.put((byte) 2, Quantity.NOSPEC_MASS_FLOW_Z);

        final Map<Byte, Quantity> massSolid = new HashMap<>();
        massSolid.put((byte) 0, Quantity.NOSPEC_MASS_FLOW);
        massSolid.put((byte) 1, Quantity.NOSPEC_MASS_FLOW);
        massSolid.put((byte) 2, Quantity.NOSPEC_MASS_FLOW);

        final Map<Byte, Quantity> heatGas = new HashMap<>();
        heatGas.put((byte) 0, Quantity.ENTHALPY_FLOW_X);
        heatGas.put((byte) 1, Quantity.ENTHALPY_FLOW_Y);
        heatGas.put((byte) 2, Quantity.ENTHALPY_FLOW_Z);

        final Map<Byte, Quantity> heatSolid = new HashMap<>();
        heatSolid.put((byte) 0, Quantity.ENTHALPY_FLOW_WALL);
        heatSolid.put((byte) 1, Quantity.ENTHALPY_FLOW_WALL);
        heatSolid.put((byte) 2, Quantity.ENTHALPY_FLOW_WALL);

        /* Map each legacy mass/heat/volume flow quantity to its per-plane replacements. */
        d_legacyFlowMap.put(Quantity.VOLUME_FLOW,       volGas);
        d_legacyFlowMap.put(Quantity.VOLUME_FLOW_WALL,  volSolid);
        d_legacyFlowMap.put(Quantity.MASS_FLOW,         massGas);
        d_legacyFlowMap.put(Quantity.MASS_FLOW_WALL,    massSolid);
        d_legacyFlowMap.put(Quantity.HEAT_FLOW,         heatGas);
        d_legacyFlowMap.put(Quantity.HEAT_FLOW_WALL,    heatSolid);
    }

    /** Legacy FDS names that are also accepted for a quantity. */
    private static Stream<String> getLegacyNames(Quantity q) {
        // Only the listed quantities have an extra accepted name; every other quantity yields an
        // empty stream, so the constructor registers just its fdsName. These names are parsed but
        // never rendered, because the map methods render only the first name in the list, and the
        // constructor puts fdsName first.
        Stream stream = switch (q) {
        case ABSORPTION_COEFFICIENT
            -> Stream.of("ABSORPTION_COEFFICIENT");
        case EXTINCTION_COEFFICIENT
            -> Stream.of("extinction coefficient");
        case MIXTURE_FRACTION
            -> Stream.of("MIXTURE_FRACTION");
        case VISIBILITY
            -> Stream.of("visibility");
        case ADIABATIC_SURFACE_TEMPERATURE
            -> Stream.of("ADIABATIC_SURFACE_TEMPERATURE");
        case BACK_WALL_TEMPERATURE
            -> Stream.of("BACK_WALL_TEMPERATURE");
        case BURNING_RATE
            -> Stream.of("BURNING_RATE");
        case CONVECTIVE_FLUX
            -> Stream.of("CONVECTIVE_FLUX");
        case GAUGE_HEAT_FLUX
            -> Stream.of("GAUGE_HEAT_FLUX");
        case HEAT_FLUX
            -> Stream.of("HEAT_FLUX");
        case HEAT_TRANSFER_COEFFICIENT
            -> Stream.of("HEAT_TRANSFER_COEFFICIENT");
        case INCIDENT_HEAT_FLUX
            -> Stream.of("INCIDENT_HEAT_FLUX");
        case INSIDE_WALL_TEMPERATURE
            -> Stream.of("INSIDE_WALL_TEMPERATURE");
        case NORMAL_VELOCITY
            -> Stream.of("NORMAL_VELOCITY");
        case PRESSURE_COEFFICIENT
            -> Stream.of("PRESSURE_COEFFICIENT");
        case RADIATIVE_FLUX
            -> Stream.of("RADIATIVE_FLUX");
        case WALL_TEMPERATURE
            -> Stream.of("WALL_TEMPERATURE");
        case WALL_THICKNESS
            -> Stream.of("WALL_THICKNESS");
        case PATH_OBSCURATION
            -> Stream.of("path obscuration");
        case CHEMISTRY_ITER
            -> Stream.of("CHEMISTRY SUBITERATIONS");
        default -> Stream.empty();
        };
        return stream;
    }

    /** Set up lookup maps based on quantity definitions. */
    public FDS6QuantityMap() {
        // Quantities with a blank fdsName are not registered by this loop, though the flow
        // mappings below can still give some of them a name.
        for(final Quantity quantity : Quantity.values()) {
            if (!quantity.fdsName.isBlank()) {
                // Example: PATH_OBSCURATION yields a list of its fdsName followed by "path
                // obscuration", so getFirst() later picks fdsName as the rendered text.
                final var names = Stream.concat(Stream.of(quantity.fdsName), getLegacyNames(quantity));
                final List<String> namesList = names.toList();
                // A quantity that takes objects joins a candidate list, because several such
                // quantities can share one name; an argument-free quantity gets a single entry.
                if (quantity.getNumArgs() > 0) { mapObj(quantity, namesList); }
                else                           { mapPredef(quantity, namesList); }
            }
        }

        // FLOW_PREDEF
        mapFlowPredef(Quantity.VOLUME_FLOW_X,           Quantity.U_VELOCITY);
        // Each mapFlowPredef call keys the flow quantity by the fdsName of its partner.
        // VOLUME_FLOW_X, for example, is found under U_VELOCITY's name, but only in the flow maps,
        // so parseQuantity on that name still yields U_VELOCITY.
        mapFlowPredef(Quantity.VOLUME_FLOW_Y,           Quantity.V_VELOCITY);
        mapFlowPredef(Quantity.VOLUME_FLOW_Z,           Quantity.W_VELOCITY);
        mapFlowPredef(Quantity.VOLUME_FLOW_BOUNDARY,    Quantity.NORMAL_VELOCITY);
        mapFlowPredef(Quantity.ENTHALPY_FLOW_X,         Quantity.ENTHALPY_FLUX_X);
        mapFlowPredef(Quantity.ENTHALPY_FLOW_Y,         Quantity.ENTHALPY_FLUX_Y);
        mapFlowPredef(Quantity.ENTHALPY_FLOW_Z,         Quantity.ENTHALPY_FLUX_Z);
        mapFlowPredef(Quantity.ENTHALPY_FLOW_WALL,      Quantity.ENTHALPY_FLUX_WALL);
        // These calls run after the loop above. If a flow quantity also has its own fdsName, its
        // entry in d_pyroToFDSMap is replaced here by the partner's name.
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW,        Quantity.NOSPEC_MASS_FLUX);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_WALL,   Quantity.NOSPEC_MASS_FLUX_WALL);
        mapFlowPredef(Quantity.NOSPEC_TOTAL_MASS_FLOW_WALL, Quantity.NOSPEC_TOTAL_MASS_FLUX_WALL);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X,                  Quantity.NOSPEC_MASS_FLUX_X);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y,                  Quantity.NOSPEC_MASS_FLUX_Y);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z,                  Quantity.NOSPEC_MASS_FLUX_Z);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X_TOTAL,            Quantity.NOSPEC_MASS_FLUX_X_TOTAL);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y_TOTAL,            Quantity.NOSPEC_MASS_FLUX_Y_TOTAL);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z_TOTAL,            Quantity.NOSPEC_MASS_FLUX_Z_TOTAL);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X_ADVECTIVE,        Quantity.NOSPEC_MASS_FLUX_X_ADVECTIVE);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y_ADVECTIVE,        Quantity.NOSPEC_MASS_FLUX_Y_ADVECTIVE);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z_ADVECTIVE,        Quantity.NOSPEC_MASS_FLUX_Z_ADVECTIVE);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X_DIFFUSIVE,        Quantity.NOSPEC_MASS_FLUX_X_DIFFUSIVE);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y_DIFFUSIVE,        Quantity.NOSPEC_MASS_FLUX_Y_DIFFUSIVE);
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z_DIFFUSIVE,        Quantity.NOSPEC_MASS_FLUX_Z_DIFFUSIVE);

        // FLOW_OBJ
        mapFlowObj(Quantity.SPEC_MASS_FLOW,    Quantity.SPEC_MASS_FLUX);
        // Flow quantities that need a species are appended to candidate lists in the same way,
        // keyed by the flux quantity's name.
        mapFlowObj(Quantity.SPEC_MASS_FLOW_WALL, Quantity.SPEC_MASS_FLUX_WALL);
        mapFlowObj(Quantity.SPEC_TOTAL_MASS_FLOW_WALL, Quantity.SPEC_TOTAL_MASS_FLUX_WALL);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_X,           Quantity.SPEC_MASS_FLUX_X);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Y,           Quantity.SPEC_MASS_FLUX_Y);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Z,           Quantity.SPEC_MASS_FLUX_Z);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_X_TOTAL,     Quantity.SPEC_MASS_FLUX_X_TOTAL);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Y_TOTAL,     Quantity.SPEC_MASS_FLUX_Y_TOTAL);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Z_TOTAL,     Quantity.SPEC_MASS_FLUX_Z_TOTAL);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_X_ADVECTIVE, Quantity.SPEC_MASS_FLUX_X_ADVECTIVE);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Y_ADVECTIVE, Quantity.SPEC_MASS_FLUX_Y_ADVECTIVE);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Z_ADVECTIVE, Quantity.SPEC_MASS_FLUX_Z_ADVECTIVE);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_X_DIFFUSIVE, Quantity.SPEC_MASS_FLUX_X_DIFFUSIVE);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Y_DIFFUSIVE, Quantity.SPEC_MASS_FLUX_Y_DIFFUSIVE);
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Z_DIFFUSIVE, Quantity.SPEC_MASS_FLUX_Z_DIFFUSIVE);

        /* Set up legacy flow map. */
        constructLegacyFlowMap();

        /* Where several quantities share an FDS name, sort them so that those
        with the most arguments are tried first. */
        final Consumer<Map<String, List<Quantity>>> sortLookupMapQuants = map ->
            map.values().forEach(list -> {
                // A single candidate needs no ordering.
                if (list.size() == 1) return;
                // Sorts by required-object count, largest first. List.sort is stable, so equal
                // counts keep their insertion order, which is enum order for d_fdsToPyroObjMap.
                // For example, a candidate needing a species and a material is tried before one
                // needing only a species.
                list.sort((q1, q2) -> -Integer.compare(q1.requiredTypes.length, q2.requiredTypes.length));});
        // Both candidate maps must be sorted before any parse, since tryParseObjQuantity returns
        // the first candidate it can build.
        sortLookupMapQuants.accept(d_fdsToPyroObjFlowMap);
        sortLookupMapQuants.accept(d_fdsToPyroObjMap);
    }

    /**
     * Registers the quantity under every accepted name and renders it with the first name, which
     * is fdsName for every call the constructor makes.
     */
    private void mapObj(final Quantity quantity, final List<String> fdsNames) {
        for (final String fdsName : fdsNames) {
            putObjName(this.d_fdsToPyroObjMap, fdsName, quantity);
        }
        this.d_pyroToFDSMap.put(quantity, fdsNames.getFirst());
    }

    /**
     * Keys and renders a flow quantity with arguments by its partner's fdsName. The assertion
     * rejects a quantity mapped onto itself.
     */
    private void mapFlowObj(final Quantity quantity, final Quantity nonIntegrated) {
        assert quantity != nonIntegrated;
        String fdsName = nonIntegrated.fdsName;
        putObjName(this.d_fdsToPyroObjFlowMap, fdsName, quantity);
        this.d_pyroToFDSMap.put(quantity, fdsName);
    }

    /**
     * Creates the argument-free instance once, so every parse of these names returns that same
     * IQuantity object.
     */
    private void mapPredef(final Quantity quantity, final List<String> fdsNames) {
        assert (quantity.getNumArgs() == 0);
        mapPredef(quantity.create(), fdsNames);
    }

    /**
     * A name that is already present is overwritten through putName.
     */
    private void mapPredef(final IQuantity quantity, final List<String> fdsNames) {
        for (final String fdsName : fdsNames) {
            putName(this.d_fdsToPyroPredefMap, fdsName, quantity);
        }
        // This guard keeps d_pyroToFDSMap limited to argument-free quantities; the constructor
        // only ever passes such quantities here.
        if (quantity.get().getNumArgs() == 0) {
            this.d_pyroToFDSMap.put(quantity.get(), fdsNames.getFirst());
        }
    }

    private void mapFlowPredef(final Quantity quantity, final Quantity nonIntegrated) {
        assert (quantity.getNumArgs() == 0);
        mapFlowPredef(quantity.create(), nonIntegrated);
    }

    /**
     * The parse key is the partner's fdsName, not the flow quantity's own name. If two flow
     * quantities share a partner, the later one replaces the earlier in the map.
     */
    private void mapFlowPredef(IQuantity quantity, Quantity nonIntegrated) {
        assert quantity.get() != nonIntegrated;
        String fdsName = nonIntegrated.fdsName;
        putName(this.d_fdsToPyroPredefFlowMap, fdsName, quantity);
        if (quantity.get().getNumArgs() == 0)
            this.d_pyroToFDSMap.put(quantity.get(), fdsName);
    }

    /** Maps the name to the quantity, logging if the name was already mapped. */
    private void putName(Map<String, IQuantity> map, String fdsName, IQuantity q) {
        // HashMap.put replaces the old value, so after this log line only the newest quantity is
        // reachable under fdsName.
        if (map.containsKey(fdsName)) {
            TeciLogging.log(LOGGER, Level.INFO,
                "[Quantity: %s] Duplicate FDS name. '%s' is already mapped to Quantity:'%s'. Quantity:'%s' will be added as another possible quantity.",
                q.get().name, fdsName, map.get(fdsName).get().name, q.get().name);
        }
        map.put(fdsName, q);
    }

    /** Adds the quantity to the list of quantities for the name. */
    private void putObjName(Map<String, List<Quantity>> map, String fdsName, Quantity q) {
        // Unlike putName, this keeps duplicates: each quantity is appended to the name's list. The
        // capacity of 3 only sizes the new list.
        map.computeIfAbsent(fdsName, (n) -> new ArrayList<>(3)).add(q);
    }

    /** @param quantKey required key, not null
        @param partIdKey optional key, can be NULL
        @return NULL when the record has no quantity and none is required */
    public IQuantity parseFlowQuantity(FDSParsingInfo parseInfo,
                                       FDSParseRecord rec,
                                       String quantKey,
                                       String partIdKey,
                                       String specIdKey,
                                       String matIdKey,
                                       String ductIdKey,
                                       String nodeIdKey,
                                       String controlIdKey,
                                       boolean quantityRequired) throws FDSRecordFormatException {
        // A null string means the record lacks the quantity field; with quantityRequired false,
        // the method returns null instead of throwing.
        String quantName = rec.getString(quantKey);
        if (quantName == null) {
            if (quantityRequired) throw new FDSRecordFormatException(rec, Intl.intl("Quantity missing."));
            return null;
        }
        // A null key means the caller has no field for that object type. The id then stays null,
        // and any candidate needing that type counts as unsupplied.
        Object partId = partIdKey == null ? null : rec.get(partIdKey);
        Object specId = specIdKey == null ? null : rec.get(specIdKey);
        Object matId  = matIdKey  == null ? null : rec.get(matIdKey);
        Object ductId = ductIdKey == null ? null : rec.get(ductIdKey);
        Object nodeId = nodeIdKey == null ? null : rec.get(nodeIdKey);
        Object controlId = controlIdKey == null ? null : rec.get(controlIdKey);

        // Delegates to the name-based overload, which searches only the two flow maps.
        return parseFlowQuantity(parseInfo, rec, quantName, partId, specId, matId, ductId, nodeId, controlId);
    }

    /** @return NULL when the record has no quantity and none is required */
    public IQuantity parseQuantity(FDSParsingInfo parseInfo,
                                   FDSParseRecord rec,
                                   String quantKey,
                                   String partIdKey,
                                   String specIdKey,
                                   String matIdKey,
                                   String ductIdKey,
                                   String nodeIdKey,
                                   String controlIdKey,
                                   boolean quantityRequired) throws FDSRecordFormatException {
        // Same steps as the keyed flow variant, but the name-based overload also tries species and
        // material names and throws when nothing matches.
        String quantName = rec.getString(quantKey);
        if (quantName == null) {
            if (quantityRequired) throw new FDSRecordFormatException(rec, Intl.intl("Quantity missing."));
            return null;
        }
        Object partId = partIdKey == null ? null : rec.get(partIdKey);
        Object specId = specIdKey == null ? null : rec.get(specIdKey);
        Object matId = matIdKey == null ? null : rec.get(matIdKey);
        Object ductId = ductIdKey == null ? null : rec.get(ductIdKey);
        Object nodeId = nodeIdKey == null ? null : rec.get(nodeIdKey);
        Object controlId = controlIdKey == null ? null : rec.get(controlIdKey);

        return parseQuantity(parseInfo, rec, quantName, partId, specId, matId, ductId, nodeId, controlId);
    }

    /** Looks the name up among the flow quantities. */
    public IQuantity parseFlowQuantity(FDSParsingInfo parseInfo, FDSParseRecord rec, String quantName, Object partId, Object specId, Object matId, Object ductId, Object nodeId, Object controlId) throws FDSRecordFormatException {
        // The static getter also reads a flow map, so a name absent from both flow maps returns
        // null instead of throwing.
        return parseMappedQuantity(parseInfo, rec, quantName, partId, specId, matId,
                ductId, nodeId, controlId, key -> d_fdsToPyroObjFlowMap.getOrDefault(key, List.of()).stream(),
                key -> (IQuantity) d_fdsToPyroPredefFlowMap.get(key));
    }

    /**
     * Shared by both lookups; the two getters decide which maps are searched. tryParseObjQuantity
     * throws for a candidate whose objects are partly supplied or not found. When it returns null,
     * the static getter is applied once more and its result, possibly null, is returned.
     */
    public IQuantity parseMappedQuantity(FDSParsingInfo parseInfo, FDSParseRecord rec,
                                       String quantName, Object partId, Object specId,
                                       Object matId, Object ductId, Object nodeId,
                                       Object controlId,
                                       final Function<String, ? extends Stream<Quantity>> objGetter,
                                       final Function<String, IQuantity> staticGetter)
                                       throws FDSRecordFormatException {
        IQuantity quantity = tryParseObjQuantity(parseInfo, rec, quantName, partId, specId, matId, ductId, nodeId, controlId, objGetter, staticGetter);
        if (quantity != null) return quantity;
        return staticGetter.apply(quantName);
    }

    /** Looks the name up among the quantities, then among species and materials. */
    public IQuantity parseQuantity(FDSParsingInfo parseInfo, FDSParseRecord rec, String quantName, Object partId, Object specId, Object matId, Object ductId, Object nodeId, Object controlId) throws FDSRecordFormatException {
        // The quantity maps are searched first, so a name that is both a quantity name and a
        // species id resolves as the quantity.
        IQuantity quantity = parseMappedQuantity(parseInfo, rec, quantName, partId, specId,
                matId, ductId, nodeId, controlId, key -> d_fdsToPyroObjMap.getOrDefault(key, List.of()).stream(),
                key -> (IQuantity) d_fdsToPyroPredefMap.get(key));
        if (quantity != null) return quantity;

        // A quantity named after a species is its mass fraction
        ExSpec spec = parseInfo.findObject(ExSpec.class, quantName);
        // Example: a record whose quantity text equals the id of a defined species, say "SOOT",
        // becomes SPEC_MASS_FRACTION of that species.
        if (spec != null) return Quantity.SPEC_MASS_FRACTION.create(spec);

        // A quantity named after a material is its density
        Material mat = parseInfo.findObject(Material.class, quantName);
        // renderQuantity writes this case back using the material's name rather than a map entry.
        if (mat != null) return Quantity.MATL_DENSITY.create(mat);

        // Reached only when no map, species or material matches; an error from a rejected
        // candidate would already have been thrown by tryParseObjQuantity.
        throw new FDSRecordFormatException(rec, String.format(Intl.intl("Unknown quantity: %s"), quantName));
    }

    /**
     * Walks the candidates for quantName in their sorted order and returns the first one whose
     * required objects can all be resolved from the supplied ids.
     */
    private static IQuantity tryParseObjQuantity(FDSParsingInfo parseInfo,
                                                        FDSParseRecord rec,
                                                        String quantName,
                                                        Object partId,
                                                        Object specId,
                                                        Object matId,
                                                        Object ductId,
                                                        Object nodeId,
                                                        Object controlId,
                                                        final Function<String, ? extends Stream<Quantity>> objGetter,
                                                        final Function<String, IQuantity> staticGetter)
                                                        throws FDSRecordFormatException {

        // Determine whether its particle, spec, mat, etc. are supplied.
        // If an object is missing, we continue to the next Quantity.
        FDSRecordFormatException[] exc = new FDSRecordFormatException[] {null};
        // One-element arrays let the lambda below update these values, since a lambda can only
        // capture effectively final locals. exc keeps only the first error across all candidates.
        boolean[] allArgsMissing = new boolean[] { true };

        // The stream is lazy and findFirst ends it, so no later candidate is examined once one is
        // built.
        final Optional<? extends ObjectQuantity> foundObjQuant = objGetter.apply(quantName)
            .map(objQuantity -> {

                // If an object is missing, we continue to the next Quantity.
                final List<String> missingTypes = new ArrayList<>();
                final List<IPyroObject> objects = new ArrayList<>(objQuantity.getNumArgs());
                // Walks requiredTypes in runs of equal type: count is the run length and m jumps
                // past each run. Example: [ExSpec, ExSpec, Material] gives m=0 with count=2, then
                // m=2 with count=1.
                for (int m = 0, count; m < objQuantity.getNumArgs(); m += count) {

                    // Gather its particle, spec, mat, etc.
                    final Class<? extends IPyroObject> type = objQuantity.requiredTypes[m];
                    count = 1;
                    for (int n = m + 1; n < objQuantity.getNumArgs() && objQuantity.requiredTypes[n].equals(type); n++) {
                        count++;
                    }
                    // One id value serves the whole run, chosen by object type through getObjVal.
                    final Object ids = getObjVal(type, partId, specId, matId, ductId, nodeId, controlId);
                    for (int n = 0; n < count; n++) {
                        // An unsupplied id adds a null placeholder and a category name, so the
                        // candidate is rejected once the run loop ends.
                        if (ids == null) { // A particle, spec, mat, etc. was not supplied

                            // Category name, e.g., "material", for meaningful error message
                            final String typeDesc = TVEntryPoints.ep(type).getCategoryName(null);
                            missingTypes.add(typeDesc);
                            objects.add(null);
                            continue;
                        }
                        // A String is reused for every position in the run, while a List is
                        // indexed by n. With a two-species run, specId ["A","B"] gives A then B,
                        // and specId "A" gives A for both positions.
                        final String id = ids instanceof String ? (String) ids : ((List<String>) ids).get(n);
                        // A particle, spec, mat, etc. was supplied, but if it does not
                        // exist, remember the exception.
                        try {
                            // typeFilters is indexed by the absolute argument position m + n,
                            // matching requiredTypes.
                            final IPyroObject obj = findObject(parseInfo, rec, type, objQuantity.typeFilters[m  + n], id, quantName);
                            objects.add(obj);
                        } catch (FDSRecordFormatException e) {
                            // A failed lookup also counts as missing, so a candidate that names an
                            // undefined object is skipped and the next one is tried. The error is
                            // kept in case no candidate succeeds.
                            if (exc[0] == null) exc[0] = e;

                            // Category name, e.g., "material", for meaningful error message
                            final String typeDesc = TVEntryPoints.ep(type).getCategoryName(null);
                            missingTypes.add(typeDesc);
                            continue;
                        }
                    }
                }

                if (!missingTypes.isEmpty()) {
                    // The flag stays true only while every rejected candidate lacked all of its
                    // arguments. Example: a candidate needing a species and a material, with only
                    // the species given, has 1 of 2 missing, so the flag becomes false.
                    allArgsMissing[0] &= missingTypes.size() == objQuantity.requiredTypes.length;
                    // Only the first missing category appears in the message.
                    final String typeDesc = missingTypes.get(0);
                    final String msg = String.format(Intl.intl("Use of quantity, %1$s, requires a %2$s to be specified."),
                                                     quantName, typeDesc);
                    if (exc[0] == null) exc[0] = new FDSRecordFormatException(rec, msg);
                    return null;
                }

                assert objects.size() == objQuantity.requiredTypes.length;
                // The objects are passed in requiredTypes order, one per argument position.
                return objQuantity.create(objects.toArray(new IPyroObject[objects.size()]));
            })
            .filter(quant -> quant != null)
            .findFirst();

        if (foundObjQuant.isPresent()) {
            return foundObjQuant.get();
        }
        // If none of the objects were supplied, we'll just use the
        // predef quantity (Which has numArgs == 0). If some of the objects were supplied,
        // we'll let the exception tell the missing objects.
        final IQuantity staticQuantity = staticGetter.apply(quantName);
        // The argument-free entry is used only if no rejected candidate had some of its objects. A
        // record with no ids at all falls back here, and so does an empty candidate list, which
        // leaves the flag true.
        if (staticQuantity != null && allArgsMissing[0]) {
            return staticQuantity;
        }
        // exc is set whenever a candidate was rejected, so reaching the null return means there
        // were no candidates and no static entry.
        if (exc[0] != null) throw exc[0];
        return null;
    }

    /**
     * Resolves id to an object of the given type, then applies the candidate's filter. Either
     * failure becomes a record error naming the category, the id and the quantity.
     */
    private static IPyroObject findObject(FDSParsingInfo parseInfo, final FDSParseRecord rec, final Class type, final Predicate filter, final String id, final String quantName) throws FDSRecordFormatException {
        final String typeDesc = TVEntryPoints.ep(type).getCategoryName(null);
        final IPyroObject obj = parseInfo.findObject(type, id);
        if (obj == null) { // The named object was not defined.
            final String msg = String.format(Intl.intl("Could not find %1$s, %2$s, needed for quantity, %3$s."), typeDesc, id, quantName);
            throw new FDSRecordFormatException(rec, msg);
        }
        if (!filter.test(obj)) {
            // The message shows the filter through its toString, so this text depends on how the
            // predicate is implemented.
            final String msg = String.format(Intl.intl("Invalid %1$s for quantity, %2$s: %3$s"), typeDesc, quantName, filter.toString());
            throw new FDSRecordFormatException(rec, msg);
        }
        return obj;
    }

    /** @param quantKey required key, not null
      * @param partIdKey optional key, can be NULL */
    public void renderQuantity(FDSRenderRecord rec,
                               String quantKey,
                               String partIdKey,
                               String specIdKey,
                               String matIdKey,
                               String ductIdKey,
                               String nodeIdKey,
                               String controlIdKey,
                               IQuantity msr) {
        // A null quantity writes nothing to the record.
        if (msr == null) return;
        // Material density is written as the material's name, the form that parseQuantity's
        // material fallback reads.
        if (msr.get() == Quantity.MATL_DENSITY) {
            rec.setValue(quantKey, Util.getName(((ObjectQuantity) msr).objects[0]));
            return;
        }
        // Flow quantities are written under their partner's name and other quantities under
        // fdsName; legacy names are never written.
        String quantity = this.d_pyroToFDSMap.get(msr.get());
        assert quantity != null;
        rec.setValue(quantKey, quantity);
        if (msr instanceof ObjectQuantity om) {
            Quantity q = msr.get();
            // Uses the same run grouping as tryParseObjQuantity, so each run of ids goes back to
            // the field it would be parsed from.
            for (int m = 0, count; m < q.getNumArgs(); m += count) {

                // Gather its particle, spec, mat, etc.
                final Class type = q.requiredTypes[m];
                count = 1;
                for (int n = m + 1; n < q.getNumArgs() && q.requiredTypes[n].equals(type); n++) {
                    count++;
                }
                final List<String> ids = new ArrayList<>(count);
                for (int n = 0; n < count; n++) {
                    final IPyroObject obj = om.objects[m + n];
                    ids.add(((INamed) obj).getName());
                }
                // Determine which field key is needed for the particle, spec, mat, etc.
                final String objIdKey = getObjVal(type, partIdKey, specIdKey, matIdKey, ductIdKey, nodeIdKey, controlIdKey);
                if (objIdKey != null && ids.size() > 0) {
                    final FDSRecordSpec.Field fld = rec.getSpec().fields.get(objIdKey);
                    // A list field receives every id in the run, any other field only the first.
                    // Two species render as ["A","B"] in a list field and as "A" in a single
                    // field.
                    final Object objVal = fld instanceof FDSRecordSpec.ListFld ? ids : ids.get(0);
                    rec.setValue(objIdKey, objVal);
                }
            }
        }
    }

    /**
     * Returns base Quantity values for a name: the argument-free match if one exists, otherwise
     * all candidates in sorted order, otherwise an empty stream. The flow maps are not consulted.
     */
    public Stream<Quantity> getQuantity(String quantityName) {
        IQuantity predef = this.d_fdsToPyroPredefMap.get(quantityName);
        if (predef != null) return Stream.of(predef.get());
        return this.d_fdsToPyroObjMap.getOrDefault(quantityName, List.of()).stream();
    }

    /**
     * Returns null for a quantity that has no rendered name.
     */
    public String getFDSName(Quantity msr) {
        return this.d_pyroToFDSMap.get(msr);
    }

    /**
     * The type is tested against each class in turn, and the first assignable match wins; any
     * other type yields null. Parsing passes ids and rendering passes field keys, which is why the
     * method is generic in T.
     */
    private static <T> T getObjVal(final Class<?> type, final T part, final T spec, final T mat, final T duct, final T node, final T device) {
        if (ExSpec.class.isAssignableFrom(type)) return spec;
        if (Particle.class.isAssignableFrom(type)) return part;
        if (Material.class.isAssignableFrom(type)) return mat;
        if (HvacNode.class.isAssignableFrom(type)) return node;
        if (HvacDuct.class.isAssignableFrom(type)) return duct;
        if (ControlBridge.class.isAssignableFrom(type)) return device;
        return null;
    }

    /** Whether the name starts with the name of a legacy mass, heat or volume flow quantity. */
    public static boolean isLegacyFlowQuantity(final String quant) {
        // A prefix test on the raw text, so any name that begins with one of the three legacy
        // names, including the exact name, returns true.
        return (quant.startsWith(Quantity.MASS_FLOW.fdsName) ||
                quant.startsWith(Quantity.HEAT_FLOW.fdsName) ||
                quant.startsWith(Quantity.VOLUME_FLOW.fdsName));
    }

    /** Whether the name is mapped to a flow quantity. */
    public boolean isFlowMeasureQuantity(final String quant) {
        // The keys are partner names, so a name counts as a flow measure when some flow quantity
        // was registered under it, for example U_VELOCITY's fdsName.
        return this.d_fdsToPyroObjFlowMap.containsKey(quant) || this.d_fdsToPyroPredefFlowMap.containsKey(quant);
    }

    /** Replacement quantity for a legacy flow quantity on the given plane. */
    public Quantity convertLegacyFlowQuantity(final Quantity legQ, final byte plane) {
        // Example: (MASS_FLOW, 1) gives NOSPEC_MASS_FLOW_Y, and (HEAT_FLOW_WALL, 2) gives
        // ENTHALPY_FLOW_WALL. A plane outside 0 to 2 gives null. A quantity other than the six
        // legacy ones makes the outer get return null, so the call throws NullPointerException.
        return this.d_legacyFlowMap.get(legQ).get(plane);
    }
}
