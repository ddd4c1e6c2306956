/*
 * PyroMod is the root domain object of the model. It holds one Serialized instance with every
 * record list and manager, exposes them through getters, and replaces that instance as a whole
 * when a model is reset, opened, imported from FDS or converted from older formats. Change events
 * raised by members go through PyroEvents, which does three things before observers are told: it
 * refreshes geometry proximity data, deselects removed objects, and updates the refinement and
 * rasterization caches. Every wholesale replacement runs inside an event pause and is followed by
 * one combined model-changed and filename-changed event. The lock, selection model, task manager,
 * caches and name database live beside the serialized data, and saveModel does not write them.
 */
package eltabex;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import eltabex.domain.ExSpecList;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.FloorManager;
import eltabex.domain.GeomLocator;
import eltabex.domain.GeomProximity;
import eltabex.domain.GridList;
import eltabex.domain.GridRefinementResultsCache;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.ResultsArchive;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.scenario.ScenariosCtrl;
import eltabex.domain.tags.TagRoot;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.zones.ZoneMgr;
import eltabex.event.NonModifyingEvent;
import eltabex.gui.actions.Undo;
import eltabex.io.BimImporter;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.io.eltabexV4V5.Convert;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * The main class for the EltaBex editor/model. 
 */
public class PyroMod extends Mediator implements Serializable, IPyroObject
{
    static final long serialVersionUID = 1L;
    /**
     * Event keys are shared marker objects. EVT_SEL, EVT_FILENAME_CHANGED, EVT_PREFS_CHANGED and
     * EVT_UNITSYSTEM_CHANGED are NonModifyingEvent instances, while the other keys are plain
     * Objects, apart from the String below.
     */
    public static final Object EVT_CHANGED = new Object();
    public static final Object EVT_SEL = new NonModifyingEvent();
    public static final Object EVT_CHILDREN_CHANGED = new Object();
    /**
     * Unlike its neighbours, this key is a String literal rather than a freshly created Object.
     */
    public static final Object EVT_PARENT_CHANGED = "PARENT_CHANGED"; 
    public static final Object EVT_ENABLED_CHANGED = new Object();
    public static final Object EVT_VISIBILITY_CHANGED = new Object();
    public static final Object EVT_FORCEWRITE_CHANGED = new Object();
    public static final Object EVT_CHILDREN_ADDED = new Object();
    public static final Object EVT_CHILDREN_REMOVED = new Object();
    public static final Object EVT_FILENAME_CHANGED = new NonModifyingEvent();
    public static final Object EVT_FDS_RUN_CHANGED = new Object();
    public static final Object EVT_FDS_CLUSTER_OPTIONS_CHANGED = new Object();
    public static final Object EVT_MODEL_CHANGED = new Object();
    public static final Object EVT_PREFS_CHANGED = new NonModifyingEvent();
    public static final Object EVT_UNITSYSTEM_CHANGED = new NonModifyingEvent();
    public static final Object EVT_UNPROC_RECS_CHANGED = new Object();
    public static final Object EVT_APPEARANCE = new Object();
    public static final Object EVT_FDS_EVAC_CHANGED = new Object();
    public static final Object EVT_RAST_PROPS = new Object();
    public static final Object EVT_NAME_CHANGED = new Object();
    public static final Object EVT_SCENARIO_CHANGED = new Object();
    
    /**
     * Holds all persistent model data and is replaced as a whole by setSerialized. Every getter
     * below reads through it, so objects fetched before a replacement still belong to the previous
     * model.
     */
    private Serialized ser;
    /**
     * Shared by every Lock returned from beginRead and beginWrite. Like the other transient fields
     * here, it is not written by saveModel, which writes only ser.
     */
    private final transient ReadWriteLock d_lock = 
        new ReentrantReadWriteLock();
    /**
     * Final but assigned in the constructor, inside the event pause, before any Serialized is
     * installed.
     */
    private final transient PyroTaskManager d_taskMan; 
    private transient EltaBexSelectionModel d_selModel;
    /**
     * Built with this model as owner and refreshed by PyroEvents.fireNotification on every event
     * dispatch, before observers are notified.
     */
    private final transient GridRefinementResultsCache d_refinementResults = 
        new GridRefinementResultsCache(this);
    /**
     * Refreshed in the same dispatch as the refinement cache, directly after it.
     */
    private final transient FDSRasterization d_rasterizations = 
        new FDSRasterization(this);
    
    /** Describes how pasted objects are merged with existing ones. */
    public static class PasteOption
    {
        /**
         * One of these four codes goes in command. param is carried through unchanged alongside
         * it, and this class does not check it.
         */
        public static final int PASTE_ADD_INCOMING = 0;
        public static final int PASTE_REPLACE_EXISTING = 1;
        public static final int PASTE_KEEP_EXISTING = 2;
        public static final int PASTE_MAKE_INCOMING_UNIQUE = 3;
        public final int command;
        public final Object param;
        
