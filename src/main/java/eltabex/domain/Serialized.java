/*
 * Holds every saved part of a fire model in public fields, each starting as an empty or default
 * object, so a new model is usable at once. The constructor can fill in defaults through
 * initDefaults. getParts collects the top-level objects, which setDomain attaches to a document
 * and generateNamesDB scans to seed the name database. NAME_SPACES lists the types that get a name
 * space each and is shared by isKeyedType and generateNamesDB. When a file is read, readObject
 * replaces the fields missing from it with fresh defaults.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroNamesDB;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.Corr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.Door;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.Evss;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.Exit;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.Slice;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.scenario.Scenario;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagRoot;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;

/**
 * The saved document: every part of the model that is written to a model file. The document
 * (PyroMod) holds one and swaps it as a whole when a model is opened.
 */
public class Serialized implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The types whose objects share one name space each (FDS IDs must be unique within a record type). */
    private static final Class<?>[] NAME_SPACES = {
        Grid.class, Surface.class, Material.class, ExSpec.class, Reaction.class,
        Particle.class, IDevice.class, ControlBridge.class, Zone.class, IHvacObject.class, Slice.class,
        SmokeLinkModel.class, HeatLinkModel.class, SprinklerLinkModel.class, SprayModel.class,
        ModelCheck.class, Tag.class, eltabex.domain.appearance.Material.class, Scenario.class,
        Evac.class, Pers.class, Exit.class, Door.class, Entr.class, Corr.class, Evho.class, Evss.class,
    };

    public SimParams simParams = new SimParams();
    public GridList grids = new GridList();
    public ModelComposite obstructions = new ModelComposite(Intl.intl("Model"));
    public ZoneMgr zones = new ZoneMgr();
    public FloorManager floors = new FloorManager();
    public BridgeList bridges = new BridgeList();
    public RasterizationOptions rastProps = new RasterizationOptions();

    public SurfaceManager surfmgr = new SurfaceManager();
    public MaterialManager matmgr = new MaterialManager();
    public MaterialDB appearances = new MaterialDB();
    public ReactionList reactions = new ReactionList();
    public ExSpecList exSpecs = new ExSpecList();
    public ParticleList particles = new ParticleList();

    public DeviceManager devices = new DeviceManager();
    public ControlMgr controls = new ControlMgr();
    public SmokeLinkModelMgr smokeLinkModels = new SmokeLinkModelMgr();
    public HeatLinkModelMgr heatLinkModels = new HeatLinkModelMgr();
    public SprinklerLinkModelMgr sprkLinkModels = new SprinklerLinkModelMgr();
    public SprayModelMgr sprayModels = new SprayModelMgr();
    public HvacList hvacSystem = new HvacList();

    public SliceList slices = new SliceList();
    public Slice3dList slices3d = new Slice3dList();
    public IsosurfaceMgr isosurfaces = new IsosurfaceMgr();
    public Boundaries boundaryOutput = new Boundaries();
    public Plot3d plot3d = new Plot3d();
    public HvacNodeOutput hvacNodeOut = new HvacNodeOutput();
    public HvacDuctOutput hvacDuctOut = new HvacDuctOutput();
    public ProfList profs = new ProfList();

    public ViewMgr views = new ViewMgr();
    public TagRoot tagMgr = new TagRoot();
    public ScenarioList scenarios = new ScenarioList();
    public ModelCheckManager modelCheckManager = new ModelCheckManager();

    /**
     * The primitive fields get no replacement in readObject; when a file lacks them they read as
     * false.
     */
    public boolean enableFdsEvac;
    public EvacList evacs = new EvacList();
    public EntrList entrs = new EntrList();
    public EvhoList evhos = new EvhoList();
    public CorrList corrs = new CorrList();
    public EvssList evsss = new EvssList();
    public ExitList exits = new ExitList();
    public PersList perss = new PersList();
    public DoorList doors = new DoorList();

    /** FDS records kept as text because they are not modelled (written as they are). */
    public String unprocessedRecords = "";
    /**
     * A new model's last run starts in serial mode.
     */
    public FDSRun lastFDSRun = new FDSRun(FDSRun.Mode.SERIAL);
    public FDSClusterOptions clusterOptions = new FDSClusterOptions(List.of(), 1);
    public ResultsArchive resultsArchive = new ResultsArchive();

    /** Write protection: while set, edits need the password whose hash is kept. */
    public boolean d_protect;
    /**
     * Empty until a password is set; readObject turns a missing value into an empty array rather
     * than leaving null.
     */
    public byte[] d_protectPassHash = new byte[0];

    /** @param initDefaults whether to add the default contents of a new model (species, ...) */
    public Serialized(boolean initDefaults)
    {
        // This runs whether or not defaults are requested; if it leaves the default surface null,
        // initDefaults repeats the lookup after adding the predefined surfaces.
        simParams.getMisc().setSurfDefault(surfmgr.get(PredefSurf.INERT));
        if (initDefaults)
            initDefaults();
    }

    /** Adds whatever default contents are missing: predefined surfaces, the implicit species. */
    public void initDefaults()
    {
        surfmgr.addPredefined();
        exSpecs.addDefaults();
        // Default scenarios are added only when the model has none at any depth, so calling
        // initDefaults on an opened model keeps its scenarios as they are.
        if (scenarios.flatten().isEmpty())
            scenarios.addDefaults();
        // The default surface is filled only while still null, so a surface already chosen is
        // kept.
        if (simParams.getMisc().getSurfDefault() == null)
            simParams.getMisc().setSurfDefault(surfmgr.get(PredefSurf.INERT));
    }

    /** @return every top-level part that is an object of the document */
    public List<IPyroObject> getParts()
    {
        // Parts from PyroMod.getMembers come first, and the tag root and the eight evacuation
        // lists are appended. A new list is built on each call, so callers may change it.
        List<IPyroObject> parts = new ArrayList<>(PyroMod.getMembers(this, false));
        parts.addAll(List.of(tagMgr, corrs, doors, entrs, evacs, evhos, evsss, exits, perss));
        return parts;
    }

    /** Attaches every part to the document (null detaches them). */
    public void setDomain(PyroMod domain)
    {
        for (IPyroObject part : getParts())
            part.setDomain(domain, domain);
    }

    /** @return whether the document keeps the names of objects like obj unique */
    public static boolean isKeyedType(Object obj)
    {
        // Returns on the first listed class or interface the object is an instance of.
        for (Class<?> type : NAME_SPACES)
            if (type.isInstance(obj))
                return true;
        return false;
    }

    /** @return a name database with the name spaces of the model; names register as objects join it */
    public PyroNamesDB generateNamesDB()
    {
        PyroNamesDB db = new PyroNamesDB();
        // The name spaces are created first so that getNames below has one to return for each
        // keyed object.
        for (Class<?> type : NAME_SPACES)
            db.addNames(type);
        // The names already in the document (a new model's defaults, an opened file's objects).
        for (IPyroObject part : getParts())
        {
            List<IPyroObject> objs = new ArrayList<>();
            objs.add(part);
            // A composite contributes all its nested members as well as itself, so names deep
            // inside, such as in the obstruction tree, are registered too.
            if (part instanceof Composite<?> c)
                objs.addAll(c.getDeepMembers());
            for (IPyroObject o : objs)
                if (o instanceof INamed n && n.getName() != null)
                    db.getNames(o).updateRegisteredName(null, n.getName());
        }
        return db;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // defaultReadObject sets fields that are absent from the stream to null instead of running
        // their initializers, so each object field below is rebuilt with the same value its
        // initializer gives a new model.
        in.defaultReadObject();
        // Parts added after a file was written are missing from it.
        if (lastFDSRun == null)
            lastFDSRun = new FDSRun(FDSRun.Mode.SERIAL);
        if (clusterOptions == null)
            clusterOptions = new FDSClusterOptions(List.of(), 1);
        if (resultsArchive == null)
            resultsArchive = new ResultsArchive();
        if (unprocessedRecords == null)
            unprocessedRecords = "";
        if (d_protectPassHash == null)
            d_protectPassHash = new byte[0];
        if (modelCheckManager == null)
            modelCheckManager = new ModelCheckManager();
        // An empty list here still gets the default scenarios if initDefaults is called
        // afterwards.
        if (scenarios == null)
            scenarios = new ScenarioList();
        if (rastProps == null)
            rastProps = new RasterizationOptions();
        if (hvacNodeOut == null)
            hvacNodeOut = new HvacNodeOutput();
        if (hvacDuctOut == null)
            hvacDuctOut = new HvacDuctOutput();
        if (profs == null)
            profs = new ProfList();
        if (matmgr == null)
            matmgr = new MaterialManager();
    }
}
