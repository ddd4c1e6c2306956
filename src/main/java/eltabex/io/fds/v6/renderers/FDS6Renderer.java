/*
 * Turns a set of model objects into FDS 6 namelist records and writes them, with some side files,
 * next to a chosen input file. renderFileForVersion takes the job name from the file, adds the
 * objects' dependencies, copies their images and runs one Pass, which emits records into an
 * FDSRecordCollector in a fixed group order. writeRecords then prints those records, any
 * unprocessed records and TAIL. Afterwards, preferences decide whether geometry, viewer, view and
 * floor files are written. A Pass keeps the state of one rendering: cached per-type object lists,
 * deferred GEOM obstructions and RAMP entries, the device-to-PROP map, generated control IDs and
 * sets of IDs already written. The static helpers turn unit values, boxes and points into the
 * numbers and lists FDS reads.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import org.apache.commons.io.FilenameUtils;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.Grid;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AOutFlowSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.FlowSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LogicOps;
import eltabex.domain.controls.MathOps;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.BeamDetector;
import eltabex.domain.devices.sprayers.ASprayer;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.devices.statistics.IStatGeom;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.MeshRaster;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.variant.Variant;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.MpiUtil;
import eltabex.io.fds.EnabledFilter;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderRecord.Literal;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.IFDSFieldRenderer;
import eltabex.io.fds.DefaultFieldRenderer;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.FDS6QuantityMap;
import eltabex.io.fds.v6.common.GeomUtil;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Writes the model as an FDS 6 input file. Each object's record is made from its own getters;
 * the object's custom FDS parameters are merged in last, so they override computed values.
 */