        public PasteOption(int command, Object param)
        {
            this.command = command;
            this.param = param;
        }
    }
    
    /**
     * Creates an empty model without defaults, with events enabled.
     */
    public PyroMod()
    {
        this(false);
    }
    
    public PyroMod(boolean initDefaults)
    {
        this(null, initDefaults, true);
    }
    
    /**
     * Wraps an existing Serialized without initializing defaults, with events enabled.
     */
    public PyroMod(Serialized preSer)
    {
        this(preSer, false, true);
    }
    
    /**
     * Events are installed first because openPause and the assert in setSerialized both go through
     * getEvents. The collaborators are created before setSerialized because it calls
     * d_selModel.clearSelection and d_scenarioCtrl.attach; reversing that order would dereference
     * null fields.
     */
    public PyroMod(Serialized preSer, boolean initDefaults, boolean enableEvents)
    {
        // Without events enabled, a do-nothing event handler is used.
        if (enableEvents)
            setEvents(new PyroEvents());
        else
            setEvents(new NilEvents());
        
        // openPause(false) keeps construction from producing notifications. setSerialized asserts
        // that events are not listening, so it must run inside such a pause.
        try (IDomainObject.EventPause paused = openPause(false))
        {
            d_selModel = new EltaBexSelectionModel();
            d_taskMan = new PyroTaskManager(this);
            d_geomLocator = new GeomLocator();
            d_geomProx = new GeomProximity(this);
            d_scenarioCtrl = new ScenariosCtrl();
            if (preSer == null)
                setSerialized(new Serialized(initDefaults));
            else
                setSerialized(preSer);
            ser.setDomain(this);
            // Links the selection model to this root, which serves as both its domain and its
            // parent.
            d_selModel.setDomain(this, this);
        }
    }
    
    /**
     * Delegates to the static form, using the current ser.
     */
    public Collection<? extends IPyroObject> getSelectableMembers()
    {
        return getSelectableMembers(ser);
    }
    
    /**
     * Each list is added, followed by its deep members, to an insertion-ordered set. An object
     * reachable from two lists therefore appears once, at its first position. Unlike getMembers,
     * this includes tagMgr and leaves out the floor, output, link-model and evacuation lists.
     */
    public static Collection<? extends IPyroObject> getSelectableMembers(Serialized ser)
    {
        Set<IPyroObject> members = new LinkedHashSet<>();
        members.add(ser.views);
        members.addAll(ser.views.getDeepMembers());
        members.add(ser.tagMgr);
        members.addAll(ser.tagMgr.getDeepMembers());
        members.add(ser.grids);
        members.addAll(ser.grids.getDeepMembers());
        members.add(ser.zones);
        members.addAll(ser.zones.getDeepMembers());
        members.add(ser.reactions);
        members.addAll(ser.reactions.getDeepMembers());
        members.add(ser.matmgr);
        members.addAll(ser.matmgr.getDeepMembers());
        members.add(ser.surfmgr);
        members.addAll(ser.surfmgr.getDeepMembers());
        members.add(ser.exSpecs);
        members.addAll(ser.exSpecs.getDeepMembers());
        members.add(ser.particles);
        members.addAll(ser.particles.getDeepMembers());
        members.add(ser.devices);
        members.addAll(ser.devices.getDeepMembers());
        members.add(ser.controls);
        members.addAll(ser.controls.getDeepMembers());
        members.add(ser.slices);
        members.addAll(ser.slices.getDeepMembers());
        members.add(ser.slices3d);
        members.addAll(ser.slices3d.getDeepMembers());
        members.add(ser.hvacSystem);
        members.addAll(ser.hvacSystem.getDeepMembers());
        members.add(ser.obstructions);
        members.addAll(ser.obstructions.getDeepMembers());
        members.add(ser.modelCheckManager);
        members.addAll(ser.modelCheckManager.getDeepMembers());
        return members;
    }
    
    /**
     * Acts on ser.appearances. setSerialized keeps the existing appearance database across model
     * swaps, so the directories set here stay in effect for later models.
     */
    public void initializeDatabases(File appDir, File userDir)
    {
        ser.appearances.setDBDirs(appDir, userDir);
        ser.appearances.scan();
    }
    
    /** @return appearances used by surfaces or by generic geometry. */
    public Set<Material> getInUseAppearances()
    {
        // Surfaces come first, and those without an appearance are skipped. Each GenericGeomSrc
        // then adds only the used materials that are Material instances; other IMaterial kinds are
        // dropped by the filter.
        Set<Material> inUse = new LinkedIdentityHashSet<>();
        for (Surface surf : getSurfaceMgr().flatten())
        {
            Material appearance = surf.getAppearance();
            if (appearance != null)
                inUse.add(appearance);
        }
        for (GenericGeomSrc geomSrc : getObstructions().flatten(GenericGeomSrc.class))
        {
            Set<IMaterial> usedIMats = geomSrc.getUsedMaterials();
            LinkedIdentityHashSet<Material> usedMats = usedIMats.stream()
                .filter(imat -> imat instanceof Material)
                .map(imat -> (Material) imat)
                .collect(Collectors.toCollection(LinkedIdentityHashSet::new));
            inUse.addAll(usedMats);
        }
        return inUse;
    }
    
    // For speedup reasons, automatic updates to various acceleration 
    // structures can be turned off.
    private boolean d_autoProxUpdate = true;
    /**
     * While this is false, updateGeom does nothing and proximity data stays as it was until the
     * flag is set again and another event fires. readFDS6File turns it off on its temporary
     * parsing model.
     */
    public void setAutoProxUpdate(boolean autoUpdate)
    {
        d_autoProxUpdate = autoUpdate;
    }
    
    // Transient, non-application data structures which speed up searches.
    private final transient GeomProximity d_geomProx;
    /**
     * Rebuildable search helpers; neither is part of the saved model.
     */
    private final transient GeomLocator d_geomLocator;
    public GeomLocator getGeomLocator() { return d_geomLocator; }
    public GeomProximity getGeomProx() { return d_geomProx; }
    /**
     * Disabling only clears the flag on d_geomProx. Enabling re-adds every geometry source from
     * getAllGeom and then forces one update.
     */
    public void updateGeomSearchesEnabled(boolean enabled)
    {
        d_geomProx.setEnabled(enabled);
        if (enabled)
        {
            // Re-add all geometry.
            for (IPyroGeomSrc src : getAllGeom())
                d_geomProx.add(src);
            // Bracketing the update with pauseUpdates(false) and resumeUpdates groups any events
            // the update raises into one dispatch at resume.
            pauseUpdates(false); // Allow immediate updates.
            d_geomProx.update();
            resumeUpdates();
        }
    }
    /** 
     * Updates geometric acceleration structures used to find things like
     * geom near other geom.  This method is automatically called as needed.
     */
    public void updateGeom()
    {
        // Checks whether the pending PyroMod channel contains EVT_MODEL_CHANGED, which resetModel,
        // openModel, fromLegacy and readFDS6File raise after replacing the model. Only then is the
        // update wrapped in a pause, so events raised after a whole-model swap are batched.
        if (d_autoProxUpdate)
        {
            boolean modChanged = getEvents().getEvents(PyroMod.class).containsChange(EVT_MODEL_CHANGED);
            if (modChanged)
                pauseUpdates(false);
            
            d_geomProx.update();
            
            if (modChanged)
                resumeUpdates();
        }
    }
    
    /**
     * Specifies the policy governing things which must happen each time
     * that events are fired; each object has a single instance of this class
     * used for the duration of the life of that object.  
     */
    private class PyroEvents extends Events 
    {
        /**
         * Installed only when events are enabled. Updating and deselecting before
         * super.fireNotification means observers see geometry data and a selection that already
         * match the changes being announced.
         */
        @Override protected void fireNotification()
        {
            // Things happening here:
            // 1.  We update geometry searches and refinement results BEFORE
            //     issuing events in case they are sufficiently important for 
            //     other components to get notified about.
            // 2.  We deselect any objects which are being removed (needs 
            //     to happen as soon as possible, including before any 
            //     notification.
            // 3.  The parent class's notification (including firing events) 
            //     to the objects which are interested in them.
            
            // 1.
            updateGeom();
            
            // 2.  The odd construction here is used because calls to 
            // deselectAll() result in events being fired which cause the 
            // events handling to call fireNotification() recursively.
            pauseUpdates(false);
            // Covers every channel pending in this dispatch, so no removed object stays selected
            // when observers receive the removal.
            for (EventChannel channel : getChannels())
            {
                d_selModel.deselectAll(channel.getRemovedObjs());
            }
            resumeUpdates();
                    
            // Now, refinement results.  These aren't necessary for 
            // affected domain objects to be notified, so they are done
            // later.
            d_refinementResults.update(this);
            // Receives the same Events instance as the refinement cache, and both run before any
            // observer.
            d_rasterizations.update(this);
            
            // 3.
            super.fireNotification();
        }
    }
    /** @return FDS rasterization results. */
    public FDSRasterization getRasterizations() { return d_rasterizations; }
    /** @return Results of grid refinement zone discretizations. */
    public RefinementZoneUtil.RefinementResults getRefinementResults()
    {
        // Returns whatever the cache computed during the latest event dispatch.
        return d_refinementResults.getResults();
    }     
    public PyroTaskManager getTaskManager() { return d_taskMan; }
    /**
     * Undo history belongs to the task manager rather than ser, so saveModel does not store it.
     */
    public Undo undoStack() { return d_taskMan.getUndoManager(); }
    public EltaBexSelectionModel getSelectionModel() { return d_selModel; }