public class FDS6Renderer extends FDSRenderer {
    /**
     * Length unit of the model geometry; every coordinate, radius, thickness and slice position is
     * converted to it before it is written.
     */
    private static final Unit<?> M = Geometry.LU;
    private static final Unit<?> CELSIUS = SI.CELSIUS;
    private static final Unit<?> KW_M2 = SI.KILO(SI.WATT).divide(SI.METER.pow(2));
    private static final Unit<?> KJ_KG = SI.KILO(SI.JOULE).divide(SI.KILOGRAM);
    private static final Unit<?> KJ_KG_K = SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN));
    private static final Unit<?> W_M_K = SI.WATT.divide(SI.METER.multiply(SI.KELVIN));
    private static final Unit<?> KG_M3 = SI.KILOGRAM.divide(SI.METER.pow(3));
    /**
     * Unit of RTI, the square root of metre times second, so an RTI kept in other units comes out
     * in (m·s)^½.
     */
    private static final Unit<?> RTI = SI.METER.multiply(SI.SECOND).root(2);
    /**
     * Unit of C_FACTOR, the square root of metres per second.
     */
    private static final Unit<?> C_FACTOR = SI.METER.divide(SI.SECOND).root(2);
    private static final Unit<?> KG_KMOL = SI.KILOGRAM.divide(SI.KILO(SI.MOLE));

    /**
     * Applied only to the dependencies in renderObjects; the objects passed in directly are
     * rendered whether or not they pass it.
     */
    private static final EnabledFilter s_enabled = new EnabledFilter();

    /**
     * Turns a model quantity into QUANTITY and its companion ID keys; shared by every Pass of this
     * renderer.
     */
    private final FDS6QuantityMap d_quantities = new FDS6QuantityMap();
    /**
     * Job name written as CHID in HEAD; set from the file's base name by renderFileForVersion or
     * by setChid, and null until then, in which case getChid falls back.
     */
    private String d_chid;

    public FDS6Renderer(PyroMod model, FDSRenderProps props, RENDER_ORIGIN origin) {
        super(model, props, origin);
    }

    @Override
    protected void renderFileForVersion(File file, Collection<? extends IPyroObject> objs, DepSnapshot deps) throws IOException {
        // The absolute parent directory is used so that copied images and side files land beside
        // the input file even when the file was given by a relative path.
        File dir = file.getAbsoluteFile().getParentFile();
        Filenames names = new Filenames(dir, FilenameUtils.getBaseName(file.getName()));
        d_chid = names.chid;
        PyroMod model = getModel();

        // the textures are on surfaces, which are written as the objects' dependencies
        Set<IPyroObject> withDeps = new LinkedIdentityHashSet<>(objs);
        // Without a dependency snapshot only the objects passed in are searched for images.
        if (deps != null)
            withDeps.addAll(deps.getAllDependedOn());
        // Images are copied before rendering because surf() looks up each texture's copied file
        // name in this map to write TEXTURE_MAP.
        Map<IImage, String> imgs = copyImages(model.getAppearances(), dir, withDeps);
        FDSRecordCollector records = new FDSRecordCollector(getProps());
        // This overload also gets deps, so enabled dependencies (surfaces, materials, species and
        // so on) get their own records in the same collector.
        renderObjects(records, objs, deps, imgs);

        // Written as UTF-8; try-with-resources closes the stream even if writing fails, and
        // writeRecords flushes before that. The model's unprocessed records go just before TAIL.
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            writeRecords(out, records.getRecords(), getProps(), model.getUnprocessedRecords(), true);
        }

        // Read once and handed to writeGeom; the OBST and VENT indexes come from the finished
        // collector, so they match the order in which the records were collected.
        boolean linked = getProps().getLinkPyroGeom();
        if (PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEGE1))
            writeGE1(dir, names.ge1, model, imgs);
        if (PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM))
            writeGeom(dir, names.geom, model, objs, linked, obstIndexes(records), ventIndexes(records), false);
        if (PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITESMVINI))
            write(dir, names.ini, PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEGE1), objs);
        if (PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS))
            writeViews(dir, names.views, model.getViews());
        if (PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEFLOORS))
            writeFloors(dir, names.floors, model.getFloorManager());
    }

    /**
     * @return the FDS text of the records of the objects (without TAIL), e.g. for Edit > Copy FDS;
     *         with deps, also of the objects they use (surfaces, materials, species, ...)
     */
    public String renderText(Collection<? extends IPyroObject> objs, boolean deps) {
        // Renders into a fresh collector with no image names, so no TEXTURE_MAP is written in
        // copied text.
        FDSRecordCollector records = new FDSRecordCollector(getProps());
        renderObjects(records, objs, Collections.emptyMap());
        List<FDSRenderRecord> recs = new ArrayList<>();
        // With deps every collected record is kept. Otherwise only records owned by one of the
        // given objects, or owned by no object, are kept; the contains check uses the collection's
        // own equality.
        if (deps)
            recs.addAll(records.getRecords());
        else
            records.getRecordMap().forEach((owner, list) -> {
                if (owner == null || objs.contains(owner))
                    recs.addAll(list);
            });
        StringWriter text = new StringWriter();
        // No additional records and no TAIL, so the text can be pasted into an existing input
        // file.
        writeRecords(new PrintWriter(text), recs, getProps(), null, false);
        return text.toString();
    }

    /** Writes the records, a blank line between namelist groups, then the additional records and TAIL. */
    public static void writeRecords(PrintWriter out, List<FDSRenderRecord> records, FDSRenderProps props, String additional,
            boolean tail) {
        // The default field renderer formats every value; the props choose number formatting and
        // similar options.
        IFDSFieldRenderer fields = DefaultFieldRenderer.INSTANCE;
        String lastType = null;
        for (FDSRenderRecord rec : records) {
            // A blank line goes in only where the record type changes from the previous record.
            // For example MESH, MESH, OBST, MESH gives a blank line before OBST and again before
            // the last MESH.
            if (lastType != null && !lastType.equals(rec.getType()))
                out.append('\n');
            rec.renderRecord(out, props, fields);
            lastType = rec.getType();
        }
        // Null or blank extra text is skipped; otherwise it is stripped and set off by newlines so
        // it never joins the last record's line.
        if (additional != null && !additional.isBlank()) {
            out.append('\n').append(additional.strip()).append('\n');
        }
        if (tail)
            out.append("\n&TAIL /\n");
        out.flush();
    }

    /** The 1-based index of each obstruction among the OBST records (FDS numbers them in file order). */
    private static Map<IObstruction, List<Integer>> obstIndexes(FDSRecordCollector records) {
        // Every OBST record counts toward n, whatever its owner, so each index is the record's
        // position among all OBST records in the map's iteration order. For example, obstruction A
        // split into two blocks followed by B gives A → [1, 2] and B → [3]. The identity map keeps
        // equal-looking obstructions apart.
        Map<IObstruction, List<Integer>> ixes = new IdentityHashMap<>();
        int n = 0;
        for (Map.Entry<IPyroObject, List<FDSRenderRecord>> e : records.getRecordMap().entrySet())
            for (FDSRenderRecord rec : e.getValue())
                if (rec.getType().equals("OBST")) {
                    n++;
                    if (e.getKey() instanceof IObstruction o)
                        ixes.computeIfAbsent(o, k -> new ArrayList<>()).add(n);
                }
        return ixes;
    }

    /**
     * Same counting as obstIndexes, but a vent keeps only the index of its first VENT record
     * (putIfAbsent), since vent() writes a single record per vent.
     */
    private static Map<Vent, Integer> ventIndexes(FDSRecordCollector records) {
        Map<Vent, Integer> ixes = new IdentityHashMap<>();
        int n = 0;
        for (Map.Entry<IPyroObject, List<FDSRenderRecord>> e : records.getRecordMap().entrySet())
            for (FDSRenderRecord rec : e.getValue())
                if (rec.getType().equals("VENT")) {
                    n++;
                    if (e.getKey() instanceof Vent v)
                        ixes.putIfAbsent(v, n);
                }
        return ixes;
    }

    @Override
    public void renderObjects(IFDSRecordRenderer renderer, Collection<? extends IPyroObject> objs, DepSnapshot deps,
            Map<IImage, String> imgFilenames) {
        // The given objects go in first, and then the dependencies that pass the enabled filter;
        // being a set, an object that is both is rendered once.
        Set<IPyroObject> all = new LinkedIdentityHashSet<>(objs);
        // objects the written ones refer to (surfaces, materials, species, particles, controls...)
        if (deps != null)
            for (IPyroObject o : deps.getAllDependedOn())
                if (s_enabled.test(o))
                    all.add(o);
        // A null image map is replaced by an empty one so surf() can look textures up without a
        // null check.
        new Pass(renderer, all, deps, imgFilenames == null ? Collections.emptyMap() : imgFilenames).run();
    }

    /** One rendering of a set of objects. */
    private class Pass {
        /**
         * Where records go, with their owning object, after add() has merged custom parameters.
         */
        private final IFDSRecordRenderer d_out;
        private final Set<IPyroObject> d_objs;
        private final DepSnapshot d_deps;
        private final Map<IImage, String> d_imgs;
        /**
         * Deferred RAMP entries as {owner, ramp ID, Ramp}; filled by timeFunction, spray() and the
         * fan branch of hvac(), and written by run() after the HVAC records.
         */
        private final List<Object[]> d_ramps = new ArrayList<>();
        /**
         * Obstructions that obst() hands over to be written as GEOM; run() writes them after the
         * INIT records and before the surfaces.
         */
        private final List<IObstruction> d_geoms = new ArrayList<>();
        private final FDSRasterization d_raster;
        /**
         * Filled lazily on the first modelOf call from the dependency snapshot; it stays empty
         * when the pass has no snapshot.
         */
        private final Map<IDevice, IDeviceModel> d_propOf = new IdentityHashMap<>();
        /**
         * One MPI process per mesh, indexed like of(Grid.class); computed on the first mesh that
         * needs it so all meshes share one assignment.
         */
        private int[] d_mpiProcs;
        /**
         * Unique CTRL ID given to each control, so a control reached from several references
         * always gets the same ID.
         */
        private final Map<IControl, String> d_ctrlIds = new IdentityHashMap<>();
        /**
         * Cache behind of(), one list per requested class.
         */
        private final Map<Class<?>, List<?>> d_byType = new HashMap<>();
        /**
         * IDs of controls already written by ctrl(), so a control reached both directly and
         * through a bridge is written once.
         */
        private final Set<String> d_written = new HashSet<>();

        Pass(IFDSRecordRenderer out, Set<IPyroObject> objs, DepSnapshot deps, Map<IImage, String> imgs) {
            d_out = out;
            d_imgs = imgs;
            d_objs = objs;
            d_deps = deps;
            // The rasterizer works on the whole model, since mesh blocks depend on the grids and
            // not only on the objects being written.
            d_raster = new FDSRasterization(getModel());
        }

        /** @return the objects of a type, in order (cached: the object set does not change during a pass). */
        @SuppressWarnings("unchecked")
        private <T> List<T> of(Class<T> type) {
            // The first call for a type filters d_objs and caches the result; later calls share
            // it. The cache is valid because d_objs is not changed during the pass. The order
            // follows d_objs, and the list is read-only so callers cannot disturb the cache.
            return (List<T>) d_byType.computeIfAbsent(type, t -> {
                List<Object> list = new ArrayList<>();
                for (IPyroObject o : d_objs)
                    if (t.isInstance(o))
                        list.add(o);
                return Collections.unmodifiableList(list);
            });
        }

        /**
         * Fixes the group order of the output. obst() must run before the GEOM loop because it
         * fills d_geoms, and ramps must come after all methods that queue them. Devices, controls
         * and HVAC are all done before the ramp loop.
         */
        void run() {
            for (SimParams sp : of(SimParams.class))
                simParams(sp);
            for (Grid g : of(Grid.class))
                mesh(g);
            for (IObstruction o : of(IObstruction.class))
                obst(o);
            for (IHole h : of(IHole.class))
                hole(h);
            for (Vent v : of(Vent.class))
                vent(v);
            for (InitRegion i : of(InitRegion.class))
                init(i);
            for (PartCloud c : of(PartCloud.class))
                partCloud(c);
            // Only the obstructions that obst() deferred; their GEOM records follow the INIT and
            // particle cloud records.
            for (IObstruction o : d_geoms)
                geom(o);
            for (Surface s : of(Surface.class))
                surf(s);
            for (Material m : of(Material.class))
                matl(m);
            for (Reaction r : of(Reaction.class))
                reac(r);
            for (ExSpec s : of(ExSpec.class))
                spec(s);
            for (Particle p : of(Particle.class))
                part(p);
            for (IDeviceModel m : of(IDeviceModel.class))
                prop(m);
            for (IDevice d : of(IDevice.class))
                devc(d);
            for (IControl c : of(IControl.class))
                ctrl(c);
            // The outer zone is dropped so that a zone's position in this list plus one is its FDS
            // zone number, with 0 left for the outside.
            List<Zone> zones = new ArrayList<>(of(Zone.class));
            zones.removeIf(Zone::isOuter);
            for (Zone z : zones)
                zone(z, zones);
            for (HvacComponent h : of(HvacComponent.class))
                hvac(h);
            for (Object[] r : d_ramps)
                ramp((IPyroObject) r[0], (String) r[1], (Ramp) r[2]);
            // One BNDF per quantity. bndfProp adds its PROP through add() before the BNDF itself
            // is added, so a PROP comes before the BNDF that names it.
            for (Boundaries b : of(Boundaries.class))
                for (IQuantity q : b.getQuantities()) {
                    FDSRenderRecord rec = rec("BNDF");
                    quantity(rec, q);
                    bndfProp(b, q, rec);
                    add(b, rec);
                }
            for (Plot3d p : of(Plot3d.class))
                plot3d(p);
            // HVAC output only for a model that has an HVAC network.
            if (!getModel().getObstructions().flatten(HvacNode.class).isEmpty()) {
                for (HvacNodeOutput o : of(HvacNodeOutput.class))
                    hvacOutput(o, "NODE QUANTITY LIST");
                for (HvacDuctOutput o : of(HvacDuctOutput.class))
                    hvacOutput(o, "DUCT QUANTITY LIST");
            }
            for (Isosurface i : of(Isosurface.class))
                isof(i);
            for (ProfRec p : of(ProfRec.class))
                prof(p);
            for (PlanarSlice s : of(PlanarSlice.class))
                slcf(s);
            for (VolumeSlice s : of(VolumeSlice.class))
                slcf3d(s);
        }

        // ---- records and values ----

        private FDSRenderRecord rec(String type) {
            // Uses the known FDS 6 specification of the group when there is one, and an untyped
            // record otherwise, such as for a group the table does not list.
            var spec = FDS6Const.getRecordSpecs().get(type);
            return spec != null ? new FDSRenderRecord(spec) : new FDSRenderRecord(type);
        }

        /** Merges the owner's custom parameters for the record's group and hands the record on. */
        private void add(IPyroObject owner, FDSRenderRecord rec) {
            // The custom parameters for this record's group are merged after every computed value,
            // so a custom key replaces the computed one. Each value is wrapped as a Literal so it
            // is written as entered. RAMP records added straight to d_out skip this step.
            if (owner instanceof ICustomFDSPropsContainer c) {
                CustomFDSProps custom = c.getCustomFDSProps(rec.getType());
                if (custom != null)
                    custom.getProps().forEach((k, v) -> rec.setValue(k, new Literal(v)));
            }
            d_out.addRecord(owner, rec);
        }

        private void quantity(FDSRenderRecord rec, IQuantity q) {
            // The map fills QUANTITY and, where the quantity needs it, one of the listed ID keys
            // for the particle, species, material, duct, node or control.
            d_quantities.renderQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID", "DUCT_ID", "NODE_ID", "CTRL_ID", q);
        }

        /** Writes the constant of a variant (a default one is left to FDS). */
        private void variant(FDSRenderRecord rec, String key, Variant v, Unit<?> unit) {
            // Only a constant variant holding a UnitDouble is written; any other variant, or null,
            // leaves the key unset so the FDS default applies.
            if (v != null && v.isConstant() && v.val instanceof UnitDouble u)
                rec.setValue(key, val(u, unit));
        }

        /**
         * Writes how a value grows in time: tauKey (positive for tanh, negative for t-squared, 0 for
         * at once) or rampKey naming its RAMP records (written after HVAC); a ramp is left out
         * where the record has no ramp field for it (rampKey null).
         */
        private void timeFunction(IPyroObject owner, FDSRenderRecord rec, String tauKey, String rampKey, TimeFunction<?> f) {
            // A ramp gets an ID from the owner's name and the key, for example RAMP_Q on surface
            // FIRE gives FIRE_RAMP_Q, and its entry is queued for run(). With rampKey null the
            // function writes nothing at all. Any other type of time function also writes nothing.
            if (f instanceof TimeFunction.RampFunc r) {
                if (rampKey == null)
                    return;
                String id = name(owner) + "_" + rampKey;
                rec.setValue(rampKey, id);
                d_ramps.add(new Object[] {owner, id, r.ramp});
            } else if (f instanceof TimeFunction.TSquared t) {
                // t-squared growth is written as a negative tau; the absolute value makes it
                // negative even if the stored tau is negative, for example 100 s gives -100.0.
                rec.setValue(tauKey, -Math.abs(val(t.tau, SI.SECOND)));
            } else if (f instanceof TimeFunction.ATau t) {
                rec.setValue(tauKey, val(t.tau, SI.SECOND));
            } else if (f == null) {
                // No time function means the value applies at once, written as tau 0.0. Callers
                // that must not force this check for null first, as temperature() does.
                rec.setValue(tauKey, 0.0);
            }
        }

        private void color(FDSRenderRecord rec, Color c) {
            if (c == null)
                return;
            // RGB takes the 0–255 components. TRANSPARENCY is added only below full opacity, for
            // example alpha 128 gives about 0.502.
            rec.setValue("RGB", List.of(c.getRed(), c.getGreen(), c.getBlue()));
            if (c.getAlpha() < 255)
                rec.setValue("TRANSPARENCY", c.getAlpha() / 255.0);
        }

        /** Sets DEVC_ID or CTRL_ID from what drives the object's input. */
        private void control(FDSRenderRecord rec, ISignalSink sink) {
            // An object with no input pin or nothing connected keeps its default behaviour; when
            // several sources are connected only the first is used.
            if (sink.getInputPin() == null || sink.getInputPin().getConnectedSources().isEmpty())
                return;
            ISignalSource src = sink.getInputPin().getConnectedSources().iterator().next();
            // signalRef decides whether the source is written as DEVC_ID or CTRL_ID; an unknown
            // source writes neither.
            String[] ref = signalRef(src);
            if (ref != null)
                rec.setValue(ref[0], ref[1]);
        }

        // ---- simulation parameters ----

        private void simParams(SimParams sp) {
            FDSRenderRecord head = rec("HEAD");
            head.setValue("CHID", getChid());
            // The title goes through getProperTitle with a limit of 256; TITLE is left out when
            // that yields nothing.
            String title = getProperTitle(sp.getTitle(), 256);
            if (title != null && !title.isEmpty())
                head.setValue("TITLE", title);
            add(sp, head);

            SimParams.Time t = sp.getTime();
            FDSRenderRecord time = rec("TIME");
            time.setValue("T_BEGIN", val(t.getBegin(), SI.SECOND));
            time.setValue("T_END", val(t.getEnd(), SI.SECOND));
            add(sp, time);

            SimParams.Misc m = sp.getMisc();
            FDSRenderRecord misc = rec("MISC");
            misc.setValue("TMPA", val(m.getAmbientTemp(), CELSIUS));
            misc.setValue("P_INF", val(m.getAmbientPressure(), SI.PASCAL));
            // A predefined default surface needs no SURF_DEFAULT; only a user surface is named.
            if (m.getSurfDefault() != null && !m.getSurfDefault().isPredefined())
                misc.setValue("SURF_DEFAULT", m.getSurfDefault().getName());
            // MISC is added only when it holds at least one key.
            if (!misc.getKeys().isEmpty())
                add(sp, misc);

            SimParams.RadiationTransport r = sp.getRadiationTransport();
            // RADI is written only to turn radiation off, since FDS has it on by default.
            if (!r.isRadiationEnabled()) {
                FDSRenderRecord radi = rec("RADI");
                radi.setValue("RADIATION", false);
                add(sp, radi);
            }
        }

        private boolean hasCustom(Object o, String type) {
            // True only when the object carries a non-empty set of custom parameters for the
            // group; spec() uses it to keep a predefined species that would otherwise be skipped.
            return o instanceof ICustomFDSPropsContainer c && c.getCustomFDSProps(type) != null
                && !c.getCustomFDSProps(type).isEmpty();
        }

        /** The HVAC output quantities: one quantity list record for the nodes or the ducts. */
        private void hvacOutput(AMeasurementSet out, String typeId) {
            // Each quantity is rendered into a throwaway HVAC record only to learn its QUANTITY
            // and SPEC_ID. Quantities that map to no QUANTITY are left out of both lists. A
            // missing species is kept as an empty string so the two lists stay position for
            // position.
            List<String> quants = new ArrayList<>(), specs = new ArrayList<>();
            for (IQuantity q : out.getQuantities()) {
                FDSRenderRecord tmp = rec("HVAC");
                quantity(tmp, q);
                if (tmp.getString("QUANTITY") == null)
                    continue;
                quants.add(tmp.getString("QUANTITY"));
                specs.add(tmp.getString("SPEC_ID") == null ? "" : tmp.getString("SPEC_ID"));
            }
            // With no usable quantity no record is written at all.
            if (quants.isEmpty())
                return;
            FDSRenderRecord rec = rec("HVAC");
            rec.setValue("TYPE_ID", typeId);
            rec.setValue("QUANTITY", quants);
            // QUANTITY_SPEC_ID is written only when some entry names a species; for example specs
            // ["", "CO2"] are written as they are, with the empty first entry keeping the second
            // aligned with its quantity.
            if (specs.stream().anyMatch(sp -> !sp.isEmpty()))
                rec.setValue("QUANTITY_SPEC_ID", specs);
            add(out, rec);
        }

        private void plot3d(Plot3d p) {
            FDSRenderRecord dump = rec("DUMP");
            // The output intervals come from the model's own simulation parameters, not from a
            // SimParams among the pass objects.
            SimParams sp = getModel().getSimParams();
            if (sp != null) {
                dump.setValue("DT_PL3D", val(sp.getFileOutput().getDtPlot3dFile(), SI.SECOND));
                dump.setValue("DT_HVAC", val(sp.getFileOutput().getDtHvacOutFile(), SI.SECOND));
            }
            List<String> quants = new ArrayList<>();
            // As in hvacOutput, a throwaway record learns each quantity's FDS name, and quantities
            // with none are dropped.
            for (IQuantity q : p.getQuantities()) {
                FDSRenderRecord tmp = rec("DUMP");
                quantity(tmp, q);
                if (tmp.getString("QUANTITY") != null)
                    quants.add(tmp.getString("QUANTITY"));
            }
            if (!quants.isEmpty())
                dump.setValue("PLOT3D_QUANTITY", quants);
            // the velocity sign applies to the VELOCITY entry (0, always positive, elsewhere)
            if (p.getVelocitySign() != null && p.getVelocitySign() != VelocitySign.ALWAYS_POSITIVE
                && p.getQuantities().contains(Quantity.VELOCITY.create())) {
                // The list holds one entry per quantity of the Plot3d object: the sign's index at
                // each VELOCITY entry and 0 elsewhere. For example quantities [TEMPERATURE,
                // VELOCITY] give [0, veloIndex].
                List<Integer> ixes = new ArrayList<>();
                for (IQuantity q : p.getQuantities())
                    ixes.add(q.get() == Quantity.VELOCITY ? p.getVelocitySign().veloIndex : 0);
                dump.setValue("PLOT3D_VELO_INDEX", ixes);
            }
            // The DUMP is added only when something was set, such as intervals from the model or
            // quantities.
            if (!dump.getKeys().isEmpty())
                add(p, dump);
        }

        // ---- meshes ----

        private void mesh(Grid g) {
            FDSRenderRecord rec = rec("MESH");
            rec.setValue("ID", g.getName());
            // IJK is the count of divisions on each axis, the lengths of the three division
            // arrays.
            rec.setValue("IJK", List.of(g.getXDivisions().length, g.getYDivisions().length, g.getZDivisions().length));
            rec.setValue("XB", xb(g.getMinPoint(), g.getMaxPoint()));
            // processes are assigned only for an MPI run that shares the cores among the meshes
            if (getRenderOrigin() == RENDER_ORIGIN.RUN_FDS_MPI && getProps().getMPIProcessRule() == GridProcessUtil.PROC_COUNT.PER_CORE
                && getProps().getGridProcessSetting() == GridProcessUtil.PREF.BASIC) {
                // Process numbers are looked up by the grid's place in the pass's grid list, so
                // the same cached list must be used for the assignment and the lookup.
                List<Grid> grids = of(Grid.class);
                if (d_mpiProcs == null)
                    d_mpiProcs = GridProcessUtil.assignProcesses(grids, MpiUtil.getNumProcs(getProps().getMPIProcessRule(), grids.size()),
                        GridProcessUtil.PREF.BASIC);
                rec.setValue("MPI_PROCESS", d_mpiProcs[grids.indexOf(g)]);
            }
            add(g, rec);
        }

        // ---- geometry ----

        /** The boxes of an object: its own box when it is one axis-aligned block, else its mesh blocks. */
        private List<MeshRaster.Block> boxes(FDSObject obj, boolean needFaces) {
            // needFaces forces rasterization even for a single block, because per-face surfaces
            // come only from the raster blocks. A plain block uses its own transformed bounds,
            // with no face data.
            List<MeshRaster.Block> blocks = new ArrayList<>();
            if (!needFaces && isBlock(obj)) {
                var piece = GeomNodeUtil.quickFlatten(obj.getGeom()).get(0);
                AABox b = piece.ti.getBounds(piece.geom, new AABox());
                blocks.add(new MeshRaster.Block(b, null));
                return blocks;
            }
            FDSObjectRasterization r = d_raster.rasterize(obj);
            if (r != null)
                blocks.addAll(r.getBlocks());
            // When rasterization gives nothing, the object's bounds become one block; when those
            // are missing or invalid the list stays empty and the object writes no record.
            if (blocks.isEmpty()) {
                AABox b = obj.getBounds();
                if (b != null && b.isValid())
                    blocks.add(new MeshRaster.Block(b, null));
            }
            return blocks;
        }

        private void common(FDSObject obj, FDSRenderRecord rec, int block, int numBlocks) {
            // Several blocks get numbered IDs from 1, for example three blocks of WALL become
            // WALL[1], WALL[2] and WALL[3]; a single block keeps the plain name.
            rec.setValue("ID", numBlocks > 1 ? obj.getName() + "[" + (block + 1) + "]" : obj.getName());
            if (obj.isControllable())
                control(rec, obj);
        }

        private boolean isBlock(FDSObject obj) {
            // A missing geometry gives no pieces and so counts as no block.
            var pieces = obj.getGeom() == null ? List.<GeomNodeUtil.QuickFlatten>of() : GeomNodeUtil.quickFlatten(obj.getGeom());
            // Exactly one flattened piece whose geometry is an axis-aligned block under its
            // transform; anything else must be rasterized or written as GEOM.
            return pieces.size() == 1 && pieces.get(0).geom.isAxisAlignedBlock(pieces.get(0).ti);
        }

        private void obst(IObstruction o) {
            // With FDS GEOM output enabled, any obstruction with geometry that is not one block is
            // written as GEOM in place of OBST boxes.
            if (getModel().getRastOptions().isFdsGeomEnabled() && o.getGeom() != null && !isBlock(o)) {
                d_geoms.add(o); // written after the INIT records
                return;
            }
            Surface[] surfs = o.getSurfaces();
            // Faces are needed only when the obstruction has more than one surface.
            List<MeshRaster.Block> blocks = boxes(o, surfs.length > 1);
            for (int m = 0; m < blocks.size(); m++) {
                MeshRaster.Block b = blocks.get(m);
                FDSRenderRecord rec = rec("OBST");
                common(o, rec, m, blocks.size());
                rec.setValue("XB", xb(b.box()));
                Color color = o.getColors().length > 0 ? o.getColors()[0] : null;
                if (b.faces() != null && !b.faces().isEmpty()) {
                    List<String> ids = new ArrayList<>();
                    for (FaceProps f : b.faces())
                        ids.add(surfName(f.surf()));
                    // When all faces share one surface it goes in SURF_ID unless it is the model
                    // default, which FDS applies by itself. Six differing faces are written as
                    // SURF_ID6. Any other mix writes no surface.
                    if (ids.stream().distinct().count() == 1) {
                        if (!(b.faces().get(0).surf() instanceof DefaultSurface))
                            rec.setValue("SURF_ID", ids.get(0));
                    }
                    else if (ids.size() == 6)
                        rec.setValue("SURF_ID6", ids);
                    // The first face's colour, when set, replaces the obstruction's first colour.
                    if (b.faces().get(0).color() != null)
                        color = b.faces().get(0).color();
                } else if (surfs.length > 0 && surfs[0] != null && !(surfs[0] instanceof DefaultSurface)) {
                    rec.setValue("SURF_ID", surfs[0].getName());
                }
                color(rec, color);
                if (o.getBulkDensity() != null)
                    rec.setValue("BULK_DENSITY", val(o.getBulkDensity(), KG_M3));
                add(o, rec);
            }
        }

        /** GEOM: the faces of the obstruction as triangles, each with the index of its surface. */
        private void geom(IObstruction o) {
            Surface[] surfs = o.getSurfaces();
            List<String> surfIds = new ArrayList<>();
            List<Double> verts = new ArrayList<>();
            Map<List<Double>, Integer> vertIx = new LinkedHashMap<>();
            List<Integer> faces = new ArrayList<>();
            // Counts every face primitive, including those skipped below, so the surface chosen
            // for a face follows its place in the face order; faces past the end of the surface
            // array reuse the last surface.
            int face = 0;
            for (GeomNodeUtil.QuickFlatten piece : GeomNodeUtil.quickFlatten(o.getGeom())) {
                for (IPrimitive prim : thunderheadeng.geometry.objs.GeomUtil.prims(piece.geom)) {
                    if (!(prim instanceof IFace))
                        continue;
                    int f = face++;
                    // Only polygons with at least three vertices are written; the rest still used
                    // up a face number above.
                    if (!(prim instanceof IPolygon poly) || poly.getVerts().length < 3)
                        continue;
                    Surface surf = surfs.length == 0 ? null : surfs[Math.min(f, surfs.length - 1)];
                    String sid = surfName(surf);
                    if (!surfIds.contains(sid))
                        surfIds.add(sid);
                    Point3d[] v = poly.getVerts();
                    int[] ix = new int[v.length];
                    for (int m = 0; m < v.length; m++) {
                        // Vertices are stored in world coordinates through the piece's transform,
                        // and equal coordinates are merged into one 1-based vertex, so shared
                        // corners are written once.
                        Point3d w = piece.ti.transform(new Point3d(v[m]));
                        List<Double> key = List.of(w.x, w.y, w.z);
                        Integer i = vertIx.get(key);
                        if (i == null) {
                            i = vertIx.size() + 1;
                            vertIx.put(key, i);
                            verts.addAll(key);
                        }
                        ix[m] = i;
                    }
                    // Each polygon becomes a fan of triangles from its first vertex, each followed
                    // by its 1-based index in SURF_ID. For example a quad with vertices [1, 2, 3,
                    // 4] on the first surface gives 1,2,3,1 and 1,3,4,1.
                    for (int m = 1; m + 1 < ix.length; m++)
                        faces.addAll(List.of(ix[0], ix[m], ix[m + 1], surfIds.indexOf(sid) + 1));
                }
            }
            FDSRenderRecord rec = rec("GEOM");
            rec.setValue("ID", o.getName());
            rec.setValue("SURF_ID", surfIds);
            rec.setValue("VERTS", verts);
            rec.setValue("FACES", faces);
            add(o, rec);
        }

        private void hole(IHole h) {
            // One HOLE per block, named the same way as OBST blocks.
            List<MeshRaster.Block> blocks = boxes(h, false);
            for (int m = 0; m < blocks.size(); m++) {
                FDSRenderRecord rec = rec("HOLE");
                common(h, rec, m, blocks.size());
                rec.setValue("XB", xb(blocks.get(m).box()));
                add(h, rec);
            }
        }

        private void vent(Vent v) {
            FDSRenderRecord rec = rec("VENT");
            rec.setValue("ID", v.getName());
            Surface s = v.getSurface();
            // The model default surface is left out, as FDS applies it itself; a null surface is
            // written as INERT through surfName.
            if (!(s instanceof DefaultSurface))
                rec.setValue("SURF_ID", surfName(s));
            AABox b = v.getBounds();
            rec.setValue("XB", xb(b));
            // IOR is written only when the normal gives a non-zero direction code.
            int ior = GeomUtil.toIOR(v.getNormal());
            if (ior != 0)
                rec.setValue("IOR", ior);
            // The centre defaults to the centre of the bounds; it is written as XYZ only when a
            // radius or a spread rate needs it.
            List<Double> center = v.getCenterPoint() != null ? xyz(v.getCenterPoint())
                : List.of(b.getCenter().x, b.getCenter().y, b.getCenter().z);
            if (v.getRadius() != null) {
                rec.setValue("XYZ", center);
                rec.setValue("RADIUS", val(v.getRadius(), M));
            }
            if (v.getFireSpreadRate() != null) {
                rec.setValue("XYZ", center);
                rec.setValue("SPREAD_RATE", val(v.getFireSpreadRate(), SI.METER.divide(SI.SECOND)));
            }
            if (v.getLouver() != null)
                rec.setValue("UVW", List.of(v.getLouver().x, v.getLouver().y, v.getLouver().z));
            if (v.getColors().length > 0)
                color(rec, v.getColors()[0]);
            // A vent is wired to a device or control only when it has a surface.
            if (s != null && v.isControllable())
                control(rec, v);
            add(v, rec);
        }

        private void init(InitRegion i) {
            // Every block becomes an INIT record with the same ID, since INIT takes one box per
            // record.
            for (MeshRaster.Block b : boxes(i, false)) {
                FDSRenderRecord rec = rec("INIT");
                rec.setValue("ID", i.getName());
                rec.setValue("XB", xb(b.box()));
                rec.setValue("TEMPERATURE", val(i.getTemperature(), CELSIUS));
                rec.setValue("DENSITY", val(i.getDensity(), KG_M3));
                Map<ExSpec, UnitDouble> extra = i.getExtraSpecies();
                if (extra != null && !extra.isEmpty()) {
                    List<String> ids = new ArrayList<>();
                    List<Double> fr = new ArrayList<>();
                    // Species IDs and fractions are filled in the same map order, so each fraction
                    // stays beside its species.
                    extra.forEach((spec, f) -> {
                        ids.add(spec.getName());
                        fr.add(f.getValueNoUnit());
                    });
                    rec.setValue("SPEC_ID", ids);
                    // The fraction key is VOLUME_FRACTION when the species type's text contains
                    // VOL, and MASS_FRACTION otherwise.
                    rec.setValue(String.valueOf(i.getExtraSpeciesType()).toUpperCase().contains("VOL") ? "VOLUME_FRACTION"
                        : "MASS_FRACTION", fr);
                }
                add(i, rec);
            }
        }

        private void partCloud(PartCloud c) {
            for (MeshRaster.Block b : boxes(c, false)) {
                FDSRenderRecord rec = rec("INIT");
                rec.setValue("ID", c.getName());
                // a particle location (a point) is placed with XYZ: FDS takes XB as a volume
                if (c.getPartCloudGeom() instanceof thunderheadeng.geometry.objs.Point)
                    rec.setValue("XYZ", List.of(b.box().getMinX(), b.box().getMinY(), b.box().getMinZ()));
                else
                    rec.setValue("XB", xb(b.box()));
                if (c.getParticle() != null)
                    rec.setValue("PART_ID", c.getParticle().getName());
                // The number of particles is worked out by the initial drop settings for this
                // cloud.
                if (c.getInitDrops() != null)
                    rec.setValue("N_PARTICLES", c.getInitDrops().getNumDrops(c));
                add(c, rec);
            }
        }

        // ---- properties ----

        private void surf(Surface s) {
            // Predefined surfaces and the model default are known to FDS, so they get no SURF
            // record.
            if (s.isPredefined() || s instanceof DefaultSurface)
                return;
            FDSRenderRecord rec = rec("SURF");
            rec.setValue("ID", s.getName());
            if (s.getFYI() != null && !s.getFYI().isEmpty())
                rec.setValue("FYI", s.getFYI());
            color(rec, s.getColor());
            // the diffuse texture, copied next to the input file by copyImages
            if (s.getAppearance() != null && s.getAppearance().getAttributes() != null) {
                Texture tex = s.getAppearance().getAttributes().getTexture(MatChannel.DIFFUSE);
                if (tex != null && d_imgs.get(tex.image) != null)
                    rec.setValue("TEXTURE_MAP", d_imgs.get(tex.image));
            }
            ISurfDesc desc = s.getSurfDesc();
            if (desc instanceof BurnerSurfDesc b) {
                rec.setValue("HRRPUA", val(b.d_hrrpua, KW_M2));
                timeFunction(s, rec, "TAU_Q", "RAMP_Q", b.d_ramp);
                temperature(s, rec, b.d_temperature);
                species(rec, b.d_specInj);
            } else if (desc instanceof FlowSurfDesc f) {
                // The unit and key follow the flow kind: velocity in m/s as VEL, volume flux in
                // m³/s as VOLUME_FLOW, mass flux in kg/(m²·s) as MASS_FLUX_TOTAL.
                Unit<?> unit = switch (f.d_kind) {
                    case VELOCITY -> SI.METER.divide(SI.SECOND);
                    case VOLUME_FLUX -> SI.METER.pow(3).divide(SI.SECOND);
                    case MASS_FLUX -> SI.KILOGRAM.divide(SI.METER.pow(2).multiply(SI.SECOND));
                };
                String key = switch (f.d_kind) {
                    case VELOCITY -> "VEL";
                    case VOLUME_FLUX -> "VOLUME_FLOW";
                    case MASS_FLUX -> "MASS_FLUX_TOTAL";
                };
                Double v = val(f.d_value, unit);
                if (v != null)
                    rec.setValue(key, Math.copySign(Math.abs(v), f.getFDSValue()));
                timeFunction(s, rec, "TAU_V", "RAMP_V", f.d_ramp);
                if (f.d_temperature != null)
                    rec.setValue("TMP_FRONT", val(f.d_temperature, CELSIUS));
                species(rec, f.d_specInj);
            } else if (desc instanceof LayeredSurfDesc l) {
                // Only a manually given reaction sets HRRPUA and ignition temperature; other
                // reaction kinds leave them unset.
                if (l.d_iReac instanceof Fuel.ManualReac mr) {
                    rec.setValue("HRRPUA", val(mr.hrrpua, KW_M2));
                    rec.setValue("IGNITION_TEMPERATURE", val(mr.ignitionTemp, CELSIUS));
                }
                // Cartesian is FDS's default geometry, so only other geometries are named.
                if (l.d_geometry != null && !(l.d_geometry instanceof IGeometry.Cartesian))
                    rec.setValue("GEOMETRY", l.d_geometry.getFDSName());
                if (l.d_innerRadius != null)
                    rec.setValue("INNER_RADIUS", val(l.d_innerRadius, M));
                if (l.d_ht3d != null)
                    rec.setValue("HT3D", true);
                layers(rec, l.d_composition);
                if (l.d_composition != null && l.d_composition.d_backing != null)
                    rec.setValue("BACKING", l.d_composition.d_backing.getFDSName());
                if (l.d_burnAway)
                    rec.setValue("BURN_AWAY", true);
                temperature(s, rec, l.d_temperature);
                species(rec, l.d_specInj);
            } else if (desc instanceof SurfDescStatic.Adiabatic) {
                rec.setValue("ADIABATIC", true);
            }
            // Particle injection is available on outflow and layered surfaces only.
            if (desc instanceof AOutFlowSurfDesc o)
                particles(rec, o.d_partInj);
            else if (desc instanceof LayeredSurfDesc l)
                particles(rec, l.d_partInj);
            add(s, rec);
        }

        /** The thermal boundary condition of a surface: fixed temperature, heat flux or adiabatic. */
        private void temperature(IPyroObject owner, FDSRenderRecord rec, TempRegulation tr) {
            // Nothing is written without thermal conditions. An adiabatic condition returns early,
            // so no emissivity or heat transfer coefficient follows.
            if (tr == null || tr.d_thermalBCs == null)
                return;
            TempRegulation.ThermalBCs bc = tr.d_thermalBCs;
            if (tr.isAdiabaticTR()) {
                rec.setValue("ADIABATIC", true);
                return;
            }
            if (tr.isFixedTempTR()) {
                rec.setValue("TMP_FRONT", val(bc.d_temp, CELSIUS));
                // A ramp is passed on only when set, because timeFunction would write tau 0 for a
                // null function.
                if (bc.d_tempRamp != null)
                    timeFunction(owner, rec, "TAU_T", "RAMP_T", bc.d_tempRamp);
            } else if (tr.isNetHeatFluxTR()) {
                rec.setValue("NET_HEAT_FLUX", val(bc.d_netHeatFlux, KW_M2));
                if (bc.d_netFluxRamp != null)
                    timeFunction(owner, rec, "TAU_Q", "RAMP_Q", bc.d_netFluxRamp);
            } else if (tr.isGrossFluxTR()) {
                rec.setValue("CONVECTIVE_HEAT_FLUX", val(bc.d_convHeatFlux, KW_M2));
                if (bc.d_convFluxRamp != null)
                    timeFunction(owner, rec, "TAU_Q", "RAMP_Q", bc.d_convFluxRamp);
            }
            // Emissivity is written only when it differs from the default emissivity.
            if (bc.d_emissivity != TempRegulation.getDefaultEmissivity())
                rec.setValue("EMISSIVITY", bc.d_emissivity);
            variant(rec, "HEAT_TRANSFER_COEFFICIENT", tr.d_heatTransferCoef, SI.WATT.divide(SI.METER.pow(2).multiply(SI.KELVIN)));
        }

        /** Species given off by a surface, as mass fluxes or mass fractions. */
        private void species(FDSRenderRecord rec, SpecInjList inj) {
            if (inj == null || inj.getInjections().isEmpty())
                return;
            List<String> ids = new ArrayList<>();
            List<Double> vals = new ArrayList<>();
            // Species names and values are filled in the same order, giving parallel SPEC_ID and
            // value lists.
            for (SpeciesInjection si : inj.getInjections()) {
                ids.add(si.species.getName());
                vals.add(si.val);
            }
            rec.setValue("SPEC_ID", ids);
            // The value key follows the injection type: MASS_FLUX for mass flux, MASS_FRACTION
            // otherwise.
            rec.setValue(inj.injType == SpecInjList.MASS_FLUX ? "MASS_FLUX" : "MASS_FRACTION", vals);
        }

        /** Particles given off by a surface. */
        private void particles(FDSRenderRecord rec, ParticleInjection inj) {
            if (inj == null || inj.getParticle() == null)
                return;
            rec.setValue("PART_ID", inj.getParticle().getName());
            rec.setValue("NPPC", inj.d_numPartsPerCell);
            rec.setValue("DT_INSERT", val(inj.d_dtInsert, SI.SECOND));
            if (inj.getMassFlux() != null)
                rec.setValue("PARTICLE_MASS_FLUX", fdsValue(inj.getMassFlux().val));
        }

        private void layers(FDSRenderRecord rec, SurfComposition comp) {
            if (comp == null || comp.d_layers == null || comp.d_layers.isEmpty())
                return;
            List<Double> thick = new ArrayList<>();
            // l is the 1-based layer number used in the indexed keys. For example layer 2 with
            // three materials gives MATL_ID(2,1:3) and MATL_MASS_FRACTION(2,1:3).
            int l = 0;
            for (SurfComposition.SurfLayer layer : comp.d_layers) {
                l++;
                // Every layer adds its thickness, even one without materials, so THICKNESS stays
                // aligned with the layer numbers.
                thick.add(val(layer.d_thickness, M));
                List<String> ids = new ArrayList<>();
                List<Double> fr = new ArrayList<>();
                for (SurfComposition.SurfLayer.SurfComponent c : layer.getComponents()) {
                    ids.add(c.d_material.getName());
                    fr.add(c.d_massFraction);
                }
                if (ids.isEmpty())
                    continue;
                rec.setValue("MATL_ID(" + l + ",1:" + ids.size() + ")", ids);
                rec.setValue("MATL_MASS_FRACTION(" + l + ",1:" + fr.size() + ")", fr);
            }
            rec.setValue("THICKNESS", thick);
        }

        private void matl(Material m) {
            FDSRenderRecord rec = rec("MATL");
            rec.setValue("ID", m.getName());
            if (m.getFYI() != null && !m.getFYI().isEmpty())
                rec.setValue("FYI", m.getFYI());
            // Converted to FDS units: kJ/(kg·K), W/(m·K), kg/m³ and 1/m.
            rec.setValue("SPECIFIC_HEAT", val(m.getSpecificHeat(), KJ_KG_K));
            rec.setValue("CONDUCTIVITY", val(m.getConductivity(), W_M_K));
            rec.setValue("DENSITY", val(m.getDensity(), KG_M3));
            rec.setValue("EMISSIVITY", m.getEmissivity());
            rec.setValue("ABSORPTION_COEFFICIENT", val(m.getAbsorptionCoefficient(), SI.METER.pow(-1)));
            add(m, rec);
        }

        private void reac(Reaction r) {
            FDSRenderRecord rec = rec("REAC");
            rec.setValue("ID", r.getName());
            if (r.getFYI() != null && !r.getFYI().isEmpty())
                rec.setValue("FYI", r.getFYI());
            ExSpec fuel = r.getFuel();
            // With simple chemistry, FUEL is the fuel species' name or, without one, the
            // reaction's name. The C, H, O and N counts are written only when the fuel is a
            // reaction fuel or missing, so a named species defines its own composition.
            if (r.isSimpleChemReaction()) {
                // a fuel given by its formula is named after the reaction
                rec.setValue("FUEL", fuel != null ? fuel.getName() : r.getName());
                if (fuel == null || fuel.isReacFuel()) {
                    rec.setValue("C", r.getC());
                    rec.setValue("H", r.getH());
                    rec.setValue("O", r.getO());
                    rec.setValue("N", r.getN());
                }
                rec.setValue("CO_YIELD", r.getCOYield());
                rec.setValue("SOOT_YIELD", r.getSootYield());
                rec.setValue("HCN_YIELD", r.getHCNYield());
            } else {
                if (fuel != null)
                    rec.setValue("FUEL", fuel.getName());
                List<String> ids = new ArrayList<>();
                List<Double> nu = new ArrayList<>();
                // Complex stoichiometry is written as parallel SPEC_ID_NU and NU lists in the
                // map's order; an empty map writes neither.
                r.getComplexStoichiometry().forEach((s, n) -> {
                    ids.add(s.getName());
                    nu.add(n);
                });
                if (!ids.isEmpty()) {
                    rec.setValue("SPEC_ID_NU", ids);
                    rec.setValue("NU", nu);
                }
            }
            // Only the energy input the reaction is set to use is written: EPUMO2 in kJ/kg, or a
            // constant heat of combustion.
            if (r.getEnergyType() == Reaction.EnergyRelease.EPUMO2)
                rec.setValue("EPUMO2", val(r.getEpumo2(), KJ_KG));
            else if (r.getEnergyType() == Reaction.EnergyRelease.HEAT_OF_COMBUSTION)
                variant(rec, "HEAT_OF_COMBUSTION", r.getHeatOfCombustion(), KJ_KG);
            variant(rec, "RADIATIVE_FRACTION", r.getRadiativeFraction(), Unit.ONE);
            variant(rec, "AUTO_IGNITION_TEMPERATURE", r.getAutoIgnitionTemp(), CELSIUS);
            if (r.getCritFlameTemp() != null)
                rec.setValue("CRITICAL_FLAME_TEMPERATURE", val(r.getCritFlameTemp(), CELSIUS));
            if (r.isIdeal())
                rec.setValue("IDEAL", true);
            add(r, rec);
        }

        private void spec(ExSpec s) {
            // Species with a non-positive initial mass fraction count as having none.
            boolean background = s.isBackgroundSpec();
            double y0 = s.getMassFrac0();
            // predefined species are known to FDS; they are written only to set them up
            if (s.isPredefined() && !background && y0 <= 0 && !hasCustom(s, "SPEC"))
                return;
            // A reaction fuel species is written only as background or with an initial fraction,
            // even when it has custom parameters.
            if (s.getType() == ExSpec.TYPE_REAC_FUEL && !background && y0 <= 0)
                return;
            FDSRenderRecord rec = rec("SPEC");
            rec.setValue("ID", s.getName());
            if (background)
                rec.setValue("BACKGROUND", true);
            if (y0 > 0)
                rec.setValue("MASS_FRACTION_0", y0);
            // A new primitive species is defined by its formula when there is one, and otherwise
            // by its molecular weight in kg/kmol.
            if (s.isPrimitive() && !s.isPredefined()) {
                if (s.getChemFormula() != null && !s.getChemFormula().isEmpty())
                    rec.setValue("FORMULA", s.getChemFormula());
                else if (s.getMolecularWeight() != null)
                    rec.setValue("MW", val(s.getMolecularWeight(), KG_KMOL));
            } else if (s.isLumped() && !s.isPredefined()) {
                List<String> ids = new ArrayList<>();
                List<Double> fr = new ArrayList<>();
                s.getComposition().forEach((c, f) -> {
                    ids.add(c.getName());
                    fr.add(f);
                });
                if (!ids.isEmpty()) {
                    rec.setValue("SPEC_ID", ids);
                    // A lumped species lists its components; volume-lumped ones use
                    // VOLUME_FRACTION and the rest MASS_FRACTION.
                    rec.setValue(s.getType() == ExSpec.TYPE_LUMPED_VOLUME ? "VOLUME_FRACTION" : "MASS_FRACTION", fr);
                }
            }
            if (s.getPrimParams() != null && s.getPrimParams().isAerosol())
                rec.setValue("AEROSOL", true);
            add(s, rec);
        }

        private void part(Particle p) {
            FDSRenderRecord rec = rec("PART");
            rec.setValue("ID", p.getName());
            // Liquid particles name their species and solid ones their surface; DIAMETER, in
            // micrometres, is written for all but solid particles.
            if (p.isLiquidPart() && p.getSpecies() != null)
                rec.setValue("SPEC_ID", p.getSpecies().getName());
            if (p.isSolidPart() && p.getSurface() != null)
                rec.setValue("SURF_ID", surfName(p.getSurface()));
            if (!p.isSolidPart())
                variant(rec, "DIAMETER", p.getDiameter(), SI.MICRO(SI.METER));
            if (p.getType() == Particle.Type.TRACER)
                rec.setValue("MASSLESS", true);
            if (p.isStatic())
                rec.setValue("STATIC", true);
            color(rec, p.getDefaultColor());
            add(p, rec);
        }

        // ---- devices and controls ----

        private void devc(IDevice d) {
            // Statistics devices are written by statDevc and skip the per-measurement records
            // below.
            if (d instanceof StatisticsDevc s) {
                statDevc(s);
                return;
            }
            AABox b = d.getBounds();
            List<IQuantity> quants = new ArrayList<>();
            // Measurements without settings are taken as enabled.
            if (d instanceof IMeasurer m)
                for (int i = 0; i < m.getNumMeasurements(); i++)
                    if (m.getMsrInfo(i) == null || m.getMsrInfo(i).isEnabled())
                        quants.add(m.getQuantity(i));
            // A device with no enabled measurement still gets one DEVC, with no quantity.
            if (quants.isEmpty())
                quants.add(null);
            for (int i = 0; i < quants.size(); i++) {
                FDSRenderRecord rec = rec("DEVC");
                // the first measurement keeps the device name, which controls refer to
                rec.setValue("ID", i == 0 ? d.getName() : d.getName() + "-" + (i + 1));
                if (b != null && b.isValid()) {
                    // A box with any extent is written as XB, and a point as XYZ at its minimum
                    // corner.
                    if (b.getWidth() > 0 || b.getDepth() > 0 || b.getHeight() > 0)
                        rec.setValue("XB", xb(b));
                    else
                        rec.setValue("XYZ", List.of(b.getMinX(), b.getMinY(), b.getMinZ()));
                } else {
                    rec.setValue("XYZ", List.of(0.0, 0.0, 0.0)); // FDS wants a place even where none applies (e.g. the clock)
                }
                quantity(rec, quants.get(i));
                // The PROP found through dependencies; sprayer() may replace it for sprinklers and
                // nozzles.
                IDeviceModel model = modelOf(d);
                if (model != null)
                    rec.setValue("PROP_ID", model.getName());
                devcKind(d, rec);
                add(d, rec);
            }
        }

        /** PROP: the properties a device model gives the devices that use it. */
        private void prop(IDeviceModel m) {
            FDSRenderRecord rec = rec("PROP");
            rec.setValue("ID", m.getName());
            // Each link model kind fixes its activating QUANTITY and the parameters FDS reads for
            // it.
            if (m instanceof HeatLinkModel h) {
                rec.setValue("QUANTITY", "LINK TEMPERATURE");
                rec.setValue("ACTIVATION_TEMPERATURE", val(h.getActivationTemp(), CELSIUS));
                rec.setValue("RTI", val(h.getRti(), RTI));
                rec.setValue("INITIAL_TEMPERATURE", val(h.getInitialTemp(), CELSIUS));
            } else if (m instanceof SprinklerLinkModel l) {
                rec.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
                rec.setValue("ACTIVATION_TEMPERATURE", val(l.getActivationTemp(), CELSIUS));
                rec.setValue("RTI", val(l.getRti(), RTI));
                rec.setValue("C_FACTOR", val(l.getCFactor(), C_FACTOR));
                rec.setValue("INITIAL_TEMPERATURE", val(l.getInitialTemp(), CELSIUS));
            } else if (m instanceof SmokeLinkModel s) {
                rec.setValue("QUANTITY", "CHAMBER OBSCURATION");
                // Activation obscuration is written in percent per metre.
                rec.setValue("ACTIVATION_OBSCURATION", val(s.getActivationObscuration(), NonSI.PERCENT.divide(SI.METER)));
                if (s.getSmokeSpecies() != null)
                    rec.setValue("SPEC_ID", s.getSmokeSpecies().getName());
            } else if (m instanceof SprayModel s) {
                spray(s, rec);
            }
            add(m, rec);
            // Each sprinkler with a traditional link that uses this spray also needs a PROP that
            // joins spray and link; sprinklerProp writes each such pair once, even when sprayer()
            // asks for it again.
            if (m instanceof SprayModel s) // beside it, the PROP of each of its sprinklers' links with the spray
                for (Sprinkler k : of(Sprinkler.class))
                    if (k.getSprayModel() == s && k.getLinkModel() instanceof Sprinkler.TraditionalModel t && t.d_link != null)
                        sprinklerProp(s, t.d_link);
        }

        // ---- device kinds with more to their DEVC ----

        private final Set<String> d_kindRecs = new HashSet<>();

        /** What some kinds of device add to their DEVC: a beam's ends, an HVAC time statistic, a sprayer's spray and activation, a dry pipe. */
        private void devcKind(IDevice d, FDSRenderRecord rec) {
            if (d instanceof BeamDetector bd && bd.getBeam() != null) {
                // the beam runs from its first point to its second, in the order FDS takes them
                javax.vecmath.Point3d p1 = bd.getBeam().getP1(M), p2 = bd.getBeam().getP2(M);
                // The point set by devc() is cleared and the beam's two end points go in XB, x1 x2
                // y1 y2 z1 z2.
                rec.setValue("XYZ", null);
                rec.setValue("XB", List.of(p1.x, p2.x, p1.y, p2.y, p1.z, p2.z));
            }
            if (d instanceof HvacDevice h && h.getTemporalStat() != null)
                rec.setValue("TEMPORAL_STATISTIC", h.getTemporalStat().fdsName);
            if (d instanceof ASprayer s)
                sprayer(s, rec);
            if (d instanceof DryPipe) // FDS takes no DEVC without a quantity; the delay is on its sprinklers
                rec.setValue("QUANTITY", "TIME");
        }

        /** A sprinkler or nozzle: its spray model's PROP, how it activates, the dry pipe it is on. */
        private void sprayer(ASprayer s, FDSRenderRecord rec) {
            SprayModel sm = s.getSprayModel();
            // The spray model's name is the default PROP; a traditional link replaces it with the
            // combined spray-and-link PROP.
            rec.setValue("PROP_ID", sm == null ? null : sm.getName());
            if (s instanceof Sprinkler k) {
                Sprinkler.LinkModel lm = k.getLinkModel();
                if (lm instanceof Sprinkler.TraditionalModel t && t.d_link != null) {
                    // one PROP carries both the spray and the link that opens it
                    rec.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
                    if (sm != null)
                        rec.setValue("PROP_ID", sprinklerProp(sm, t.d_link));
                } else if (lm instanceof Sprinkler.QuantityModel q && q.d_quantity != null) {
                    quantity(rec, q.d_quantity);
                    if (q.d_setPoint != null)
                        rec.setValue("SETPOINT", fdsUnits(q.d_setPoint));
                }
                if (lm != null && lm.d_initState)
                    rec.setValue("INITIAL_STATE", true);
                // LATCH is written only to turn latching off, as FDS latches by default.
                if (lm != null && !lm.d_latch)
                    rec.setValue("LATCH", false);
                DryPipe pipe = k.getDryPipe();
                if (pipe != null) {
                    // A sprinkler on a dry pipe gets the pipe's number and its delay in seconds.
                    rec.setValue("PIPE_INDEX", pipeIndex(pipe));
                    rec.setValue("DELAY", val(pipe.getDelay(), SI.SECOND));
                }
            } else if (s instanceof Nozzle n) {
                String[] ref = n.getInputPin() == null || n.getInputPin().getConnectedSources().isEmpty() ? null
                    : signalRef(n.getInputPin().getConnectedSources().iterator().next());
                // A nozzle driven by a control follows it. Anything else, a device or no input, is
                // written as a TIME device with SETPOINT 0, so the nozzle is open from the start.
                if (ref != null && ref[0].equals("CTRL_ID")) {
                    rec.setValue("QUANTITY", "CONTROL");
                    rec.setValue("CTRL_ID", ref[1]);
                } else {
                    // opened by a device (its ID as the time it trips is not known here) or at the start
                    rec.setValue("QUANTITY", "TIME");
                    rec.setValue("SETPOINT", 0.0);
                }
            }
        }

        /** @return the number FDS knows a dry pipe by (PIPE_INDEX): its place among the model's dry pipes, from 1 */
        private int pipeIndex(DryPipe pipe) {
            // The number is the pipe's 1-based place among the model's dry pipes, compared by
            // identity.
            List<IDevice> all = new ArrayList<>(getModel().getDevices().flatten(DryPipe.class));
            for (int i = 0; i < all.size(); i++)
                if (all.get(i) == pipe)
                    return i + 1;
            // A pipe not found among them gets the number after the last.
            return all.size() + 1;
        }

        /** @return the ID of the PROP of a sprinkler: its spray with the link that opens it (written once) */
        private String sprinklerProp(SprayModel sm, SprinklerLinkModel link) {
            String id = sm.getName() + "_" + link.getName();
            // d_kindRecs.add is true only the first time, so the PROP record is made once per
            // spray-and-link pair while the ID is returned every time.
            if (d_kindRecs.add("PROP " + id)) {
                FDSRenderRecord rec = rec("PROP");
                rec.setValue("ID", id);
                rec.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
                rec.setValue("ACTIVATION_TEMPERATURE", val(link.getActivationTemp(), CELSIUS));
                rec.setValue("RTI", val(link.getRti(), RTI));
                rec.setValue("C_FACTOR", val(link.getCFactor(), C_FACTOR));
                rec.setValue("INITIAL_TEMPERATURE", val(link.getInitialTemp(), CELSIUS));
                spray(sm, rec);
                add(sm, rec);
            }
            return id;
        }

        /** The spray of a PROP: particles, flow, jets (several jets as a spray pattern table). */
        private void spray(SprayModel sm, FDSRenderRecord rec) {
            if (sm.getParticle() != null)
                rec.setValue("PART_ID", sm.getParticle().getName());
            rec.setValue("OFFSET", val(sm.getSprayOffset(), SI.METER));
            if (sm.getDropsPerSecond() > 0)
                rec.setValue("PARTICLES_PER_SECOND", sm.getDropsPerSecond());
            SprayModel.FlowRate f = sm.getFlowRate();
            // FLOW_RATE is in L/min and K_FACTOR in L/min per square root of bar.
            Unit<?> lpm = NonSI.LITER.divide(NonSI.MINUTE), k = lpm.divide(NonSI.BAR.root(2));
            if (f instanceof SprayModel.ExplicitFlowRate e) {
                rec.setValue("FLOW_RATE", val(e.d_rate, lpm));
            } else if (f instanceof SprayModel.PressurizedFlowRate p) {
                rec.setValue("OPERATING_PRESSURE", val(p.d_opPressure, NonSI.BAR));
                rec.setValue("K_FACTOR", val(p.d_kFactor, k));
            } else if (f instanceof SprayModel.VaryingFlowRate v) {
                rec.setValue("OPERATING_PRESSURE", val(v.d_opPressure, NonSI.BAR));
                rec.setValue("K_FACTOR", val(v.d_kFactor, k));
                rec.setValue("FLOW_RATE", val(v.d_rate, lpm));
                if (v.d_pressureRamp != null) {
                    String id = sm.getName() + "_PRESSURE_RAMP";
                    rec.setValue("PRESSURE_RAMP", id);
                    // The pressure ramp is queued once per spray model, however many PROP records
                    // name it.
                    if (d_kindRecs.add("RAMP " + id))
                        d_ramps.add(new Object[] {sm, id, v.d_pressureRamp});
                }
            }
            if (f != null) {
                // Only the first PROP for a spray model passes FLOW_RAMP, so its ramp is queued
                // once. Later PROPs pass no ramp key, which makes timeFunction write nothing for a
                // ramp; the next lines then name the same ramp ID by hand.
                boolean first = d_kindRecs.add("FLOW " + sm.getName()); // its RAMP records are written once
                timeFunction(sm, rec, "FLOW_TAU", first ? "FLOW_RAMP" : null, f.d_ramp);
                if (!first && f.d_ramp instanceof TimeFunction.RampFunc)
                    rec.setValue("FLOW_RAMP", name(sm) + "_FLOW_RAMP");
            }
            List<SprayModel.Jet> jets = sm.getJets();
            // One jet is written as direct PROP parameters, and several jets as a spray pattern
            // table written once per spray model.
            if (jets.size() == 1) {
                SprayModel.Jet j = jets.get(0);
                if (j.d_orificeDiam != null)
                    rec.setValue("ORIFICE_DIAMETER", val(j.d_orificeDiam, SI.METER));
                rec.setValue("PARTICLE_VELOCITY", val(j.d_velocity, SI.METER.divide(SI.SECOND)));
                if (j.d_lat1 != null && j.d_lat2 != null)
                    rec.setValue("SPRAY_ANGLE", List.of(val(j.d_lat1, NonSI.DEGREE_ANGLE), val(j.d_lat2, NonSI.DEGREE_ANGLE)));
            } else if (!jets.isEmpty()) {
                String id = sm.getName() + "_SPRAY";
                rec.setValue("SPRAY_PATTERN_TABLE", id);
                if (d_kindRecs.add("TABL " + id))
                    for (SprayModel.Jet j : jets) {
                        // a row: latitudes (unset: FDS's default SPRAY_ANGLE, as a single jet leaves them), longitudes
                        // (a cone goes all around), velocity, fraction of the flow
                        FDSRenderRecord t = rec("TABL");
                        t.setValue("ID", id);
                        // Each row is latitude 1 and 2 (60 and 75 when unset), longitude 1 and 2
                        // (0 and 360 for a conical spray), velocity in m/s, and the fraction of
                        // the flow.
                        t.setValue("TABLE_DATA", Arrays.asList(j.d_lat1 != null ? val(j.d_lat1, NonSI.DEGREE_ANGLE) : 60.0,
                            j.d_lat2 != null ? val(j.d_lat2, NonSI.DEGREE_ANGLE) : 75.0,
                            j.isConicalSpray() ? 0.0 : val(j.d_long1, NonSI.DEGREE_ANGLE),
                            j.isConicalSpray() ? 360.0 : val(j.d_long2, NonSI.DEGREE_ANGLE),
                            val(j.d_velocity, SI.METER.divide(SI.SECOND)), j.d_flowFrac));
                        add(sm, t);
                    }
            }
        }

        /** A statistics device: one DEVC over its point, plane, volume, mesh or line of points, with its statistics. */
        private void statDevc(StatisticsDevc s) {
            FDSRenderRecord rec = rec("DEVC");
            rec.setValue("ID", s.getName());
            IStatGeom g = s.getStatGeom();
            if (g instanceof IStatGeom.LinearArray a) {
                // A line of points runs from p1 to p2 with the given number of points; a box array
                // also writes its spacing on each axis.
                rec.setValue("XB", List.of(a.p1.x, a.p2.x, a.p1.y, a.p2.y, a.p1.z, a.p2.z));
                rec.setValue("POINTS", a.getNumPoints());
                if (a.getArrayProfile() == IStatGeom.ArrayProfile.TIME_VARYING)
                    rec.setValue("TIME_HISTORY", true);
                if (a.getType() == IStatGeom.Type.BOX_ARRAY) {
                    rec.setValue("DX", a.delta.x);
                    rec.setValue("DY", a.delta.y);
                    rec.setValue("DZ", a.delta.z);
                }
            } else {
                AABox b = g.getBoundingBox(new AABox());
                // A spatial statistic covers the box; a point one is written as XYZ at the box's
                // minimum corner.
                if (g.getType().isSpatial())
                    rec.setValue("XB", xb(b));
                else
                    rec.setValue("XYZ", List.of(b.getMinX(), b.getMinY(), b.getMinZ()));
            }
            quantity(rec, s.getQuantity());
            if (s.getSpatialStat() != null)
                rec.setValue("SPATIAL_STATISTIC", s.getSpatialStat().fdsName);
            if (s.getTemporalStat() != null)
                rec.setValue("TEMPORAL_STATISTIC", s.getTemporalStat().fdsName);
            add(s, rec);
        }

        /** @return the model (PROP) a device uses, found among the objects that depend on the models. */
        private IDeviceModel modelOf(IDevice d) {
            // The map is built on the first call. Each model claims the devices that depend on it
            // and the devices among its ancestors. putIfAbsent means the first model in the pass
            // order wins for a device. Without a snapshot the result is always null.
            if (d_propOf.isEmpty() && d_deps != null)
                for (IDeviceModel m : of(IDeviceModel.class)) {
                    for (Dependency dep : d_deps.getDependents(m))
                        if (dep.source instanceof IDevice dev)
                            d_propOf.putIfAbsent(dev, m);
                    for (IDevice dev : d_deps.getAncestors(IDevice.class, m))
                        d_propOf.putIfAbsent(dev, m);
                }
            return d_propOf.get(d);
        }

        /** @return {key, id} of the record that stands for a signal source, or null. */
        private String[] signalRef(ISignalSource src) {
            // A device is referred to by its own name. A bridge is followed to its input; a bridge
            // over another bridge is resolved through that one.
            if (src instanceof IDevice d)
                return new String[] {"DEVC_ID", d.getName()};
            if (src instanceof ControlBridge b) {
                ISignalSource inner = inner(b);
                if (inner == null)
                    return null;
                if (inner instanceof IDevice d)
                    return new String[] {"DEVC_ID", d.getName()};
                if (inner instanceof ControlBridge ib && ib != b)
                    return signalRef(ib);
                // a timer is written as a DEVC (QUANTITY TIME with a SETPOINT)
                return new String[] {inner instanceof LogicOps.TimeOp ? "DEVC_ID" : "CTRL_ID", b.getName()};
            }
            if (src instanceof IControl c)
                return new String[] {c instanceof LogicOps.TimeOp ? "DEVC_ID" : "CTRL_ID", ctrlId(c)};
            return null;
        }

        private ISignalSource inner(ControlBridge b) {
            // Only the first connected source counts; an unconnected bridge has no inner source.
            var srcs = b.getInputPin().getConnectedSources();
            return srcs.isEmpty() ? null : srcs.iterator().next();
        }

        /** @return the bridge (of the written objects, else of the model) that names the control, or null. */
        private ControlBridge bridgeOf(IControl c) {
            // The pass's own bridges are searched first, then all bridges in the model, so a
            // bridge's name still applies when only the control is written.
            for (ControlBridge b : of(ControlBridge.class))
                if (inner(b) == c)
                    return b;
            for (ControlBridge b : getModel().getControls().flatten(ControlBridge.class))
                if (inner(b) == c)
                    return b;
            return null;
        }

        /**
         * @return the CTRL ID of a control: the name of the bridge over it, else its own name, made
         *         unique among the written controls (generated controls share default names)
         */
        private String ctrlId(IControl c) {
            String id = d_ctrlIds.get(c);
            if (id == null) {
                ControlBridge b = bridgeOf(c);
                String base = b != null ? b.getName() : c.getName();
                id = base;
                // The loop adds _2, _3 and so on until no control written so far has the ID, for
                // example AND, then AND_2, then AND_3.
                for (int n = 2; d_ctrlIds.values().stream().anyMatch(id::equals); n++)
                    id = base + "_" + n;
                d_ctrlIds.put(c, id);
            }
            return id;
        }

        private void ctrl(IControl c) {
            IControl op = c;
            if (c instanceof ControlBridge b) {
                ISignalSource inner = inner(b);
                // A bridge over a device, another bridge or nothing writes nothing; references go
                // to what it points to.
                if (!(inner instanceof IControl ic) || inner instanceof ControlBridge)
                    return; // a bridge over a device: references use the device
                op = ic;
            } else {
                ControlBridge b = bridgeOf(c);
                // A control whose bridge is among the written objects is left to that bridge, so
                // it is not written twice.
                if (b != null && d_objs.contains(b))
                    return; // written for its bridge
            }
            String id = ctrlId(op);
            // An ID seen before means this control was already written in this pass.
            if (!d_written.add(id))
                return;
            // A timer becomes a TIME device at the origin that trips at its time in seconds.
            if (op instanceof LogicOps.TimeOp t) {
                FDSRenderRecord dev = rec("DEVC");
                dev.setValue("ID", id);
                dev.setValue("QUANTITY", "TIME");
                dev.setValue("XYZ", List.of(0.0, 0.0, 0.0));
                dev.setValue("SETPOINT", val(t.getTime(), SI.SECOND));
                if (t.getInitialState())
                    dev.setValue("INITIAL_STATE", true);
                add(c, dev);
                return;
            }
            FDSRenderRecord rec = rec("CTRL");
            rec.setValue("ID", id);
            List<String> inputs = new ArrayList<>();
            // Inputs that resolve to no reference are dropped.
            for (ISignalSource s : op.getInputPin().getConnectedSources()) {
                String[] ref = signalRef(s);
                if (ref != null)
                    inputs.add(ref[1]);
            }
            if (op instanceof LogicOps.ALogicOp l) {
                rec.setValue("FUNCTION_TYPE", l.getFunctionType());
                if (!l.getLatch())
                    rec.setValue("LATCH", false);
                if (l.getInitialState())
                    rec.setValue("INITIAL_STATE", true);
                if (l instanceof LogicOps.NOp n)
                    rec.setValue("N", n.getN());
                else if (l instanceof LogicOps.DelayOp d)
                    rec.setValue("DELAY", val(d.getDelay(), SI.SECOND));
            } else if (op instanceof MathOps.AMathOp m) {
                rec.setValue("FUNCTION_TYPE", m.getFunctionType());
            } else if (op instanceof CustomCtrl cc) {
                rec.setValue("FUNCTION_TYPE", "CUSTOM");
                rec.setValue("RAMP_ID", id + "_RAMP");
                if (cc.getInitialState())
                    rec.setValue("INITIAL_STATE", true);
            } else {
                // Other control types write no CTRL record, though their ID is already counted as
                // written.
                return;
            }
            if (!inputs.isEmpty())
                rec.setValue("INPUT_ID", inputs.size() == 1 ? inputs.get(0) : inputs);
            add(c, rec);
            if (op instanceof CustomCtrl cc)
                customRamp(c, id + "_RAMP", cc);
        }

        /**
         * The RAMP of a custom control: a step function of the input that changes sign at each
         * trip value (negative below the first), so the control changes state there.
         */
        private void customRamp(IPyroObject owner, String id, CustomCtrl cc) {
            // Each trip value gives a point where the output holds its sign and a point just above
            // where it flips, plus one point before the first trip. For example trips 10 and 20
            // give (0,-1), (10,-1), (10.00001,1), (20,1), (20.00002,-1). No trip values write no
            // RAMP.
            List<double[]> pts = new ArrayList<>();
            double sign = -1;
            for (UnitDouble trip : cc.getTripValues()) {
                double v = trip.getValueNoUnit();
                if (pts.isEmpty())
                    pts.add(new double[] {v - Math.max(1, Math.abs(v)), sign});
                pts.add(new double[] {v, sign});
                sign = -sign;
                // The step is a millionth of the value's size, but at least 1e-6, so the flip
                // points stay just above each trip.
                pts.add(new double[] {v + 1e-6 * Math.max(1, Math.abs(v)), sign});
            }
            for (double[] p : pts) {
                FDSRenderRecord rec = rec("RAMP");
                rec.setValue("ID", id);
                rec.setValue("T", p[0]);
                rec.setValue("F", p[1]);
                // Ramp points are added straight to the output, so no custom parameters are merged
                // into them.
                d_out.addRecord(owner, rec);
            }
        }

        private void ramp(IPyroObject owner, String id, Ramp r) {
            for (Ramp.Entry e : r.getRecords()) {
                FDSRenderRecord rec = rec("RAMP");
                rec.setValue("ID", id);
                // T is in seconds and F is taken as a plain number.
                rec.setValue("T", val(e.t, SI.SECOND));
                rec.setValue("F", e.f.getValueNoUnit());
                d_out.addRecord(owner, rec);
            }
        }

        // ---- zones and HVAC ----

        /**
         * ZONE: FDS numbers the zones in the order written (0 is the outside); each leak is written
         * once, on its first zone, as LEAK_AREA(n) towards zone n.
         */
        private void zone(Zone z, List<Zone> zones) {
            FDSRenderRecord rec = rec("ZONE");
            rec.setValue("ID", z.getName());
            if (z.getLocation() != null)
                rec.setValue("XYZ", List.of(z.getLocation().loc.x, z.getLocation().loc.y, z.getLocation().loc.z));
            else if (z.getBox() != null)
                rec.setValue("XB", xb(z.getBox().getMin(), z.getBox().getMax()));
            for (Leak l : of(Leak.class)) {
                Zone other = l.otherZone(z);
                // A leak is written on its first zone, or on its other zone when the first is the
                // outside. For example with zones [A, B], a leak from A to B is written on A as
                // LEAK_AREA(2), and a leak from the outside to B is written on B as LEAK_AREA(0).
                if (!l.containsZone(z) || (l.zone1 != z && !l.zone1.isOuter()))
                    continue;
                int ix = zones.indexOf(other);
                // Leaks to the zone itself, or to a zone that is not written, are skipped.
                if (other == z || (!other.isOuter() && ix < 0))
                    continue;
                rec.setValue("LEAK_AREA(" + (other.isOuter() ? 0 : ix + 1) + ")", val(l.area, SI.METER.pow(2)));
            }
            add(z, rec);
        }

        /**
         * HVAC: the component's FDS values as kept by key; option keys choose which of them apply
         * (duct shape and flow device, fan and aircoil model).
         */
        private void hvac(HvacComponent h) {
            FDSRenderRecord rec = rec("HVAC");
            rec.setValue("ID", h.getName());
            for (String key : h.getPropKeys()) {
                // Option keys (any case) and NETWORK_ID and WAYPOINTS are not FDS parameters;
                // nulls and empty lists are left out.
                if (key.regionMatches(true, 0, "OPT_", 0, 4) || key.equals("NETWORK_ID") || key.equals("WAYPOINTS"))
                    continue;
                Object v = fdsValue(h.getProp(key));
                if (v != null && !(v instanceof List<?> l && l.isEmpty()))
                    rec.setValue(key, v);
            }
            if (h instanceof HvacNode n) {
                List<String> ducts = new ArrayList<>();
                for (HvacDuct d : of(HvacDuct.class))
                    if (d.isNodeAttached(n))
                        ducts.add(d.getName());
                // The node lists the pass's ducts attached to it; none clears DUCT_ID.
                rec.setValue("DUCT_ID", ducts.isEmpty() ? null : ducts);
                // A node on a vent does not use its own XYZ, so any copied XYZ is cleared.
                if (n.getVent() != null)
                    rec.setValue("XYZ", null);
                if (n.getNodeType() == HvacNode.NodeType.AMBIENT)
                    rec.setValue("AMBIENT", true);
            } else if (h instanceof HvacDuct d) {
                duct(d, rec);
            } else if (h instanceof HvacFan f) {
                Object model = f.getProp(HvacFan.OPT_FAN_MODEL);
                // Only the values of the fan's chosen model are kept: quadratic keeps MAX_FLOW and
                // MAX_PRESSURE, volume flow keeps VOLUME_FLOW, and pressure drop can add a ramp.
                if (!HvacFan.FAN_MODEL_QUADRATIC.equals(model)) {
                    rec.setValue("MAX_FLOW", null);
                    rec.setValue("MAX_PRESSURE", null);
                }
                if (!HvacFan.FAN_MODEL_VOLFLOW.equals(model))
                    rec.setValue("VOLUME_FLOW", null);
                if (HvacFan.FAN_MODEL_PRESDROP.equals(model) && f.getPressureFlow() != null && f.getPressureFlow().isRamp()
                    && f.getPressureFlow().val instanceof Ramp r) {
                    String id = f.getName() + "_RAMP";
                    rec.setValue("RAMP_ID", id);
                    d_ramps.add(new Object[] {f, id, r});
                }
                // A fan has no ramp key for its time function, so a ramp writes nothing while a
                // tau is written as TAU_FAN.
                timeFunction(f, rec, "TAU_FAN", null, f.getTauFunc());
            } else if (h instanceof HvacAircoil a) {
                // A fixed-Q aircoil clears the coolant values and writes the fixed heat with its
                // time function.
                if (a.getProp(HvacAircoil.OPT_AIRCOIL_MODEL) == HvacAircoil.Model.FIXEDQ) {
                    for (String key : List.of("COOLANT_SPECIFIC_HEAT", "COOLANT_MASS_FLOW", "COOLANT_TEMPERATURE", "EFFICIENCY"))
                        rec.setValue(key, null);
                    if (a.getFixedQ() != null) {
                        rec.setValue("FIXED_Q", fdsValue(a.getFixedQ().val));
                        timeFunction(a, rec, "TAU_AC", "RAMP_ID", a.getFixedQ().func);
                    }
                }
            }
            add(h, rec);
        }

        private void duct(HvacDuct d, FDSRenderRecord rec) {
            // A round duct keeps DIAMETER and clears AREA and PERIMETER; a non-circular one clears
            // DIAMETER.
            boolean round = d.getProp(HvacDuct.OPT_SHAPE) != HvacDuct.Shape.NON_CIRCULAR;
            rec.setValue(round ? "AREA" : "DIAMETER", null);
            if (round)
                rec.setValue("PERIMETER", null);
            // FAN_ID and AIRCOIL_ID stay only for their flow device; a damper or fan is wired to
            // what drives it, and a fixed volume flow writes its value and time function.
            Object flow = d.getProp(HvacDuct.OPT_AIRFLOW);
            if (flow != HvacDuct.AirflowObj.FAN)
                rec.setValue("FAN_ID", null);
            if (flow != HvacDuct.AirflowObj.AIRCOIL)
                rec.setValue("AIRCOIL_ID", null);
            if (flow == HvacDuct.AirflowObj.DAMPER) {
                rec.setValue("DAMPER", true);
                control(rec, d);
            } else if (flow == HvacDuct.AirflowObj.VOLFLOW && d.getVolflow() != null) {
                rec.setValue("VOLUME_FLOW", fdsValue(d.getVolflow().val));
                timeFunction(d, rec, "TAU_VF", "RAMP_ID", d.getVolflow().func);
            } else if (flow == HvacDuct.AirflowObj.FAN) {
                control(rec, d);
            }
            // ROUGHNESS stays only with explicit friction, and REVERSE only when it is true.
            if (d.getProp(HvacDuct.OPT_FRICTION_TYPE) != HvacDuct.FrictionType.EXPLICIT)
                rec.setValue("ROUGHNESS", null);
            if (!Boolean.TRUE.equals(d.getProp("REVERSE")))
                rec.setValue("REVERSE", null);
        }

        // ---- output ----

        private void isof(Isosurface i) {
            FDSRenderRecord rec = rec("ISOF");
            quantity(rec, i.getQuantity());
            List<Double> vals = new ArrayList<>();
            // The contour values are written as raw numbers; a single value is written as a
            // scalar.
            for (UnitDouble v : i.getContours())
                vals.add(v.getRawValue());
            rec.setValue("VALUE", vals.size() == 1 ? vals.get(0) : vals);
            // VELO_INDEX is written only for a velocity isosurface whose sign is not always
            // positive.
            if (i.getQuantity() != null && i.getQuantity().get() == Quantity.VELOCITY
                && i.getVelocitySign() != VelocitySign.ALWAYS_POSITIVE)
                rec.setValue("VELO_INDEX", i.getVelocitySign().veloIndex);
            add(i, rec);
        }

        /**
         * The PROP of a boundary quantity's settings (FDS PROP_ID on BNDF): the characteristic
         * velocity of the pressure coefficient, the gauge temperature and emissivity of the gauge
         * heat flux; none when they are FDS's defaults.
         */
        private void bndfProp(Boundaries b, IQuantity q, FDSRenderRecord bndf) {
            FDSRenderRecord prop = rec("PROP");
            // A PROP is made only when a setting differs from its default: a characteristic
            // velocity other than 1 m/s, or a gauge temperature or non-default gauge emissivity.
            // The BNDF then names it by PROP_ID.
            if (q.get() == Quantity.PRESSURE_COEFFICIENT && b.getPressCoeffCharVel() != null
                && b.getPressCoeffCharVel().getValue(SI.METER.divide(SI.SECOND)) != 1.0) {
                prop.setValue("ID", "BNDF_PRESSURE_COEFFICIENT");
                prop.setValue("CHARACTERISTIC_VELOCITY", val(b.getPressCoeffCharVel(), SI.METER.divide(SI.SECOND)));
            } else if (q.get() == Quantity.GAUGE_HEAT_FLUX
                && (b.getGaugeTemperature() != null || b.getGaugeEmissivity() != Boundaries.getDefaultPropGaugeEmissivity())) {
                prop.setValue("ID", "BNDF_GAUGE_HEAT_FLUX");
                prop.setValue("GAUGE_TEMPERATURE", val(b.getGaugeTemperature(), SI.CELSIUS));
                prop.setValue("GAUGE_EMISSIVITY", b.getGaugeEmissivity());
            } else {
                return;
            }
            bndf.setValue("PROP_ID", prop.getString("ID"));
            add(b, prop);
        }

        private void prof(ProfRec p) {
            FDSRenderRecord rec = rec("PROF");
            rec.setValue("ID", p.getName());
            rec.setValue("XYZ", xyz(p.getPoint()));
            quantity(rec, p.getQuantity());
            rec.setValue("IOR", p.getIOR());
            add(p, rec);
        }

        private void slcf(PlanarSlice s) {
            FDSRenderRecord rec = rec("SLCF");
            // Plane 0, 1 or 2 picks PBX, PBY or PBZ, with the position in model length units.
            rec.setValue(new String[] {"PBX", "PBY", "PBZ"}[s.getPlane()], val(s.getLocation(), M));
            quantity(rec, s.getQuantity());
            if (s.includeFlowVector())
                rec.setValue("VECTOR", true);
            if (s.isCellCentered())
                rec.setValue("CELL_CENTERED", true);
            add(s, rec);
        }

        private void slcf3d(VolumeSlice s) {
            FDSRenderRecord rec = rec("SLCF");
            // The box is written as XB from the slice's min and max on each axis.
            rec.setValue("XB", List.of(val(s.getMinx(), M), val(s.getMaxx(), M), val(s.getMiny(), M), val(s.getMaxy(), M),
                val(s.getMinz(), M), val(s.getMaxz(), M)));
            quantity(rec, s.getQuantity());
            if (s.includeFlowVector())
                rec.setValue("VECTOR", true);
            if (s.isCellCentered())
                rec.setValue("CELL_CENTERED", true);
            add(s, rec);
        }
    }

    // ---- helpers ----

    private String getChid() {
        // Without a name from a file or setChid, getChidUsAscii supplies one.
        return d_chid != null ? d_chid : getChidUsAscii(null, null);
    }

    /** Sets the CHID written into HEAD when records are rendered without a file (default: from the file name). */
    public void setChid(String chid) {
        d_chid = chid;
    }

    /** @return the value in the FDS unit (its own value if the units do not convert), null for null. */
    private static Double val(UnitDouble u, Unit<?> unit) {
        // A value that cannot be converted to the requested unit is written as its own number in
        // place of failing.
        if (u == null)
            return null;
        try {
            return u.getValue(unit);
        } catch (RuntimeException e) {
            return u.getValueNoUnit();
        }
    }

    /**
     * @return a kept FDS value as written: a model object by its name, a number with unit in the
     *         unit FDS uses for its kind, a point as its three coordinates, lists element-wise
     */
    private static Object fdsValue(Object v) {
        // The checks run in order: a named model object is written by its name before anything
        // else. A non-constant variant gives null, which list conversion drops. An unknown type
        // also gives null.
        if (v instanceof INamed n && v instanceof IPyroObject)
            return n.getName();
        if (v instanceof UnitDouble u)
            return fdsUnits(u);
        if (v instanceof Variant var)
            return var.isConstant() ? fdsValue(var.val) : null;
        if (v instanceof TimeBasedValue<?> t)
            return fdsValue(t.val);
        if (v instanceof UnitPoint3D p)
            return xyz(p);
        if (v instanceof Tuple3d p)
            return List.of(p.x, p.y, p.z);
        if (v instanceof Collection<?> c) {
            List<Object> list = new ArrayList<>();
            for (Object o : c) {
                Object f = fdsValue(o);
                if (f != null)
                    list.add(f);
            }
            return list;
        }
        if (v instanceof String || v instanceof Number || v instanceof Boolean)
            return v;
        return null;
    }

    /** @return the value in the unit FDS takes for its kind (the model's FDS unit system). */
    private static double fdsUnits(UnitDouble u) {
        SIUS us = SIUS.getInstance();
        // The unit type is looked up with true first and, failing that, with false; with no valid
        // type, or a failed conversion, the raw number is returned.
        int type = us.getType(u.getUnit(), true);
        if (!UnitSystem.isValidUnit(type))
            type = us.getType(u.getUnit(), false);
        Double v = UnitSystem.isValidUnit(type) ? val(u, us.getUnit(type)) : null;
        return v != null ? v : u.getValueNoUnit();
    }

    private static List<Double> xb(AABox b) {
        // FDS XB order: min and max of x, then of y, then of z.
        return List.of(b.getMinX(), b.getMaxX(), b.getMinY(), b.getMaxY(), b.getMinZ(), b.getMaxZ());
    }

    private static List<Double> xb(UnitPoint3D min, UnitPoint3D max) {
        return List.of(min.x(M), max.x(M), min.y(M), max.y(M), min.z(M), max.z(M));
    }

    private static List<Double> xyz(UnitPoint3D p) {
        return List.of(p.x(M), p.y(M), p.z(M));
    }

    /** @return the FDS name of a surface: the model default stands for the surface it points to. */
    private static String surfName(Surface s) {
        if (s instanceof DefaultSurface d) {
            // The model default is written as the surface it names; with no domain or no name it
            // is INERT, as is a null surface.
            String name = d.getDomain() == null ? "" : d.getDefaultSurfaceName();
            return name == null || name.isEmpty() ? "INERT" : name;
        }
        return s == null ? "INERT" : s.getName();
    }

    private static String name(IPyroObject o) {
        // Names an object for ramp IDs; an unnamed one falls back to its string form.
        return o instanceof INamed n ? n.getName() : String.valueOf(o);
    }
}