    /**
     * Reset operation, which clears everything and initializes "default"
     * scenario contents.
     */
    public void resetModel(boolean initDefaults)
    {
        // The selection is cleared before the swap, so nothing selected belongs to the discarded
        // data; setSerialized clears it again afterwards.
        try (IDomainObject.EventPause ignoreEvents = openPause(false))
        {
            d_selModel.clearSelection();
            if (initDefaults)
                ExSpecList.reloadPredefinedSpecies(); // Load species data
            setSerialized(new Serialized(initDefaults));
        }
        // Fired after the pause closes, so observers get one combined notice for the whole reset
        // rather than one per member.
        getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
    }

    public RasterizationOptions getRastOptions() 
    { 
        return ser.rastProps; 
    }
    public void setRastProps(RasterizationOptions props)
    {
        // Uses equals, so an equivalent options object is ignored and no EVT_RAST_PROPS fires.
        // Otherwise the given object is stored as is.
        if (ser.rastProps.equals(props))
            return;
        
        ser.rastProps = props;
        getEvents().changed(this, EVT_RAST_PROPS);
    }
    
    public ModelComposite getObstructions() { return ser.obstructions; }
    public ScenarioList getScenarios() { return ser.scenarios; }
    public SimParams getSimParams() { return ser.simParams; }
    public MaterialManager getMaterialMgr() { return ser.matmgr; }
    public SurfaceManager getSurfaceMgr() { return ser.surfmgr; }
    public ModelCheckManager getModelCheckMgr()  {  return ser.modelCheckManager; }
    public ReactionList getReactions() { return ser.reactions; }
    public String getUnprocessedRecords() { return ser.unprocessedRecords; }
    public void setUnprocessedRecords(String unprocessedRecords)
    {
        // Stores the text as given and raises EVT_UNPROC_RECS_CHANGED through changedEvt on every
        // call, even when the value is unchanged.
        ser.unprocessedRecords = unprocessedRecords;
        changedEvt(EVT_UNPROC_RECS_CHANGED);
    }

    public boolean fromLegacy(File psmFile, File dbDir, eltabex.legacy_2006_2.PyroMod pyModOld, 
            WarningReport<Warning> warnings)
    {
        // Conversion happens in two steps. The 2006 data is first translated into the 2012
        // Serialized form, then wrapped in a 2012 PyroMod and passed to the overload below, which
        // finishes the conversion and fires the change events.
        eltabex.legacy_2006_2.Serialized serOld = pyModOld.ser;
        eltabex.legacy_2012_1.domain.Serialized ser;
        try (IDomainObject.EventPause ignoreEvents = openPause(false))
        {
            // Start by clearing the current model 
            resetModel(false);
            
            Convert cvt = new Convert(dbDir, warnings);
            ser = new eltabex.legacy_2012_1.domain.Serialized(false);
            ser = cvt.fromLegacy(ser, serOld);
        }
        
        // Built after the pause closes. The second step's return value is passed back unchanged.
        eltabex.legacy_2012_1.PyroMod pyModMed = new eltabex.legacy_2012_1.PyroMod(ser);
        return fromLegacy(psmFile, dbDir, pyModMed, warnings);
    }
    
    public boolean fromLegacy(File psmFile, File dbDir, eltabex.legacy_2012_1.PyroMod pyModOld, 
            WarningReport<Warning> warnings)
    {
        eltabex.legacy_2012_1.domain.Serialized serOld = pyModOld.ser;

        try (IDomainObject.EventPause ignoreEvents = openPause(false))
        {
            // Start by clearing the current model 
            resetModel(false);
        
            // The converter is given this model's current appearance database, which setSerialized
            // keeps across the reset above.
            eltabex.io.eltabexV5V6.Convert cvt = new eltabex.io.eltabexV5V6.Convert(dbDir, warnings);
            Serialized ser = new Serialized(false);
            ser = cvt.fromLegacy(psmFile, ser, serOld, getAppearances());
            // Installed inside the pause. The single change event below reports the converted
            // model after the pause closes.
            setSerialized(ser);
        }
        getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
        return true;
    }
    
    private static void showWarnings(WarningReport<Warning> warnings, boolean suppress)
    {
        // An empty report does nothing. Otherwise the report goes to a modal dialog over the main
        // frame, or to standard output when suppress is true.
        if (!warnings.isEmpty())
        {
            if (!suppress)
            {
                WarningDlg<Warning> dlg = new WarningDlg<Warning>(
                    Application.getApp().getMainFrame(), 
                    Intl.intl("PSM Warnings"),
                    Intl.intl("There were some problems reading the EltaBex file."
                    + "  The following table lists the problems and how they were resolved."),
                    warnings);
                dlg.doModal();
            }
            else
                System.out.println("Warnings:\n" + warnings.prepareReport());
        }
    }
    
    public void openModel(EltaBexObjectInputStream ois, 
        boolean suppressWarnings) throws IOException, ClassNotFoundException, Exception
    {   
        try (IDomainObject.EventPause ignoreEvents = openPause(false))
        {
            // Species data is reloaded before readModel, so it is in place while the stream builds
            // the model.
            ExSpecList.reloadPredefinedSpecies(); // Important to load species data

            // If readModel throws, try-with-resources still closes the pause, the previous ser
            // remains, and no change event fires.
            Serialized serNew = ois.readModel();
            setSerialized(serNew);
    
            // Warnings from the stream are shown while events are still paused, before observers
            // learn of the new model.
            showWarnings(ois.getWarnings(), suppressWarnings);
        }
        getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
    }
    
    public void saveModel(ObjectOutputStream oos) throws IOException
    {
        // Writes only ser. Transient collaborators such as the selection, task manager, lock and
        // caches are not stored.
        oos.writeObject(ser);
    }

    public boolean readBIMFile(String filename)
    {
        // Imports into the current ser rather than a fresh model. Any Throwable is caught and
        // turned into false, so resumeUpdates runs after a failure too and releases the events
        // held since pauseUpdates.
        boolean result = true;
        pauseUpdates();
        try
        {
            BimImporter.open(ser, filename);
        }
        catch (Throwable e)
        {
            result = false;
            e.printStackTrace(); // FIXME: This should be shown in GUI
        }
        resumeUpdates();
        return result;
    }
    
    /** Imports a fire dynamics simulator input file, replacing the current
     * model.
     * @return true if the import succeeds
     * @throws Exception */
    public boolean readFDS6File(String filename, boolean suppressWarnings) throws Exception 
    {
        // Parsing goes into a separate model, so a parse that throws out of this method leaves the
        // current model and its events untouched.
        try (IDomainObject.EventPause ignoreEvents = openPause(false))
        {
            PyroMod tempMod = new PyroMod();
            // Proximity updates are switched off on the temporary model while the parser adds its
            // records.
            tempMod.setAutoProxUpdate(false);
    
            FDSParser parser = FDS.newParser(6);
            FDSParseResult result = parser.parseFile(filename, tempMod);
            
            result.warningReport.showWarnings(suppressWarnings);
            // initDefaults runs on the parsed data before that data is moved into this model.
            // setSerialized then points its domain at this model, and default floors are added
            // afterwards.
            tempMod.ser.initDefaults();
            setSerialized(tempMod.ser);
            getFloorManager().addDefaults();
            tempMod = null;
        }
        
        getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
        return true;
    }
    
    /**
     * The root model always reports 0.
     */
    @Override public long getResultsId() { return 0; }

    // Names database used for autogenerating names in "NNN" type formats.
    private PyroNamesDB d_names;
    
    /**
     * Created once in the constructor and re-attached to this model by every setSerialized call.
     */
    private final ScenariosCtrl d_scenarioCtrl;
    
    public PyroNamesDB getNames()
    {
        return d_names;
    }
    
    /**
     * Both overloads delegate to the current d_names, which every setSerialized rebuilds. A
     * generator obtained before a model swap therefore belongs to the old database.
     */
    public NameGenerator getNames(Object obj) 
    {
        return d_names.getNames(obj);
    }
    
    public NameGenerator getNames(Class type) 
    {
        return d_names.getNames(type);
    }
    
    /** Sets the serialized data for the document and sets the appropriate 
     * domain pointer. */
    public void setSerialized(PyroMod tempMod)
    {
        // The data is detached from the temporary model, then attached to this one. The temporary
        // model must not be used afterwards, because it shares the same Serialized.
        try (IDomainObject.EventPause ignoreEvents = openPause(false))
        {
            tempMod.ser.setDomain(null);
            setSerialized(tempMod.ser);
        }
    }
    
    public void setSerialized(Serialized serialized)
    {
        // Callers must have paused events. Every caller in this class does so with
        // openPause(false), including the constructor.
        assert !getEvents().isListening();
        
        // If there is an existing serialized object, then clear its domain 
        // pointer and keep its appearance database, loading the new 
        // appearances into it.
        MaterialDB matDB = null;
        // Example: when a file is opened, the old ser's MaterialDB stays as this model's database
        // and the file's appearances are loaded into it. Directories set by initializeDatabases
        // therefore survive the swap. On the first call from the constructor ser is null, so the
        // incoming database is used as it is.
        MaterialDB newMatDB = serialized.appearances;
        if (ser != null)
        {
            ser.setDomain(null);
            matDB = ser.appearances; 
        }
        
        ser = serialized;
        // The names database is rebuilt from the incoming data, so generated names continue from
        // that model's existing names.
        d_names = ser.generateNamesDB();
        
        if (matDB != null)
            ser.appearances = matDB;
        // setDomain runs after the kept database has been put back, so members attach to the
        // database that remains; loadFrom then fills it.
        ser.setDomain(this);
        
        if (matDB != null)
            matDB.loadFrom(newMatDB); 
        
        // Any selection from the old model is dropped, and the scenario controller is re-attached
        // to the new data.
        d_selModel.clearSelection();
        d_scenarioCtrl.attach(this);
    }

    public GridList getGridManager() { return ser.grids; }
    public ZoneMgr getZoneMgr() { return ser.zones; }
    public BridgeList getBridges() { return ser.bridges; }
    public FloorManager getFloorManager() { return ser.floors; }

    /** Assigns a new PL3D model record and generates appropriate events that it
     * has changed. */
    public void setPL3DRecord(Plot3d rec)
    {
        // The previous record is detached before rec is attached with this model as domain and
        // parent. rec must not be null, since setDomain is called on it.
        if (ser.plot3d != null)
            ser.plot3d.setDomain(null, null);
        ser.plot3d = rec;
        ser.plot3d.setDomain(this, this);
        getEvents().changed(ser.plot3d);
    }
    
    public void setSimParams(SimParams params)
    {
        // The previous parameters are detached first. fireAllChangedEvt then reports every part of
        // the new record, rather than a single change on the root.
        if (ser.simParams != null)
            ser.simParams.setDomain(null, null);
        ser.simParams = params;
        ser.simParams.setDomain(this,  this);
        ser.simParams.fireAllChangedEvt();
    }
    
    public SmokeLinkModelMgr getSmokeLinkModels() { return ser.smokeLinkModels; }
    public HeatLinkModelMgr getHeatLinkModels() { return ser.heatLinkModels; }
    public SprinklerLinkModelMgr getSprinklerLinkModels() { return ser.sprkLinkModels; }
    public SprayModelMgr getSprayModels() { return ser.sprayModels; }
    public DeviceManager getDevices() { return ser.devices; }
    public ControlMgr getControls() { return ser.controls; }
    public Boundaries getBoundaryOutput() { return ser.boundaryOutput; }
    public void setBoundaries(Boundaries bounds) 
    { 
        // The change is reported on the Boundaries object itself, and no domain pointers are
        // adjusted here.
        ser.boundaryOutput = bounds; 
        getEvents().changed(ser.boundaryOutput);
    }   
    public IsosurfaceMgr getIsofList() { return ser.isosurfaces; }
    public SliceList getSlcfList() { return ser.slices; }
    public Slice3dList getSlcf3dList() { return ser.slices3d; }
    public ParticleList getPartList() { return ser.particles; };
    public ExSpecList getExSpecList() { return ser.exSpecs; };
    public HvacList getHvacList() { return ser.hvacSystem; }

    /**
     * Also decides whether the eight evacuation lists are included in getMembers.
     */
    public boolean getFdsEvacEnabled() { return ser.enableFdsEvac; }
    
    public EvacList getEvacList() { return ser.evacs; }
    public EntrList getEntrList() { return ser.entrs; }
    public EvhoList getEvhoList() { return ser.evhos; }
    public CorrList getCorrList() { return ser.corrs; }
    public EvssList getEvssList() { return ser.evsss; }
    public ExitList getExitList() { return ser.exits; }
    public PersList getPersList() { return ser.perss; }
    public DoorList getDoorList() { return ser.doors; }
    
    public Plot3d getPlot3d() { return ser.plot3d; }
    public HvacNodeOutput getHvacNodeOutput() { return ser.hvacNodeOut; }
    public HvacDuctOutput getHvacDuctOutput() { return ser.hvacDuctOut; }
    public ProfList getProfList() { return ser.profs; }
    
    public ViewMgr getViews() { return ser.views; }
    public TagRoot getTags() { return ser.tagMgr; }
    
    /** @return the materials database */
    public MaterialDB getAppearances() { return ser.appearances; } 
    
    /** @return The default surface object to use for this simulation, or the
     * predefined INERT surface if there is no default surface object.
     */
    public Surface getDefaultSurface()
    {
        // Falls back to the predefined INERT surface when the surface manager has no default
        // surface object.
        DefaultSurface defSurface = getSurfaceMgr().getDefaultSurfaceObj(); 
        return defSurface != null ? defSurface : getSurfaceMgr().get(PredefSurf.INERT);
    }

    /** If the surface defaults have been changed, all objects using the 
     * current default surface will be repointed. 
     * @return true if the refresh works okay, or false otherwise.
     */
    public boolean refreshDefaultSurface()
    {
        // Nothing is repointed when the surface manager reports failure; false is returned at
        // once.
        if (!getSurfaceMgr().refreshDefaultSurface(this))
            return false;
        
        // Set the appropriate field in the MISC record.
        getSimParams().getMisc().setSurfDefault(getSimParams().getMisc().getSurfDefault());
        
        // Particles
        for (Particle p : ser.particles.flatten(Particle.class))
            if (p.getSurface() instanceof DefaultSurface)
                p.setSurface(getSurfaceMgr().getDefaultSurfaceObj());
        
        // Obstructions 
        for (Obstruction o : ser.obstructions.flatten(Obstruction.class))
        {
            // Example: an obstruction with surfaces [A, D, D], where D is a DefaultSurface, gets
            // one copied array with both D slots replaced and a single setSurfaces call. An
            // obstruction with no DefaultSurface entries is left untouched.
            Surface[] surfaces = o.getSurfaces();
            boolean modified = false;
            for (int i = 0; i < surfaces.length; ++ i)
            {
                if (surfaces[i] instanceof DefaultSurface)
                {
                    // Don't want to modify the original array, so need to 
                    // do a copy. 
                    if (!modified)
                        surfaces = Arrays.copyOf(surfaces, surfaces.length);
                    
                    surfaces[i] = getSurfaceMgr().getDefaultSurfaceObj();
                    modified = true;
                }
            }
            if (modified)
                o.setSurfaces(surfaces);
        }
        // Vents
        for (Vent v : ser.obstructions.flatten(Vent.class))
        {
            // Vents hold a single surface, so they are swapped directly without copying.
            if (v.getSurface() instanceof DefaultSurface)
                v.setSurface(getSurfaceMgr().getDefaultSurfaceObj());
        }
        
        // Reached only after the manager's refresh succeeds; the repointing loops have no failure
        // path.
        return true;
    }
    
    
    public ResultsArchive getResultsArchive() { return ser.resultsArchive; }
    
    public Collection<? extends IPyroGeomSrc> getAllGeom()
    {
        // Walks every member from getMembers, so evacuation geometry is included only when FDS
        // evacuation is enabled.
        return Hierarchy.flatten(getMembers(), IPyroGeomSrc.class);
    }
    
    public DepSnapshot getDependencies(IPyroObject... interestingDepOns)
    {
        return getDependencies(Arrays.asList(interestingDepOns));
    }
    
    public DepSnapshot getDependencies(Collection<? extends IPyroObject> interestingDepOns)
    {
        // interestingDepOns selects which objects the snapshot tracks. collectDeps starts the walk
        // from this root and its ser.
        DepSnapshot ds = new DepSnapshot(interestingDepOns);
        collectDeps(ds);
        return ds;
    }
    
    private void collectDeps(DepSnapshot ds)
    {
        ds.start(this, ser);
    }
    
    @Override public Collection<? extends IPyroObject> getMembers() 
    { 
        // Whether the evacuation lists are included follows the current ser.enableFdsEvac.
        return getMembers(ser, getFdsEvacEnabled());
    }
    
    public static Collection<? extends IPyroObject> getMembers(Serialized ser, boolean fdsEvac) 
    { 
        // A new list is built on each call, so callers may modify the result without affecting the
        // model.
        List<IPyroObject> members = new ArrayList<>();
        
        
        // List.of throws NullPointerException for any null element, so every field listed here
        // must be set. That includes plot3d, which setPL3DRecord can replace.
        members.addAll(List.of(
            ser.boundaryOutput, ser.controls, ser.devices, ser.exSpecs,
            ser.floors, ser.grids, ser.heatLinkModels, ser.hvacSystem,
            ser.isosurfaces, ser.matmgr, ser.obstructions, ser.particles,
            ser.plot3d, ser.hvacNodeOut, ser.hvacDuctOut, ser.profs,
            ser.reactions, ser.simParams, ser.slices, ser.slices3d,
            ser.smokeLinkModels, ser.sprayModels, ser.sprkLinkModels,
            ser.surfmgr, ser.appearances, ser.zones, ser.bridges,
            ser.views, ser.scenarios, ser.modelCheckManager
        ));
         
        // The eight evacuation lists are appended last, and only when fdsEvac is true.
        // Arrays.asList, unlike List.of, does not reject null entries.
        if (fdsEvac)
        {
            List<? extends IPyroObject> evac = Arrays.asList(
                ser.corrs, ser.doors, ser.entrs, ser.evacs, ser.evhos,
                ser.evsss, ser.exits, ser.perss);
            
            members.addAll(evac);
        }
 
        return members; 
    }

    /** @return true, since this object is the root and is always enabled. */
    @Override public boolean isEnabled() { return true; }
    /**
     * Ignored, because the root cannot be disabled.
     */
    @Override public void setEnabled(boolean enabled) { }

    @Override public PyroMod getDomain() { return this; }
    /**
     * The root is its own domain, so both setters leave it unchanged.
     */
    @Override public void setDomain(PyroMod domain) { /* NOP */ }
    @Override public void setDomain(PyroMod domain, IPyroObject parent) { /* NOP */ }

    @Override public IPyroObject getParent() { return null; }
    /**
     * Routes the change through getEvents with this model as source. Under NilEvents it always
     * returns false.
     */
    @Override public boolean changedEvt(Object ... changes) { return getEvents().changed(this, changes); }
    @Override public Object clone() { assert false; return null; }
    /**
     * Every method is a no-op, and every query reports nothing pending: no channels, not
     * listening, and resume returns false. A model built with enableEvents false therefore never
     * notifies observers.
     */
    private static class NilEvents extends Events
    {
        @Override public void addObserver(IEventObserver o) { }
        @Override public void removeObserver(IEventObserver o) { }
        @Override public void clearObservers() { }
        @Override public void resetEvents() { }
        @Override public Set<EventChannel> 
            getAffectedChannels(Class type, Class ... exclusions) { return Collections.emptySet(); }
        @Override public boolean isListening() { return false; }
        @Override public void pause() { }
        @Override public void pause(boolean listenToEvents) { }
        @Override public boolean resume() { return false; }
        @Override public boolean willFireOnResume() { return false; }
        @Override public Collection<EventChannel> getChannels() { return Collections.emptySet(); }
        @Override public boolean added(Object obj) { return false; }
        @Override public boolean added(Object... objs) { return false; }
        @Override public boolean added(Collection<?> objs) { return false; }
        @Override public boolean removed(Object obj) { return false; }
        @Override public boolean removed(Object... objs) { return false; }
        @Override public boolean removed(Collection<?> objs) { return false; }
        @Override public boolean changed(Object obj, Object... changes) { return false; }
        @Override public boolean changed(Collection<?> objs, Object... changes) { return false; }
    }
    
    /** Indicates whether two objects are equivalent.  This is different than
     * equals().  In most cases, these are the same, but certain objects have 
     * two notions of equal:  strong equality (the regular default of what 
     * Java does) and protected equality, which only looks at enough attributes
     * to prevent an object from being hidden from the user, or a name from 
     * being changed.
     */ 
    @Override public boolean isEquiv(Object obj) { return this == obj; }
    
    /***************************************************************************
     * A read/write lock on the model, released on close.
     */
    public static class Lock implements AutoCloseable
    {
        /**
         * The lock is taken in the constructor and released in close, so a Lock belongs in
         * try-with-resources on the thread that created it. ReentrantReadWriteLock requires the
         * releasing thread to hold the lock.
         */
        public final ReadWriteLock lock; 
        public final boolean write;
        public Lock(ReadWriteLock lock, boolean write)
        {
            this.lock = lock;
            this.write = write;
            // A reader cannot upgrade. With ReentrantReadWriteLock, calling beginWrite while the
            // same thread still holds a beginRead lock blocks.
            if (write)
                lock.writeLock().lock();
            else 
                lock.readLock().lock();
        }
        
        @Override public void close()
        {
            if (write)
                lock.writeLock().unlock();
            else 
                lock.readLock().unlock();
        }
    }
    
    /**
     * Both methods share d_lock, so readers may overlap while a writer excludes all others. No
     * method in PyroMod takes the lock; callers decide when to lock.
     */
    public Lock beginRead() { return new Lock(d_lock, false); }
    public Lock beginWrite() { return new Lock(d_lock, true); }
    
/*----------------------- Results-associated properties ----------------------*/    
    
    public void setLastFDSRun(FDSRun run)
    {
        // The stored run is replaced, and EVT_FDS_RUN_CHANGED fires, only when theUtil.equal
        // reports a difference.
        if (!theUtil.equal(run, ser.lastFDSRun))
        {
            ser.lastFDSRun = run;
            getEvents().changed(this, EVT_FDS_RUN_CHANGED);
        }
    }
    
    public FDSRun getLastFDSRun()
    {
        return ser.lastFDSRun;
    }
    
    public FDSClusterOptions getClusterOptions()
    {
        return ser.clusterOptions;
    }
    
    public void setClusterOptions(FDSClusterOptions options)
    {
        // Stores the options and fires EVT_FDS_CLUSTER_OPTIONS_CHANGED on every call, with no
        // equality check, unlike setLastFDSRun.
        ser.clusterOptions = options;
        getEvents().changed(this, EVT_FDS_CLUSTER_OPTIONS_CHANGED);
    }
    
    /*--------------------------- Write protection -------------------------*/
    /** Enables/disables write protection. 
     * @param flag  If true, the model is write protected.
     * @param passHash Hash of the passkey that is saved in the file to allow
     * future modifications.
     */
    public void setWriteProtected(boolean flag, byte[] passHash)
    {
        // The assert requires a hash even when protection is being turned off. Neither field
        // change raises an event.
        assert passHash != null;
        ser.d_protect = flag;
        ser.d_protectPassHash = passHash;
    }
    
    /**
     * Queries the model for whether writing should currently be disallowed.
     * If isWriteProtected() returns true, then the caller must seek a password
     * from the user and then ensure that the hash of password matches the hash
     * returned by getWriteProtectedPassHash.  Failing that, they must make
     * no changes to the file.
     * @return true if the model is currently write protected 
     */
    public boolean isWriteProtected() { return ser.d_protect; }
    
    /** @return the hashed password associated with the current write protection.
     * @see #isWriteProtected */
    public byte[] getWriteProtectedPassHash() { return ser.d_protectPassHash; }
}
