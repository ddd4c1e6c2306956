/*
 * Maps each kind of model object to a TVEntryPoint subclass that tells the model tree how to name,
 * draw, rename, delete, paste and drag-and-drop objects of that kind. Callers go through ep(Class)
 * or ep(Object). Any class without a direct entry in s_entryPoints is resolved once through
 * theUtil.findObjectForClass, falling back to a generic Object entry point, and the answer is
 * cached in that same map. Group types mostly use CompositeEP, whose add, paste and drop logic
 * works on Composite members and undo tasks, while leaf types override labels, fonts, icons and
 * rename groups. The map and the shared icons are static state built while the class initializes,
 * so the order in which the static fields are declared matters.
 */
package eltabex.treeview;

import java.awt.Font;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridRefinement;
import eltabex.domain.Hierarchy;
import eltabex.domain.IGridObj;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.SimParams;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.DependencyTasks;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.measurers.Clock;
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
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.scenario.Scenario;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagRoot;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.AutoRenameTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.view.ClipPlane;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.view.Viewpoint;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.geom.Geometry;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IProxyGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * TVEntryPoints holds the per-type rules that the model tree and its actions (rename, delete, paste,
 * drag and drop) follow for each kind of object.
 * <P>
 * Registrations are made in the static initializer below.
 */
public class TVEntryPoints
{
/**
 * Gets the entry point for the specified class.  Classes without a direct registration are resolved
 * once and then cached.
 */
    public static <T> TVEntryPoint<T> ep( Class<T> cls )
    {
        // Direct hit first. Classes registered in the static block and classes resolved by earlier
        // calls are both found here.
        TVEntryPoint<T> ep = s_entryPoints.get( cls );

        if (ep == null)
        {
            // On a miss, theUtil.findObjectForClass chooses one of the entry points already in the
            // map for cls; its matching rule lives in that helper.
            ep = theUtil.findObjectForClass( s_entryPoints, cls );

            // When nothing matches, the generic entry point labelled Object is used, which gives
            // the class the plain TVEntryPoint behaviour.
            if (ep == null)
                ep = s_defEP;

            // Whatever was chosen, the fallback included, is cached under cls, so later calls for
            // this class return from the first get without searching again. Entries are never
            // removed, so a class keeps its first answer for the rest of the run.
            s_entryPoints.put( cls, ep );
        }

        return ep;
    }

    /**
     * Resolves by the runtime class of obj, so an instance of a subclass is looked up and cached
     * under its own class; the cast to Class<T> is unchecked. A null obj gives null rather than
     * the default entry point, so callers must test the result.
     */
    public static <T> TVEntryPoint<T> ep( T obj )
    {
        return (obj == null) ? null : ep( (Class<T>) obj.getClass() );
    }

/**
 * Entry points by class, including cached lookups of unregistered classes.
 */
    static private final Map<Class, TVEntryPoint> s_entryPoints = new HashMap<>();

    /**
     * Shared fallback for every class with no matching registration; all such classes get this one
     * instance.
     */
    private static final TVEntryPoint s_defEP = new TVEntryPoint( Intl.intl("Object") );
    /**
     * Overlay image that newMgrIcon stamps onto manager icons. It is declared before the static
     * block because creating entries such as ReacMgrEP there runs their static icon initializers,
     * which call newMgrIcon and read this field while TVEntryPoints is still initializing.
     * Declared later, it would still be null at that moment.
     */
    private static final Icon s_mgrIcon = PyroGuiUtil.loadEltaBexIcon( "manager8.png" );

    /**
     * Registers entry points keyed by exact class or interface. Several manager types share a
     * plain CompositeEP with no icon, and several evacuation leaf types use a bare TVEntryPoint
     * that only supplies a type label.
     */
    static
    {
        // The model root, whose entry point supplies the top-level branches of the tree.
        s_entryPoints.put( PyroMod.class               , new RootEP() );
        // Plain composites get a group entry point with no icon.
        s_entryPoints.put( Composite.class             , new CompositeEP<>( null ) );

        s_entryPoints.put( MaterialManager.class, new MatlMgrEP() );
        s_entryPoints.put( Material.class, new MatlEP() );

        s_entryPoints.put( ReactionList.class  , new ReacMgrEP() );
        s_entryPoints.put( Reaction.class      , new ReacEP() );

        s_entryPoints.put( SurfaceManager.class, new SurfaceMgrEP() );
        s_entryPoints.put( Surface.class       , new SurfaceEP() );
        
        s_entryPoints.put( ModelCheck.class     , new AuditRuleEP() );
        s_entryPoints.put( ModelCheckManager.class, new AuditRuleManagerEP() );

        s_entryPoints.put( DefaultSurface.class , new DefaultSurfaceEP() );
        s_entryPoints.put( MaterialDB.class      , new AppearanceDBEP() );
        s_entryPoints.put( DeviceManager.class  , new DevcMgrEP() );
        // Registered under the interface, so a concrete device class never hits the direct get in
        // ep and reaches this entry, if at all, only through the findObjectForClass path.
        s_entryPoints.put( IDevice.class        , new DevcEP() );
        s_entryPoints.put( ControlMgr.class     , new CtrlMgrEP() );

        s_entryPoints.put( ControlBridge.class        , new ControlBridgeEP() );

        s_entryPoints.put( GridList.class, new GridMgrEP() );
        s_entryPoints.put( Grid.class, new GridEP() );
        s_entryPoints.put( GridRefinement.class, new GridRefinementEP() );
        s_entryPoints.put( ZoneMgr.class, new ZoneMgrEP() );
        s_entryPoints.put( Zone.class, new ZoneEP() );

        s_entryPoints.put( ModelComposite.class, new ModelCompositeEP() );
        // Also keyed by an interface, so concrete geometric object classes are resolved through
        // the non-direct path in ep, as devices are.
        s_entryPoints.put( IModelObj.class, new ModelObjEP() );

        s_entryPoints.put( SimParams.class             , new SimParamsEP() );
        s_entryPoints.put( Plot3d.class                , new Plot3dEP() );
        s_entryPoints.put( Leak.class                  , new LeakEP() );

        s_entryPoints.put( ExSpecList.class, new ExSpecMgrEP() );
        s_entryPoints.put( ExSpec.class,    new ExSpecEP() );

        // The HVAC list is a plain group with a fan icon; unlike the manager entries, its icon is
        // not passed through newMgrIcon and gets no overlay.
        s_entryPoints.put( HvacList.class, new CompositeEP<>(PyroGuiUtil.loadEltaBexIcon("hvac_fan16.png")) );
        s_entryPoints.put( IHvacObject.class               , new IHvacEP() );
        s_entryPoints.put( HvacDuctLoss.class              , new HvacDuctLossEP() );
        s_entryPoints.put( HvacNode.class             , new HvacNodeEP() );
        s_entryPoints.put( HvacDuct.class                , new HvacDuctEP() );

        s_entryPoints.put( ParticleList.class, new ParticleListEP() );
        s_entryPoints.put( Particle.class, new ParticleEP() );

        s_entryPoints.put( Scenario.class, new ScenarioEP() );

        s_entryPoints.put( HeatLinkModelMgr.class, new CompositeEP<>(null) );
        s_entryPoints.put( HeatLinkModel.class, new HeatLinkModelEP() );
        s_entryPoints.put( SmokeLinkModelMgr.class, new CompositeEP<>(null) );
        s_entryPoints.put( SmokeLinkModel.class, new SmokeLinkModelEP() );
        s_entryPoints.put( SprinklerLinkModelMgr.class, new CompositeEP<>(null) );
        s_entryPoints.put( SprinklerLinkModel.class, new SprinklerLinkModelEP() );
        s_entryPoints.put( SprayModelMgr.class, new CompositeEP<>(null) );
        s_entryPoints.put( SprayModel.class, new SprayModelEP() );

        s_entryPoints.put( CorrList.class, new CompositeEP<>(null) );
        // Evacuation leaf types only get a localized type label; everything else is base
        // TVEntryPoint behaviour.
        s_entryPoints.put( Corr.class, new TVEntryPoint<>( Intl.intl("Corridor") ) );
        s_entryPoints.put( DoorList.class, new CompositeEP<>(null) );
        s_entryPoints.put( Door.class, new TVEntryPoint<>( Intl.intl("Door") ) );
        s_entryPoints.put( EntrList.class, new CompositeEP<>(null) );
        s_entryPoints.put( Entr.class, new TVEntryPoint<>( Intl.intl("ENTR") ) );
        s_entryPoints.put( EvacList.class, new CompositeEP<>(null) );
        s_entryPoints.put( Evac.class, new TVEntryPoint<>( Intl.intl("EVAC") ) );
        s_entryPoints.put( EvhoList.class, new CompositeEP<>(null) );
        s_entryPoints.put( Evho.class, new TVEntryPoint<>( Intl.intl("EVHO") ) );
        s_entryPoints.put( EvssList.class, new CompositeEP<>(null) );
        s_entryPoints.put( Evss.class, new TVEntryPoint<>( Intl.intl("EVSS") ) );
        s_entryPoints.put( ExitList.class, new CompositeEP<>(null) );
        s_entryPoints.put( Exit.class, new TVEntryPoint<>( Intl.intl("Exit") ) );
        s_entryPoints.put( PersList.class, new CompositeEP<>(null) );
        s_entryPoints.put( Pers.class, new TVEntryPoint<>( Intl.intl("PERS") ) );

        // ResultsNode is the private marker class at the end of this class; its single instance
        // RESULTS_NODE stands for the Results branch of the tree.
        s_entryPoints.put( ResultsNode.class, new ResultsNodeEP() );

        s_entryPoints.put( ViewList.class, new ViewListEP() );
        s_entryPoints.put( View.class, new ViewEP() );
        s_entryPoints.put( ClipPlane.class, new ClipPlaneEP() );
        s_entryPoints.put( SectionBox.class, new SectionBoxEP() );
        s_entryPoints.put( Viewpoint.class, new CameraStateEP() );

        s_entryPoints.put( Boundaries.class, new BoundaryEP() );

        s_entryPoints.put( SliceList.class, new SliceMgrEP() );
        s_entryPoints.put( PlanarSlice.class, new SliceEP() );
        s_entryPoints.put( Slice3dList.class, new Slice3dMgrEP() );
        s_entryPoints.put( VolumeSlice.class, new Slice3dEP() );
        s_entryPoints.put( IsosurfaceMgr.class, new IsofMgrEP() );
        s_entryPoints.put( Isosurface.class, new IsofEP() );
        s_entryPoints.put( ProfList.class, new CompositeEP<>(null) );
        s_entryPoints.put( ProfRec.class, new TVEntryPoint<>( Intl.intl("Material Profile") ) );

        s_entryPoints.put( FloorManager.class, new CompositeEP<>(null) );
        s_entryPoints.put( Floor.class, new FloorEP() );
        
        s_entryPoints.put( TagRoot.class, new TagMgrEp() );
        s_entryPoints.put( Tag.class, new TagsEP() );
    }

    /**
     * Root entry point: never a leaf, has an empty name, and answers for the top-level children,
     * the singleton conflicts and the singleton paste.
     */
    public static class RootEP extends TVEntryPoint<PyroMod>
    {
        public RootEP()
        {
            super( Intl.intl("EltaBex Model") );
        }

        @Override
        public String getName( PyroMod obj )
        {
            return "";
        }

        @Override
        public boolean objectInModel( PyroMod md, PyroMod obj )
        {
            // Identity test, so a different PyroMod instance is never treated as this model's
            // root.
            return (obj == md);
        }

        @Override
        public boolean isLeaf( PyroMod md, PyroMod obj )
        {
            return false;
        }

        @Override
        public Collection<?> getTreeviewChildren( PyroMod md, PyroMod cont )
        {
            // Fixed order of the top-level branches as they appear in the tree. RESULTS_NODE is a
            // placeholder rather than a model member; ResultsNodeEP supplies its children, the two
            // slice lists.
            return Arrays.asList( new Object[] {
                cont.getViews()    ,
                cont.getTags()     ,
                cont.getGridManager(),
                cont.getZoneMgr()    ,
                cont.getExSpecList(),
                cont.getReactions(),
                cont.getPartList()   ,
                cont.getMaterialMgr(),
                cont.getSurfaceMgr()       ,
                cont.getDevices(),
                cont.getControls()    ,
                RESULTS_NODE         ,
                cont.getHvacList()         ,
                cont.getObstructions()     ,
                cont.getModelCheckMgr()
            } );
        }

        @Override
        public boolean isContainer( PyroMod md, Object child )
        {
            // Non-model objects, RESULTS_NODE among them, are never owned by the root.
            if (!(child instanceof IPyroObject))
                return false;

            // A child belongs to the root when it is an instance of the runtime class of any
            // current member. For example, an object of the same class as the model's surface
            // manager matches that member. A model with no members accepts nothing.
            for (IPyroObject member : md.getMembers())
            {
                if (member.getClass().isInstance( child ))
                    return true;
            }

            return false;
        }

//////////////////////////////////////////////////////////////////////////////////////
//  Move/copy/paste/delete
//////////////////////////////////////////////////////////////////////////////////////

        @Override
        public Object getConflict( PyroMod md, PyroMod categoryRoot, Object child )
        {
            // Root-level singletons conflict with the model's current object of the same kind, so
            // pasting a Plot3d always collides with the existing Plot3d output. Any other object
            // has no conflict at the root and gets null.
            if (child instanceof Plot3d)
                return md.getPlot3d();
            else if (child instanceof HvacNodeOutput)
                return md.getHvacNodeOutput();
            else if (child instanceof HvacDuctOutput)
                return md.getHvacDuctOutput();
            else if (child instanceof SimParams)
                return md.getSimParams();
            else if (child instanceof Boundaries)
                return md.getBoundaryOutput();

            return null;
        }

        @Override
        public void taskPaste( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
                               PyroMod md, PyroMod pasteLoc, Object newObj,
                               Object existingObj, ConflictResolution cr,
                               DepSnapshot deps )
        {
            // The root only pastes over singleton conflicts, and for those the one resolution
            // allowed is replacing the existing object; the assert checks this only when
            // assertions are enabled.
            assert cr == ConflictResolution.OVERWRITE_EXISTING;

            // Conflict has to be overwrite
            if (newObj instanceof Plot3d)
            {
                // Swaps existingObj for newObj through the model's setter, as a task recorded in
                // the undo session.
                Tasks.taskReplaceRef( undo, Plot3d.class, existingObj, newObj,
                                          md::setPL3DRecord );
            }
            else if (newObj instanceof SimParams)
            {
                Tasks.taskReplaceRef( undo, SimParams.class, existingObj, newObj,
                                          md::setSimParams );
            }
            else if (newObj instanceof Boundaries)
            {
                Tasks.taskReplaceRef( undo, Boundaries.class, existingObj,
                                          newObj, md::setBoundaries );
            }
            else
            {
                // HVAC node and duct outputs, which do report conflicts but have no setter branch
                // here, go to the inherited paste, as does any other object.
                super.taskPaste( undo, md, pasteLoc, newObj, existingObj, cr,
                                 deps );
            }
        }
    }

    /**
     * Reaction list group, shown with the reaction icon under the manager overlay.
     */
    public static class ReacMgrEP extends CompositeEP<ReactionList>
    {
        public static final ImageIcon ICON_REACT =
                newMgrIcon( PyroGuiUtil.loadEltaBexIcon( "reaction16.gif" ) );

        public ReacMgrEP()
        {
            super( ICON_REACT );
        }
    }

    public static class ReacEP extends TVEntryPoint<Reaction>
    {
        private static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon( "reaction16.gif" );

        public ReacEP()
        {
            super( ICON, Intl.intl("Reaction") );
        }

        @Override
        public Font getBaseFont( PyroMod md, Reaction obj )
        {
            // An active reaction is drawn bold, and getDisplayName also adds a suffix for it.
            if (obj.isActive())
                return s_bold;

            return super.getBaseFont( md, obj );
        }

//////////////////////////////////////////////////////////////////////////////////////
//  User interactions
//////////////////////////////////////////////////////////////////////////////////////

        @Override
        public String getDisplayName( Reaction obj )
        {
            String name = super.getDisplayName( obj );

            // For example, an active reaction named PROPANE shows as PROPANE (Active) with the
            // untranslated pattern; inactive ones show the plain inherited display name.
            if (obj.isActive())
                name = String.format( Intl.intl("%s (Active)"), name );

            return name;
        }

//////////////////////////////////////////////////////////////////////////////////////

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is every reaction in the model, flattened out of the reaction list.
            // The lambda reads the model it is given at call time, so one static instance serves
            // every model.
            return md.getReactions().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod mod, Reaction reac )
        {
            return s_nameGroup;
        }
    }

    public static class BoundaryEP extends TVEntryPoint<Boundaries>
    {
        public BoundaryEP()
        {
            super( Intl.intl("Boundary Quantities") );
        }

        @Override
        public String getName( Boundaries obj )
        {
            // Named after its category instead of an instance name.
            return getCategoryName( obj );
        }

        @Override
        public boolean objectInModel( PyroMod md, Boundaries obj )
        {
            // Only the model's current boundary output object counts as in the model, not an equal
            // copy.
            return md.getBoundaryOutput() == obj;
        }

        @Override
        public Object getCategoryRoot( PyroMod md, Boundaries obj )
        {
            // The model is the category root, the same root whose RootEP.getConflict maps a
            // Boundaries object to the existing output.
            return md;
        }

        @Override
        public boolean canMerge( PyroMod md, Boundaries obj )
        {
            // Pasted boundary quantities may be merged rather than replaced; mergeToRoot builds
            // the result from the pasted object and the model's current output.
            return true;
        }

        @Override
        public Boundaries mergeToRoot( PyroMod md, Boundaries obj )
        {
            return Boundaries.mergeBoundaries( obj, md.getBoundaryOutput() );
        }
    }

    public static class SimParamsEP extends TVEntryPoint<SimParams>
    {
        public SimParamsEP()
        {
            super( Intl.intl("Simulation Parameters") );
        }

        @Override
        public String getName( SimParams obj )
        {
            return getCategoryName( obj );
        }

        @Override
        public boolean objectInModel( PyroMod md, SimParams obj )
        {
            // Identity against the model's single SimParams object.
            return md.getSimParams() == obj;
        }

        @Override
        public Object getCategoryRoot( PyroMod md, SimParams obj )
        {
            // The model is the category root, so RootEP.getConflict matches a pasted SimParams
            // with the current one.
            return md;
        }
    }

    public static class Plot3dEP extends TVEntryPoint<Plot3d>
    {
        public Plot3dEP()
        {
            super( Intl.intl("Plot3d Output") );
        }

        @Override
        public String getName( Plot3d obj )
        {
            return getCategoryName( obj );
        }

        @Override
        public boolean objectInModel( PyroMod md, Plot3d obj )
        {
            // Identity against the model's single Plot3d record.
            return md.getPlot3d() == obj;
        }

        @Override
        public Object getCategoryRoot( PyroMod md, Plot3d obj )
        {
            return md;
        }
    }

    /**
     * Material manager group, shown with the surface image under the manager overlay.
     */
    public static class MatlMgrEP extends CompositeEP<MaterialManager>
    {
        public static final ImageIcon ICON_MATLDB =
                newMgrIcon( PyroGuiUtil.loadEltaBexIcon( "surf.png" ) );

        public MatlMgrEP()
        {
            super( ICON_MATLDB );
        }
    }

    public static class MatlEP extends TVEntryPoint<Material>
    {
        public static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon( "surf.png" );

        public MatlEP()
        {
            super( ICON, Intl.intl("Material") );
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is every material, flattened from the material manager.
            return md.getMaterialMgr().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pyMod, Material ref )
        {
            return s_nameGroup;
        }
    }

    public static class IsofMgrEP extends CompositeEP<IsosurfaceMgr>
    {
        public IsofMgrEP()
        {
            super( null );
        }

        /**
         * Pasted isosurfaces conflict by value, not by name. The first isosurface anywhere in the
         * model's list that equals the child is returned, and categoryRoot is not consulted.
         */
        public Object getConflict( PyroMod md, IsosurfaceMgr categoryRoot, Object child )
        {
            for (Isosurface existing : md.getIsofList().flatten())
            {
                if (existing.equals( child ))
                    return existing;
            }

            return null;
        }
    }

    public static class IsofEP extends TVEntryPoint<Isosurface>
    {
        public IsofEP()
        {
            super( Intl.intl("Isosurface") );
        }

        @Override
        public String getName( Isosurface obj )
        {
            // Named by the description of its quantity, so two isosurfaces of the same quantity
            // show the same label.
            return obj.getQuantity().getDescription();
        }
    }

    public static class LeakEP extends TVEntryPoint<Leak>
    {
        public LeakEP()
        {
            super( Intl.intl("Zone Leak") );
        }

        @Override
        public String getName( Leak obj )
        {
            // The label joins the two zone names and the formatted area. With the untranslated
            // pattern, a leak from Room to Outside shows as Leak: Room -> Outside followed by the
            // area in parentheses.
            return String.format(
                Intl.intl("Leak: %s -> %s (%s)"),
                obj.zone1.getName(),
                obj.zone2.getName(),
                Global.format( obj.area ) );
        }
    }
    
    public static class FloorEP extends TVEntryPoint<Floor>
    {
        public FloorEP()
        {
            super( Intl.intl("Floor") );
        }

        @Override
        public String getName( Floor obj )
        {
            // Delegates to the static helper, which can label a floor from a bare name and
            // elevation.
            return FloorEP.getName(obj.getName(), obj.getElevation());
        }
        
        public static String getName( String baseName, UnitDouble elevation )
        {
            // With no unit system available, the base name is returned as is, even when it is null
            // or blank, and no elevation is shown.
            UnitSystem us = Util.getUnitSystemSafe();
            
            if (us == null)
                return baseName;
            
            Unit unit = us.getLengthUnit();
            // Default-locale formatter with one to three fraction digits, so 3 renders as 3.0 and
            // 2.12345 as 2.123.
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumFractionDigits( 1 );
            numberFormat.setMaximumFractionDigits( 3 );
            // The elevation is converted into the current length unit before it is formatted.
            String elevationString = elevation.convert(unit).format(numberFormat);

            String name = baseName;

            // Unnamed or blank-named floors are labelled by elevation alone, as in Floor 3.0.
            // Named floors get the elevation in parentheses, as in Lobby (3.0), with the
            // untranslated patterns.
            if ( name == null || name.isBlank() )
                return String.format(Intl.intl("Floor %s"), elevationString);
            else
                return String.format(Intl.intl("%1$s (%2$s)"), name, elevationString);            
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Interfaces
///////////////////////////////////////////////////////////////////////////////////

    public static class IHvacEP extends TVEntryPoint<IHvacObject>
    {
        public IHvacEP()
        {
            super( Intl.intl("HVAC Component") );
        }

        /**
         * One rename group holds every HVAC object of any type; the node and duct entry points
         * narrow it by class.
         */
        private static final IRenameGroup s_nameGroup = md -> {
            return md.getHvacList().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod mod, IHvacObject obj )
        {
            return s_nameGroup;
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Concrete classes
///////////////////////////////////////////////////////////////////////////////////

    public static class HvacDuctLossEP extends TVEntryPoint<HvacDuctLoss>
    {
        public HvacDuctLossEP()
        {
            super( Intl.intl("HVAC Duct Loss") );
        }

        @Override
        public String getName( HvacDuctLoss obj )
        {
            // The label gives the node name, the two duct names and then the forward and reverse
            // loss values, in that order.
            return String.format(
                Intl.intl("Duct Loss: Node=%s: %s -> %s (%s : %s)"),
                obj.node.getName(),
                obj.duct1.getName(),
                obj.duct2.getName(),
                Global.format( obj.fwdLoss ),
                Global.format( obj.revLoss ) );
        }
    }

    public static class HvacNodeEP extends TVEntryPoint<HvacNode>
    {
        private static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon( "hvac_node16.png" );

        public HvacNodeEP()
        {
            super( ICON, Intl.intl("HVAC Node") );
        }

        @Override
        public Object getCategoryRoot( PyroMod md, HvacNode obj )
        {
            // HVAC nodes report the obstructions group as their category root rather than the HVAC
            // list.
            return md.getObstructions();
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // Only HVAC nodes, so a node's rename group holds no ducts.
            return md.getHvacList().flatten( HvacNode.class );
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod mod, HvacNode node )
        {
            return s_nameGroup;
        }
    }

    public static class HvacDuctEP extends TVEntryPoint<HvacDuct>
    {
        private static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon( "hvac_duct16.png" );

        public HvacDuctEP()
        {
            super( ICON, Intl.intl("HVAC Duct") );
        }

        @Override
        public Object getCategoryRoot( PyroMod md, HvacDuct obj )
        {
            // Ducts, like nodes, report the obstructions group as their category root.
            return md.getObstructions();
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // Only HVAC ducts, keeping duct names in a group of their own, separate from nodes.
            return md.getHvacList().flatten( HvacDuct.class );
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod mod, HvacDuct duct )
        {
            return s_nameGroup;
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Surfaces
///////////////////////////////////////////////////////////////////////////////////

    public static class DefaultSurfaceEP extends SurfaceEP
    {
        @Override
        public boolean showInTree( PyroMod md, Surface obj )
        {
            // Never listed in the tree. Together with isEnabled always true and two null icons,
            // the default surface stays out of view while keeping the other SurfaceEP rules,
            // rename included.
            return false;
        }

        @Override
        public boolean isEnabled( PyroMod md, Surface obj )
        {
            return true;
        }

        @Override
        public boolean objectInModel( PyroMod md, Surface obj )
        {
            return  super.objectInModel( md, obj );
        }

        @Override
        public Icon[] getIcons( PyroMod md, Surface obj, Consumer<Icon[]> whenDone )
        {
            // Two null icons, so Surface.getIcons is not called for the default surface.
            return new Icon[]{null, null};
        }
    }

    public static class SurfaceMgrEP extends CompositeEP<SurfaceManager>
    {
        public static final ImageIcon ICON_SURFDB =
            newMgrIcon( PyroGuiUtil.loadEltaBexIcon( "surf2a.gif" ) );

        public SurfaceMgrEP()
        {
            super( ICON_SURFDB );
        }

        @Override
        public boolean canDelete( PyroMod md, SurfaceManager obj, Object child )
        {
            // Predefined surfaces cannot be deleted from the manager; every other child, surface
            // or not, can.
            return !(child instanceof Surface) ||
                !((Surface) child).isPredefined();
        }

        @Override
        public Object getConflict( PyroMod md, SurfaceManager categoryRoot, Object child )
        {
            // The name-based conflict is checked first. Only when it finds nothing does a pasted
            // DefaultSurface collide with the manager's existing default surface object.
            Object conflict = super.getConflict( md, categoryRoot, child );

            if (conflict == null && child instanceof DefaultSurface)
                conflict = categoryRoot.getDefaultSurfaceObj();

            return conflict;
        }
    }

    public static class AuditRuleManagerEP extends CompositeEP<ModelCheckManager>
    {
        public static final ImageIcon ICON_MODEL_CHECK_COMP =
            newMgrIcon(
            PyroGuiUtil.loadEltaBexIcon( "clipboard-check.png" ) );

        public AuditRuleManagerEP()
        {
            super( ICON_MODEL_CHECK_COMP );
        }
    }

    public static class SurfaceEP extends TVEntryPoint<Surface>
    {
        /**
         * Reference icon whose size SurfaceEP.getIcons passes to each surface's icon builder.
         */
        public static final ImageIcon DEF_ICON =
            PyroGuiUtil.loadEltaBexIcon( "surf2a.gif" );

        public SurfaceEP()
        {
            super( Intl.intl("Surface") );
        }

        @Override
        public Font getBaseFont(PyroMod md, Surface obj)
        {
            // The surface chosen as default in the simulation's misc parameters is drawn bold.
            if (obj == md.getSimParams().getMisc().getSurfDefault())
                return s_bold;

            return super.getBaseFont( md, obj );
        }

        @Override
        public boolean canRename( PyroMod md, Surface obj )
        {
            // Predefined surfaces keep their names.
            return !obj.isPredefined();
        }

        @Override
        public Icon[] getIcons( PyroMod md, Surface obj, Consumer<Icon[]> whenDone )
        {
            // Passes DEF_ICON's width and height, together with the whenDone callback, to the
            // surface's own icon builder.
            return obj.getIcons( DEF_ICON.getIconWidth(),
                                 DEF_ICON.getIconHeight(), whenDone );
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is every surface in the surface manager, flattened.
            return md.getSurfaceMgr().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod mod, Surface surf )
        {
            return s_nameGroup;
        }
    }

    public static class TagsEP extends TVEntryPoint<Tag>
    {
        public static final ImageIcon ICON_TAG =
            PyroGuiUtil.loadEltaBexIcon( "tag16.png" );

        public TagsEP()
        {
            super( ICON_TAG, Intl.intl("Tag") );
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is all tags, flattened from the tag root.
            return md.getTags().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, Tag refObj )
        {
            return s_nameGroup;
        }
        
        @Override
        public Object getCategoryRoot( PyroMod md, Tag obj )
        {
            // A tag and the tag root both report md.getTags() as their category root.
            return md.getTags();
        }
    }

    public static class TagMgrEp extends CompositeEP<TagRoot>
    {
        public static final ImageIcon ICON_TAG = PyroGuiUtil.loadEltaBexIcon( "tag16.png" );

        public TagMgrEp()
        {
            super( ICON_TAG );
        }

        @Override
        public Object getCategoryRoot( PyroMod md, TagRoot obj )
        {
            return md.getTags();
        }
    }

    public static class AuditRuleEP extends TVEntryPoint<ModelCheck>
    {
        public static final ImageIcon ICON_MODEL_CHECK =
            PyroGuiUtil.loadEltaBexIcon( "circle-check.png" );

        public AuditRuleEP()
        {
            super( ICON_MODEL_CHECK, Intl.intl("Model Check") );
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is every model check held by the check manager.
            return md.getModelCheckMgr().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, ModelCheck refObj )
        {
            return s_nameGroup;
        }
    }

    public static class AppearanceDBEP extends CompositeEP<MaterialDB>
    {
        public AppearanceDBEP()
        {
            super( null );
        }

        @Override
        public Object getConflict( PyroMod md, MaterialDB categoryRoot, Object child )
        {
            // Appearance conflicts are found with pseudoEquals rather than by name, and any
            // non-appearance child never conflicts.
            if (!( child instanceof eltabex.domain.appearance.Material ))
                return null;

            for (eltabex.domain.appearance.Material appearance : categoryRoot.flatten())
            {
                if (appearance.pseudoEquals( (eltabex.domain.appearance.Material) child ))
                    return appearance;
            }

            return null;
        }

        @Override
        public boolean isEquivalent( PyroMod md, MaterialDB categoryRoot, Object existing, Object incoming )
        {
            // getConflict only reports an appearance that pseudoEquals the incoming one, so every
            // reported conflict is treated as equivalent. The assert restates that precondition
            // when assertions are on.
            assert ((eltabex.domain.appearance.Material) existing)
                .pseudoEquals( (eltabex.domain.appearance.Material) incoming );
            return true;
        }
    }

    public static class AppearanceEP extends TVEntryPoint<eltabex.domain.appearance.Material>
    {
        public AppearanceEP()
        {
            super( Intl.intl("Appearance") );
        }

        @Override
        public Icon[] getIcons( PyroMod md, eltabex.domain.appearance.Material obj, Consumer<Icon[]> whenDone )
        {
            int options = 3;
            // Icons come from PyroGuiUtil.getIconsAsync with a normal and a disabled image filter;
            // whenDone is handed on to it, and the numeric arguments are passed as written.
            return PyroGuiUtil.getIconsAsync( whenDone, obj, -1, 16, options,
                                  guiUtil.ImageFilter.NORMAL, guiUtil.ImageFilter.DISABLED );
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Devices
///////////////////////////////////////////////////////////////////////////////////

    public static class DevcMgrEP extends CompositeEP<DeviceManager>
    {
        public static final ImageIcon ICON_DEVICE =
            PyroGuiUtil.loadEltaBexIcon( "sprk3.gif" );

        public DevcMgrEP()
        {
            super( ICON_DEVICE );
        }

        @Override
        public Object getConflict( PyroMod md, DeviceManager categoryRoot, Object child )
        {
            // The clock is a singleton device: any child that Clock.isClock recognizes conflicts
            // with Clock.INSTANCE before names are checked. The cast requires child to be an
            // IPyroObject.
            if (Clock.isClock( (IPyroObject) child ))
                return Clock.INSTANCE;

            return super.getConflict( md, categoryRoot, child );
        }
    }

    public static class DevcEP extends TVEntryPoint<IDevice>
    {
        public DevcEP()
        {
            super( Intl.intl("Device") );
        }

        @Override
        public Icon[] getIcons( PyroMod md, IDevice obj, Consumer<Icon[]> whenDone )
        {
            // Devices supply their own icons, and whenDone is not used.
            return obj.getIcons();
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is every device in the device manager.
            return md.getDevices().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, IDevice refObj )
        {
            return s_nameGroup;
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Chemistry
///////////////////////////////////////////////////////////////////////////////////

    public static class ExSpecMgrEP extends CompositeEP<ExSpecList>
    {
        private static final ImageIcon ICON =
            newMgrIcon( PyroGuiUtil.loadEltaBexIcon( "molecule16.png" ) );

        public ExSpecMgrEP()
        {
            super( ICON );
        }

        @Override
        public boolean isEquivalent( PyroMod md, ExSpecList root, Object original, Object copy )
        {
            // When both the existing and the pasted species are reaction fuels, they are never
            // equivalent. For example, pasting a fuel species over an existing fuel species
            // returns false. Every other pair, including a fuel with a non-fuel, gets the
            // inherited test.
            boolean reacFuelTestRequired = false;

            if (original instanceof ExSpec && copy instanceof ExSpec)
            {
                reacFuelTestRequired = ((ExSpec) original).isReacFuel() &&
                    ((ExSpec) copy).isReacFuel();
            }

            if (!reacFuelTestRequired)
                return super.isEquivalent( md, root, original, copy );

            return false;
        }
    }

    public static class ExSpecEP extends TVEntryPoint<ExSpec>
    {
        private static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon( "molecule16.png" );

        public ExSpecEP()
        {
            super( ICON, Intl.intl("Species") );
        }

        @Override
        public Font getBaseFont( PyroMod md, ExSpec obj )
        {
            // The background species is drawn bold, and getDisplayName adds a Background suffix to
            // it.
            if (obj.isBackgroundSpec())
                return s_bold;

            return super.getBaseFont( md, obj );
        }

        @Override
        public String getDisplayName( ExSpec obj )
        {
            String name = super.getDisplayName( obj );

            if (obj.isBackgroundSpec())
                name = String.format( Intl.intl("%s (Background)"), name );

            return name;
        }

        @Override
        public boolean isDependentSingleton( PyroMod pm, ExSpec spec )
        {
            // A species marked as reaction fuel is reported as a dependent singleton; no other
            // species is.
            return spec.isReacFuel();
        }

        private static final IRenameGroup s_nameGroup = md -> {
            return md.getExSpecList().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, ExSpec refObj )
        {
            return s_nameGroup;
        }

        @Override
        public boolean canRename( PyroMod md, ExSpec obj )
        {
            // Renaming needs a name that is settable and not in ExSpecList's predefined species
            // set.
            return (obj instanceof INamed) &&
                   obj.isSetNameSupported() &&
                   !ExSpecList.isPredefinedSpecies( obj.getName() );
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Particles
///////////////////////////////////////////////////////////////////////////////////

    public static class ParticleEP extends TVEntryPoint<Particle>
    {
        public static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon( "particles16.gif" );

        public ParticleEP()
        {
            super( ICON, Intl.intl("Particle") );
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is every species in the particle list's counterpart, here the
            // flattened particle list.
            return md.getPartList().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, Particle refObj )
        {
            return s_nameGroup;
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Scenarios
///////////////////////////////////////////////////////////////////////////////////

    public static class ScenarioEP extends TVEntryPoint<Scenario>
    {
        public ScenarioEP()
        {
            super( Intl.intl("Scenario") );
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is every scenario in the model.
            return md.getScenarios().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, Scenario refObj )
        {
            return s_nameGroup;
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Composites
///////////////////////////////////////////////////////////////////////////////////

    public static class ParticleListEP extends CompositeEP<ParticleList>
    {
        public static final ImageIcon ICON =
            newMgrIcon( PyroGuiUtil.loadEltaBexIcon( "particles16.gif" ) );

        public ParticleListEP()
        {
            super( ICON );
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Controls
///////////////////////////////////////////////////////////////////////////////////

    public static class CtrlMgrEP extends CompositeEP<ControlMgr>
    {
        public static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon( "or16.png" );

        public CtrlMgrEP()
        {
            super( ICON );
        }
    }

    public static class ControlBridgeEP extends TVEntryPoint<ControlBridge>
    {
        public ControlBridgeEP()
        {
            super( Intl.intl("Control") );
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // Only ControlBridge objects from the control manager form the rename group.
            return md.getControls().flatten( ControlBridge.class );
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, ControlBridge refObj )
        {
            return s_nameGroup;
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Grids
///////////////////////////////////////////////////////////////////////////////////

    public static class GridMgrEP extends CompositeEP<GridList>
    {
        public static final ImageIcon ICON_GRID =
            newMgrIcon( PyroGuiUtil.loadEltaBexIcon( "3dgrid_smooth16.gif" ) );

        public GridMgrEP()
        {
            super( ICON_GRID );
        }

        @Override
        public String getDisplayName( GridList gl )
        {
            // Without a domain there are no refinement results, so only the name is shown.
            if (gl.getDomain() == null)
                return gl.getName();

            RefinementZoneUtil.RefinementResults refinementResults =
                gl.getDomain().getRefinementResults();
            // All Grid members are gathered, but only the enabled ones are counted: their cell
            // totals, plus the grid and cell totals of each one's refinement tree.
            Collection<Grid> unrefinedGrids = gl.flatten( Grid.class );
            int enabledUnrefinedGrids = 0;
            // Cell totals are kept in long so that summing many large meshes does not overflow an
            // int.
            long unrefinedCells = 0;
            int refinedGrids = 0;
            long refinedCells = 0;

            for (Grid g : unrefinedGrids)
            {
                if (g.isEnabled())
                {
                    enabledUnrefinedGrids++;
                    unrefinedCells += g.getNumCells();
                    Pair<Integer, Long> refinedTotals =
                        refinementResults.getTree( g ).getGridAndCellCount();
                    refinedGrids += refinedTotals.v1;
                    refinedCells += refinedTotals.v2;
                }
            }

            String unrefinedCellsDesc = NumberFormat.getNumberInstance(Locale.getDefault()).format(unrefinedCells);
            String refinedCellsDesc = NumberFormat.getNumberInstance(Locale.getDefault()).format(refinedCells);
            // The label reads name (enabled meshes | their cells : refined meshes | refined
            // cells). For example, enabled meshes of 1000 and 2500 cells whose trees report (3,
            // 8000) and (1, 2500), plus one disabled mesh, give Grids (2 | 3,500 : 4 | 10,500) in
            // an English locale with the untranslated pattern.
            return String.format(
                Intl.intl("%1$s (%2$d | %3$s : %4$d | %5$s)"),
                gl.getName(),
                enabledUnrefinedGrids,
                unrefinedCellsDesc,
                refinedGrids,
                refinedCellsDesc);
        }
    }

    public static class GridEP extends TVEntryPoint<Grid>
    {
        /**
         * Normal and evacuation mesh icons; getIcons chooses between them per mesh.
         */
        private static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon( "3dgrid_smooth16.gif" );
        private static ImageIcon ICON_EVAC = PyroGuiUtil.loadEltaBexIcon( "3dgrid_evac16.gif" );

        public GridEP()
        {
            super( Intl.intl("Mesh") );
        }

        @Override
        public Icon[] getIcons( PyroMod md, Grid obj, Consumer<Icon[]> whenDone )
        {
            // Evacuation meshes get their own icon; the second icon slot is left null.
            ImageIcon icon = obj.getEvacuation()? ICON_EVAC : ICON;
            return new Icon[]{icon, null};
        }

        @Override
        public String getDisplayName( Grid g )
        {
            if (g.getDomain() == null)
                return g.getName();

            // Same label shape as GridMgrEP, but for one mesh and without checking isEnabled.
            long unrefinedCells = g.getNumCells();
            RefinementZoneUtil.RefinementResults refinementResults =
                g.getDomain().getRefinementResults();
            Pair<Integer, Long> refinedTotals =
                refinementResults.getTree( g ).getGridAndCellCount();
            String unrefinedCellsDesc = NumberFormat.getNumberInstance(Locale.getDefault()).format(unrefinedCells);
            String refinedCellsDesc = NumberFormat.getNumberInstance(Locale.getDefault()).format(refinedTotals.v2);
            // The mesh count is fixed at 1. For example, a 1000-cell mesh whose tree reports (3,
            // 8000) shows as Mesh01 (1 | 1,000 : 3 | 8,000).
            return String.format(
                Intl.intl("%1$s (%2$d | %3$s : %4$d | %5$s)"),
                g.getName(),
                1,
                unrefinedCellsDesc,
                refinedTotals.v1,
                refinedCellsDesc);
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // Meshes and refinement zones share one rename group: all IGridObj members of the grid
            // list.
            return md.getGridManager().flatten( IGridObj.class );
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, Grid refObj )
        {
            return s_nameGroup;
        }
    }

    public static class GridRefinementEP extends TVEntryPoint<GridRefinement>
    {
        private static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon( "meshrefinement16.gif" );

        public GridRefinementEP()
        {
            super( Intl.intl("Refinement Zone") );
        }

        @Override
        public Icon[] getIcons( PyroMod md, GridRefinement obj, Consumer<Icon[]> whenDone )
        {
            return new Icon[]{ICON, null};
        }

        @Override
        public String getDisplayName( GridRefinement obj )
        {
            // Like the mesh labels, a refinement zone without a domain shows only its name.
            if (obj.getDomain() == null)
                return obj.getName();

            RefinementZoneUtil.RefinementResults refinementResults =
                obj.getDomain().getRefinementResults();

            // A zone listed among the refinement errors shows <err> in place of counts.
            if (refinementResults.errors().contains( obj ))
            {
                return String.format(
                    Intl.intl("%1$s %2$s (<err>)"),
                    obj.getRefinementAmount().getName(),
                    obj.getName() );
            }
            else
            {
                Pair<Integer, Long> refinedTotals =
                    refinementResults.getTree( obj ).getGridAndCellCount();
                String refinedCellsDesc = NumberFormat.getNumberInstance(Locale.getDefault()).format(refinedTotals.v2);
                // Otherwise the label is the refinement amount's name, the zone name and its
                // tree's grid and cell totals, as in an amount name followed by Zone1 (4 |
                // 16,000).
                return String.format(
                    Intl.intl("%1$s %2$s (%3$d | %4$s)"),
                    obj.getRefinementAmount().getName(),
                    obj.getName(),
                    refinedTotals.v1,
                    refinedCellsDesc);
            }
        }

        private static final IRenameGroup s_nameGroup = md -> {
            return md.getGridManager().flatten( IGridObj.class );
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, GridRefinement refObj )
        {
            return s_nameGroup;
        }

        @Override
        public boolean isOccluder( PyroMod md, GridRefinement obj )
        {
            // Refinement zones return false for both isOccluder and isDrawingSnappable.
            return false;
        }

        @Override
        public boolean isDrawingSnappable( PyroMod md, GridRefinement obj )
        {
            return false;
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Zones
///////////////////////////////////////////////////////////////////////////////////

    public static class ZoneMgrEP extends CompositeEP<ZoneMgr>
    {
        public static final ImageIcon ICON =
            newMgrIcon( PyroGuiUtil.loadEltaBexIcon( "zones16.png" ) );

        public ZoneMgrEP()
        {
            super( ICON );
        }

        @Override
        public boolean canDelete( PyroMod md, ZoneMgr obj, Object child )
        {
            // The outer zone cannot be deleted; other zones and any non-zone child can.
            if (child instanceof Zone)
                return !((Zone) child).isOuter();

            return true;
        }
    }

    public static class ZoneEP extends TVEntryPoint<Zone>
    {
        public static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon( "zones16.png" );

        public ZoneEP()
        {
            super( ICON, Intl.intl("Zone") );
        }

        @Override
        public boolean canRename( PyroMod md, Zone obj )
        {
            // The outer zone keeps its name.
            return !obj.isOuter();
        }

        @Override
        public Font getBaseFont( PyroMod md, Zone obj )
        {
            // The outer zone is drawn bold.
            return obj.isOuter()? s_bold : super.getBaseFont( md, obj );
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is every zone in the zone manager.
            return md.getZoneMgr().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, Zone refObj )
        {
            return s_nameGroup;
        }
    }

    /**
     * Shared entry point for groups: membership, add, remove and reorder, name-based paste
     * conflicts, undoable paste, and drag-and-drop, all delegated to Composite methods and the
     * undo task helpers. Subclasses mostly change only the icon or a single rule.
     */
    public static class CompositeEP<T extends Composite> extends TVEntryPoint<T>
    {
        public CompositeEP( ImageIcon icon )
        {
            // Every group is labelled Group, whatever icon it gets.
            super( icon, Intl.intl("Group") );
        }

        @Override
        public boolean isVisible( PyroMod md, T obj )
        {
            // An empty group stays visible. Otherwise it is visible only if at least one member's
            // own entry point says so, which recurses through nested groups.
            if (obj.getMembers().isEmpty())
                return true;

            for (Object child : obj.getMembers())
            {
                if (TVEntryPoints.ep( child ).isVisible( md, child ))
                    return true;
            }

            return false;
        }

        @Override
        public boolean isContainer( T cont, Object child )
        {
            // Ownership follows the group's own accept rule, and non-model objects are never
            // contained.
            return (child instanceof IPyroObject) && cont.accept( (IPyroObject) child );
        }

        @Override
        public boolean canDelete( PyroMod md, T obj, Object child )
        {
            return true;
        }

        @Override
        public boolean add( T obj, Object child )
        {
            // A subgroup is inserted at index 0, ahead of the other members. Anything else goes
            // through add, and the cast fails for a child that is not an IPyroObject.
            if (child instanceof Composite)
                return obj.insert( Collections.singleton( child ), 0 );
            else
                return obj.add( (IPyroObject) child );
        }

        @Override
        public boolean addAll( T obj, Collection<?> children )
        {
            // Splits the batch into subgroups and other objects. For example, [g1, a, g2, b]
            // inserts [g1, g2] at index 0 and then adds [a, b]. The result is true when either
            // step reports a change.
            IFilteredCollection<Composite> groups =
                theUtil.filter( children, Composite.class );
            boolean added = obj.insert( groups, 0 );

            IFilteredCollection nonGroups =
                theUtil.filter( children, new TypeFilter( Composite.class ).negate() );
            added |= obj.addAll( nonGroups );

            return added;
        }

        @Override
        public int indexOf( T group, Object child )
        {
            // Non-model objects report -1, as if absent.
            return (child instanceof IPyroObject) ?
                    group.indexOf( (IPyroObject) child ) : -1;
        }

        @Override
        public boolean remove( T obj, Object child )
        {
            // The cast means only model objects can be removed.
            return obj.remove( (IPyroObject) child );
        }

        @Override
        public boolean removeAll( T obj, Collection<?> children )
        {
            // Hands the whole batch to the group; the raw cast passes non-model objects through
            // unchecked.
            return obj.removeAll( (Collection) children );
        }

        @Override
        public void reorder( T obj, Collection<?> newOrder )
        {
            obj.reorder( (Collection) newOrder );
        }

        @Override
        public Object getConflict( PyroMod md, T categoryRoot, Object child )
        {
            // Only objects keyed by name can conflict here; all others paste with no conflict.
            if (!Util.isKeyedByName( md, child ))
                return null;

            String name = Util.getName( (IPyroObject) child );

            // If the child's name is already registered in the model's name set for that object,
            // the conflict is whatever categoryRoot.get returns for that name.
            if (md.getNames().getNames( child ).isRegistered( name ))
                return categoryRoot.get( name );

            return null;
        }

        @Override
        public boolean canPaste( PyroMod md, T obj, Object pasteObj )
        {
            return (pasteObj instanceof IPyroObject) &&
                   obj.accept( (IPyroObject) pasteObj );
        }

        @Override
        public void taskPaste( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
                               PyroMod md, T pasteLoc, Object newObj, Object existingObj,
                               ConflictResolution cr, DepSnapshot deps )
        {
            // Preconditions, checked only when assertions are enabled: the new object, and the
            // existing one if any, must be members that pasteLoc accepts.
            assert (newObj instanceof IPyroObject) && pasteLoc.accept( (IPyroObject) newObj );
            assert (existingObj == null) ||
                   ((existingObj instanceof IPyroObject) && pasteLoc.accept( (IPyroObject) existingObj ));

            // No conflict means a plain undoable add.
            if (existingObj == null)
            {
                AddTask.add( undo, pasteLoc, (IPyroObject) newObj );
            }
            else
            {
                if (cr == ConflictResolution.OVERWRITE_EXISTING)
                {
                    // When overwriting, every dependent of the existing object is repointed to the
                    // new object before the existing one is deleted, so the delete leaves none of
                    // the references recorded in deps pointing at the removed object.
                    for (Dependency dep : deps.getDependents( (IPyroObject) existingObj ))
                        DependencyTasks.replaceRef( undo, deps, dep.source,
                                (IPyroObject) existingObj, (IPyroObject) newObj );

                    Tasks.taskDelete( undo, List.of( ((IPyroObject) existingObj) ) );
                }
                else
                {
                    // Otherwise both objects are kept. catRoot is computed only for the assert,
                    // and a named new object is auto-renamed so its name no longer collides before
                    // it is added.
                    Object catRoot = ep( newObj ).getCategoryRoot( md, newObj );
                    assert catRoot instanceof Composite;

                    if (newObj instanceof INamed)
                        AutoRenameTask.autoRename( undo, md, List.of( ((INamed) newObj) ) );
                }

                // Both conflict branches end by adding the new object to pasteLoc.
                AddTask.add( undo, pasteLoc, (IPyroObject) newObj );
            }
        }

//////////////////////////////////////////////////////////////////////////////////////

        @Override
        public boolean isDroppable( PyroMod md, T target )
        {
            return true;
        }

        @Override
        public boolean canDrop( PyroMod md, T obj, Set<?> objs, Object commonParent )
        {
            // The dragged objects must share a group as parent; a null or non-group common parent
            // rejects the drop.
            if (!(commonParent instanceof Composite))
                return false;

            IPyroObject categoryRoot = Hierarchy.getCategoryRoot( (Composite) commonParent );

            if (categoryRoot == null)
                return false;

            // The target must lie inside the same category as the dragged objects, and must be
            // neither one of them nor inside one. For example, dropping group G onto its own
            // subgroup C fails, because isOwnParent walks from C up to G.
            return Hierarchy.isDescendent( categoryRoot, obj ) &&
                   !isOwnParent( md, objs, obj );
        }

        @Override
        public void taskDrop( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
                              PyroMod md, T target, int insertPos, Collection<?> objs )
        {
            // Non-model objects are filtered out, and the rest are moved to insertPos in the
            // target as one undoable reorder.
            ReorderObjectsTask.reorderObjects( undo, target, insertPos,
                                               theUtil.filter( objs, IPyroObject.class ) );
        }

        @Override
        public boolean isEnabled( PyroMod md, T baseComp )
        {
            // A group counts as enabled when it is empty or holds an enabled object somewhere
            // below it.
            return shouldEnableRecursive( baseComp.getMembers( IPyroObject.class ) );
        }

        /**
         * For example, the members [disabled block, empty subgroup] give false for the block, then
         * true for the empty subgroup, so the loop stops and returns true.
         */
        private static boolean shouldEnableRecursive( Collection<? extends IPyroObject> children)
        {
            // An empty group counts as enabled

            if ( children.isEmpty() )
                return true;
            
            boolean containsEnabledChild = false;

            for ( IPyroObject child: children )
            { 
                // Subgroups answer recursively. Each child overwrites the flag, so only the first
                // true matters, and the break keeps it from being overwritten.
                if ( child instanceof Composite )
                    containsEnabledChild =
                        shouldEnableRecursive( child.getMembers() );
                else
                    containsEnabledChild = child.isEnabled();

                if ( containsEnabledChild )
                    break;
            }
            
            return containsEnabledChild;
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Model objects
///////////////////////////////////////////////////////////////////////////////////

    public static class ModelObjEP extends TVEntryPoint<IModelObj>
    {
        /**
         * Icons shared by getIcons; the GEOM variants are chosen when an obstruction's
         * getOptions(128) flag is set.
         */
        public static final ImageIcon VENT_ICON =
            PyroGuiUtil.loadEltaBexIcon( "vent16.gif" );

        public static final ImageIcon SLAB_ICON =
            PyroGuiUtil.loadEltaBexIcon( "triangle.png" );

        public static final ImageIcon GEOM_SLAB_ICON =
            PyroGuiUtil.loadEltaBexIcon( "triangle_geom16.png" );

        public static final ImageIcon WALL_ICON =
            PyroGuiUtil.loadEltaBexIcon( "block16_2.gif" );

        public static final ImageIcon GEOM_WALL_ICON =
            PyroGuiUtil.loadEltaBexIcon( "block_geom16.png" );

        public static final ImageIcon INIT_REGION_ICON =
            PyroGuiUtil.loadEltaBexIcon( "init16.png" );

        public static final ImageIcon PART_CLOUD_ICON =
            PyroGuiUtil.loadEltaBexIcon( "partCloud16.gif" );

        public static final ImageIcon SINGLE_PART_ICON =
            PyroGuiUtil.loadEltaBexIcon( "single_part16.gif" );

        public static final ImageIcon ABLOCK_ICON =
            PyroGuiUtil.loadEltaBexIcon( "cube16.png" );

        public static final ImageIcon AGEOM_BLOCK_ICON =
            PyroGuiUtil.loadEltaBexIcon( "cube_geom16.png" );

        public static final ImageIcon AHOLE_ICON =
            PyroGuiUtil.loadEltaBexIcon( "hole16.gif" );

        public static final ImageIcon SLABHOLE_ICON =
            PyroGuiUtil.loadEltaBexIcon( "floor_hole.png" );

        public static final ImageIcon HOLE_ICON =
            PyroGuiUtil.loadEltaBexIcon( "wall_hole16.png" );

        public static final ImageIcon GEOMGROUP_ICON =
            PyroGuiUtil.loadEltaBexIcon( "geomgroup16.png" );

        public ModelObjEP()
        {
            super( Intl.intl("Geometric Object") );
        }

        /**
         * Gives a sample geometry only for a leaf geometry node, with proxies unwrapped down to
         * their base. A node with children gives empty, which the icon and category switches treat
         * as a group.
         */
        private Optional<IGeom> getExampleGeom( IModelObj obj )
        {
            IGeomNode node = obj.getGeom();

            if (node.getChildren().isEmpty())
            {
                IGeom geom = node.getLocalGeom();

                // Proxies may wrap other proxies, so the loop peels every layer; a null base ends
                // the loop and becomes an empty Optional.
                while (geom instanceof IProxyGeom)
                    geom = ((IProxyGeom) geom).getBase();

                return Optional.ofNullable( geom );
            }

            return Optional.empty();
        }

        @Override
        public Icon[] getIcons( PyroMod md, IModelObj obj, Consumer<Icon[]> whenDone )
        {
            ImageIcon icon;

            // Pattern cases are tried in order, so an object matching several types takes the
            // first one: obstruction, then hole, init region, particle cloud and vent.
            switch (obj)
            {
                case IObstruction obst ->
                {
                    // The flag read through getOptions(128) selects the geom variants of the
                    // block, wall and slab icons.
                    boolean isGeom = obst.getOptions( 128 );
                    Optional<IGeom> ogeom = getExampleGeom( obj );

                    icon =switch (ogeom.orElse( null ))
                    {
                        // No sample geometry, either because the node has children or because the
                        // unwrapped base was null, shows the group icon.
                        case null -> GEOMGROUP_ICON;
                        case AABoxGeom box -> isGeom ? AGEOM_BLOCK_ICON : ABLOCK_ICON;
                        case WallGeom wall -> isGeom ? GEOM_WALL_ICON : WALL_ICON;
                        case ExtrudedPoly epoly -> isGeom ? GEOM_SLAB_ICON : SLAB_ICON;
                        case GeomGroup group -> GEOMGROUP_ICON;
                        // Geometry shapes not named here fall back to the block icons.
                        default -> isGeom ? AGEOM_BLOCK_ICON : ABLOCK_ICON;
                    };
                }

                case IHole hole ->
                {
                    Optional<IGeom> ogeom = getExampleGeom( obj );

                    icon =switch (ogeom.orElse( null ))
                    {
                        // Holes follow the same rule: no sample geometry shows the group icon, and
                        // unknown shapes use the wall hole icon.
                        case null -> GEOMGROUP_ICON;
                        case AABoxGeom box -> AHOLE_ICON;
                        case ExtrudedPoly epoly -> SLABHOLE_ICON;
                        case GeomGroup group -> GEOMGROUP_ICON;
                        default -> HOLE_ICON;
                    };
                }

                case InitRegion init -> icon = INIT_REGION_ICON;

                case PartCloud pcloud ->
                {
                    Optional<IGeom> ogeom = getExampleGeom( obj );

                    icon =switch (ogeom.orElse( null ))
                    {
                        // A cloud whose sample geometry is a single Point gets the single-particle
                        // icon; every other cloud gets the cloud icon.
                        case null -> PART_CLOUD_ICON;
                        case Point point -> SINGLE_PART_ICON;
                        default -> PART_CLOUD_ICON;
                    };
                }

                case Vent vent -> icon = VENT_ICON;

                default ->
                {
                    Optional<IGeom> ogeom = getExampleGeom( obj );
                    // For other model objects, a leaf geometry leaves icon null so the inherited
                    // icons are used, while a node with children shows the group icon.
                    icon = ogeom.isPresent()? null : GEOMGROUP_ICON;
                }
            }

            // The second icon slot is always null when this method picks the icon itself.
            return (icon == null)? super.getIcons( md, obj, whenDone ) :
                                   new Icon[]{icon, null};
        }

        @Override
        public boolean mayBeReferenced( PyroMod md, IModelObj obj )
        {
            // Only vents are reported as possibly referenced by other objects.
            return obj instanceof Vent;
        }

        @Override
        public Object getCategoryRoot( PyroMod md, IModelObj obj )
        {
            // Every geometric object reports the obstructions group as its category root.
            return md.getObstructions();
        }

        @Override
        public String getCategoryName( IModelObj obj )
        {
            String categoryName;

            switch (obj)
            {
                // A null object, or one no case matches, gets the no-argument getCategoryName().
                case null -> categoryName = getCategoryName();

                case IObstruction obst ->
                {
                    Optional<IGeom> ogeom = getExampleGeom( obj );

                    // Obstructions are named by their sample geometry; group nodes and shapes not
                    // listed are called Obstruction.
                    categoryName = switch (ogeom.orElse( null ))
                    {
                        case null ->                Intl.intl("Obstruction");
                        case AABoxGeom box ->       Intl.intl("Block");
                        case WallGeom wall ->       Intl.intl("Wall");
                        case ExtrudedPoly h ->      Intl.intl("Slab");
                        default ->                  Intl.intl("Obstruction");
                    };
                }

                // This case matches the Hole class, whereas getIcons matches the IHole interface.
                case Hole h ->          categoryName = Intl.intl("Hole");
                case InitRegion h ->    categoryName = Intl.intl("Init Region");
                case PartCloud h ->     categoryName = Intl.intl("Particle Cloud");
                case Vent v ->          categoryName = Intl.intl("Vent");

                default -> categoryName = getCategoryName();
            }

            return categoryName;
        }

        private static final IRenameGroup s_ventNameGroup = md -> {
            return md.getObstructions().flatten( Vent.class );
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, IModelObj refObj )
        {
            // Vents share a rename group made of all vents under obstructions; other model objects
            // use the inherited group.
            if (refObj instanceof Vent)
                return s_ventNameGroup;

            return super.getRenameGroup( pm, refObj );
        }
    }

    public static class ModelCompositeEP extends CompositeEP<ModelComposite>
    {
        public ModelCompositeEP()
        {
            super( PyroGuiUtil.loadEltaBexIcon( "composite16_2.gif" ) );
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Views
///////////////////////////////////////////////////////////////////////////////////

    public static class ViewListEP extends CompositeEP<ViewList>
    {
        private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon( "cameras16.png" );

        public ViewListEP()
        {
            super( ICON );
        }

        @Override
        public boolean canDrop( PyroMod md, ViewList obj, Set<?> objs, Object commonParent )
        {
            // On top of the group rules, every dragged object must also be pasteable into this
            // list.
            if (!super.canDrop( md, obj, objs, commonParent ))
                return false;

            for (Object o : objs)
            {
                if (!this.canPaste( md, obj, o ))
                    return false;
            }

            return true;
        }

        @Override
        public Font getBaseFont( PyroMod md, ViewList obj )
        {
            // A nested view list is bold when it is an ancestor of the active view; the root list
            // never is. The loop walks up from the active view's parent until it reaches null.
            if (obj != md.getViews())
            {
                View aview = md.getViews().getActiveView();
                IPyroObject parent = aview.getParent();

                while (parent != null)
                {
                    if (parent == obj)
                        return s_bold;

                    parent = parent.getParent();
                }
            }

            return super.getBaseFont( md, obj );
        }

        @Override
        public boolean canDelete( PyroMod md, ViewList obj, Object child )
        {
            // The active view cannot be deleted; other children follow the group rule.
            if (child instanceof View)
                return md.getViews().getActiveView() != child;

            return super.canDelete( md, obj, child );
        }
    }

    public static class ViewEP extends TVEntryPoint<View>
    {
        public ViewEP()
        {
            super( Intl.intl("View") );
        }

        @Override
        public Font getBaseFont( PyroMod md, View obj )
        {
            // Only the active view is drawn bold.
            boolean active = (md.getViews().getActiveView() == obj);

            if (active)
                return s_bold;

            return super.getBaseFont( md, obj );
        }

        @Override
        public boolean canDelete( PyroMod md, View obj, Object child )
        {
            // A view's section box and viewpoint can always be deleted.
            if ((child instanceof SectionBox) || (child instanceof Viewpoint))
                return true;

            return super.canDelete( md, obj, child );
        }

        @Override
        public int indexOf( View group, Object child )
        {
            // Searches the member list directly instead of calling the group's own indexOf.
            return group.getMembers().indexOf( child );
        }

        @Override
        public boolean add( View obj, Object child )
        {
            // A view has one section box slot and one camera slot. A child fills its slot only
            // when the slot is empty, yet add returns true for either type even if the slot was
            // taken and nothing changed. Any other child is refused with false.
            if (child instanceof SectionBox)
            {
                if (obj.get( View.PROP_SECTION_BOX ) == null)
                    obj.set( View.PROP_SECTION_BOX, (SectionBox) child );

                return true;
            }
            else if (child instanceof Viewpoint)
            {
                if (obj.get( View.PROP_CAMERA ) == null)
                    obj.set( View.PROP_CAMERA, (Viewpoint) child );

                return true;
            }

            return false;
        }

        @Override
        public boolean remove( View obj, Object child )
        {
            if (child instanceof SectionBox)
            {
                obj.remove( View.PROP_SECTION_BOX );
                return true;
            }
            else if (child instanceof Viewpoint)
                obj.remove( View.PROP_CAMERA );

            return false;
        }

//////////////////////////////////////////////////////////////////////////////////////

        @Override
        public boolean isDroppable( PyroMod md, View target )
        {
            // A view accepts drops while at least one of its two slots is free.
            return target.get( View.PROP_SECTION_BOX ) == null ||
                   target.get( View.PROP_CAMERA ) == null;
        }

        @Override
        public boolean canDrop( PyroMod md, View obj, Set<?> objs, Object commonParent )
        {
            // The dragged set must hold only section boxes and viewpoints, with exactly one of
            // either kind, and each must pass canPaste. For example, {SectionBox} dropped onto a
            // view without a box passes, while two section boxes and no viewpoint fail both size
            // tests.
            if (theUtil.filter( objs, new TypeFilter( SectionBox.class, Viewpoint.class ) ).isExclusive() &&
                (((theUtil.filter( objs, SectionBox.class ).size() == 1)) ||
                 ((theUtil.filter( objs, Viewpoint.class ).size() == 1))))
            {
                for (Object o : objs)
                {
                    if (!this.canPaste( md, obj, o ))
                        return false;
                }

                return true;
            }

            return false;
        }

        @Override
        public void taskDrop( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
                              PyroMod md, View target, int insertPos, Collection<?> objs )
        {
            // Moves the dragged model objects to insertPos within the view as one undoable
            // reorder.
            ReorderObjectsTask.reorderObjects( undo, target, insertPos, theUtil.filter( objs, IPyroObject.class ) );
        }

        @Override
        public boolean canPaste( PyroMod md, View obj, Object child )
        {
            // Pasteable only into a free slot of the matching type.
            return ((child instanceof SectionBox) && (obj.get( View.PROP_SECTION_BOX ) == null)) ||
                   ((child instanceof Viewpoint) && (obj.get( View.PROP_CAMERA ) == null));
        }

        @Override
        public void taskPaste( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
                               PyroMod md, View pasteLoc, Object newObj, Object existingObj,
                               ConflictResolution cr, DepSnapshot deps )
        {
            // Always a plain add; existingObj, cr and deps are not used.
            AddTask.add( undo, pasteLoc, Arrays.asList( (IPyroObject) newObj ) );
        }

        @Override
        public boolean isContainer( View obj, Object child )
        {
            // Section boxes and viewpoints are contained in a view even though they occupy its
            // slots rather than ordinary group membership.
            if ((child instanceof SectionBox) || (child instanceof Viewpoint))
                return true;

            return super.isContainer( obj, child );
        }

//////////////////////////////////////////////////////////////////////////////////////

        private static final IRenameGroup s_nameGroup = md -> {
            // All views in the model share one rename group.
            return md.getViews().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, View refObj )
        {
            return s_nameGroup;
        }
    }

    public static class ClipPlaneEP extends TVEntryPoint<ClipPlane>
    {
        public ClipPlaneEP()
        {
            super( Intl.intl("Clip Plane") );
        }

        @Override
        public boolean canRename( PyroMod md, ClipPlane obj )
        {
            // Clip planes cannot be renamed, deleted or dropped onto.
            return false;
        }

        @Override
        public boolean canDelete( PyroMod md, ClipPlane obj, Object child )
        {
            return false;
        }

        @Override
        public boolean canDrop( PyroMod md, ClipPlane obj, Set<?> objs, Object commonParent )
        {
            return false;
        }

        @Override
        public String getName( ClipPlane obj )
        {
            UnitSystem units = Util.getUnitSystemSafe();
            // Uses the unit system's length unit when one is available, otherwise Geometry.LU, and
            // names the clip plane by its plane written in that unit.
            Unit lu = (units != null) ? units.getLengthUnit() : Geometry.LU;

            return obj.getPlane().toString( lu );
        }
    }

    public static class SectionBoxEP extends TVEntryPoint<SectionBox>
    {
        public SectionBoxEP()
        {
            super( Intl.intl("Section Box") );
        }

        @Override
        public boolean canRename( PyroMod md, SectionBox obj )
        {
            return false;
        }

        @Override
        public boolean canDelete( PyroMod md, SectionBox obj, Object child )
        {
            return true;
        }

        @Override
        public String getDisplayName( SectionBox obj )
        {
            // A fixed label whatever the box holds.
            return Intl.intl("Section Box");
        }

        @Override
        public Object getCategoryRoot( PyroMod md, SectionBox obj )
        {
            // No category root and no paste location, since section boxes live in a view's slot
            // rather than in a group.
            return null;
        }

        @Override
        public Object getPasteLocation( PyroMod md, SectionBox obj )
        {
            return null;
        }
    }

    public static class CameraStateEP extends TVEntryPoint<Viewpoint>
    {
        public static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon( "camera16.png" );

        public CameraStateEP()
        {
            super( ICON, Intl.intl("Viewpoint") );
        }

        @Override
        public boolean canDelete( PyroMod md, Viewpoint obj, Object child )
        {
            return true;
        }

        @Override
        public String getDisplayName( Viewpoint obj )
        {
            // A fixed label for every viewpoint.
            return Intl.intl("Viewpoint");
        }

        @Override
        public Object getCategoryRoot( PyroMod md, Viewpoint obj )
        {
            // Like section boxes, viewpoints live in a view slot and report no category root and
            // no paste location.
            return null;
        }

        @Override
        public Object getPasteLocation( PyroMod md, Viewpoint obj )
        {
            return null;
        }

        @Override
        public boolean canRename( PyroMod md, Viewpoint obj )
        {
            return false;
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Results
///////////////////////////////////////////////////////////////////////////////////

    public static class ResultsNodeEP extends TVEntryPoint<ResultsNode>
    {
        public static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon( "composite16_2.gif" );

        public ResultsNodeEP()
        {
            super( ICON, Intl.intl("Results") );
        }

        @Override
        public boolean isLeaf( PyroMod md, ResultsNode obj )
        {
            // The Results marker always has children, so it is never a leaf.
            return false;
        }

        @Override
        public boolean objectInModel( PyroMod md, ResultsNode obj )
        {
            // The marker node counts as part of whichever model asks.
            return true;
        }

        @Override
        public Object getTreeviewParent( PyroMod md, ResultsNode obj )
        {
            // It hangs directly under the model root, matching its place in RootEP's children.
            return md;
        }

        @Override
        public boolean canRename( PyroMod md, ResultsNode obj )
        {
            return false;
        }

        @Override
        public String getName( ResultsNode obj )
        {
            return Intl.intl("Results");
        }

        @Override
        public Collection<?> getTreeviewChildren( PyroMod md, ResultsNode container )
        {
            // Its children are the model's planar and 3D slice lists; SliceMgrEP and Slice3dMgrEP
            // point those lists back to RESULTS_NODE as their parent.
            return Arrays.asList( new Composite[] {md.getSlcfList(), md.getSlcf3dList()} );
        }
    }

    public static class SliceMgrEP extends CompositeEP<SliceList>
    {
        private static final ImageIcon ICON =
            newMgrIcon( PyroGuiUtil.loadEltaBexIcon( "slices16.png" ) );

        public SliceMgrEP()
        {
            super( ICON );
        }

        @Override
        public Object getTreeviewParent( PyroMod md, SliceList obj )
        {
            // Only the model's own slice list is re-parented under Results; any other SliceList
            // keeps the inherited parent.
            if (obj == md.getSlcfList())
                return RESULTS_NODE;

            return super.getTreeviewParent( md, obj );
        }

        public Object getConflict( PyroMod md, SliceList categoryRoot, Object child )
        {
            // Slices conflict by equals over every planar slice in the model, with categoryRoot
            // and names left aside.
            for (PlanarSlice existing : md.getSlcfList().flatten())
            {
                if (existing.equals( child ))
                    return existing;
            }

            return null;
        }
    }

    public static class Slice3dMgrEP extends CompositeEP<Slice3dList>
    {
        private static final ImageIcon ICON =
            newMgrIcon( PyroGuiUtil.loadEltaBexIcon( "slices3d.png" ) );

        public Slice3dMgrEP()
        {
            super( ICON );
        }

        @Override
        public Object getTreeviewParent( PyroMod md, Slice3dList obj )
        {
            // As with planar slices, only the model's own 3D slice list moves under Results.
            if (obj == md.getSlcf3dList())
                return RESULTS_NODE;

            return super.getTreeviewParent( md, obj );
        }

        public Object getConflict( PyroMod md, Slice3dList categoryRoot, Object child )
        {
            // 3D slices conflict by equals over every volume slice in the model.
            for (VolumeSlice existing : md.getSlcf3dList().flatten())
            {
                if (existing.equals( child ))
                    return existing;
            }

            return null;
        }
    }

    public static class Slice3dEP extends TVEntryPoint<VolumeSlice>
    {
        private static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon( "slices3d.png" );

        public Slice3dEP()
        {
            super( ICON, Intl.intl("3D Slice") );
        }

        @Override
        public String getName( VolumeSlice obj )
        {
            // toString serves as the name and also starts the display label.
            return obj.toString();
        }

        @Override
        public String getDisplayName( VolumeSlice obj )
        {
            // For example, a slice shows its toString followed by the quantity description in
            // parentheses. This literal pattern is not localized.
            return String.format( "%s (%s)", obj.toString(),
                                  obj.getQuantity().getDescription() );
        }

        @Override
        public boolean isOccluder( PyroMod md, VolumeSlice obj )
        {
            return false;
        }

        @Override
        public boolean isDrawingSnappable( PyroMod md, VolumeSlice obj )
        {
            return false;
        }

        @Override
        public boolean canRename( PyroMod md, VolumeSlice obj )
        {
            return true;
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is every 3D slice in the model.
            return md.getSlcf3dList().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, VolumeSlice refObj )
        {
            return s_nameGroup;
        }
    }

    public static class SliceEP extends TVEntryPoint<PlanarSlice>
    {
        private static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon( "slices16.png" );

        public SliceEP()
        {
            super( ICON, Intl.intl("Slice") );
        }

        @Override
        public String getName( PlanarSlice obj )
        {
            return obj.getName();
        }

        @Override
        public String getDisplayName( PlanarSlice obj )
        {
            // The display label is the slice's name followed by its default name in parentheses.
            return String.format( "%s (%s)", obj.getName(), obj.getDefaultName() );
        }

        @Override
        public boolean isOccluder( PyroMod md, PlanarSlice obj )
        {
            return false;
        }

        @Override
        public boolean isDrawingSnappable( PyroMod md, PlanarSlice obj )
        {
            return false;
        }

        @Override
        public boolean canRename( PyroMod md, PlanarSlice obj )
        {
            return true;
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is every planar slice in the model.
            return md.getSlcfList().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, PlanarSlice refObj )
        {
            return s_nameGroup;
        }
    }

///////////////////////////////////////////////////////////////////////////////////
//  Detector and spray models
///////////////////////////////////////////////////////////////////////////////////

    public static class HeatLinkModelEP extends TVEntryPoint<HeatLinkModel>
    {
        public HeatLinkModelEP()
        {
            super( Intl.intl("Heat Detector Model") );
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // Each detector and spray model kind is renamed within its own model list only, as
            // here with heat detector models.
            return md.getHeatLinkModels().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, HeatLinkModel refObj )
        {
            return s_nameGroup;
        }
    }

    public static class SmokeLinkModelEP extends TVEntryPoint<SmokeLinkModel>
    {
        public SmokeLinkModelEP()
        {
            super( Intl.intl("Smoke Detector Model") );
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is the smoke detector models.
            return md.getSmokeLinkModels().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, SmokeLinkModel refObj )
        {
            return s_nameGroup;
        }
    }

    public static class SprinklerLinkModelEP extends TVEntryPoint<SprinklerLinkModel>
    {
        public SprinklerLinkModelEP()
        {
            super( Intl.intl("Sprinkler Link Model") );
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is the sprinkler link models.
            return md.getSprinklerLinkModels().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, SprinklerLinkModel refObj )
        {
            return s_nameGroup;
        }
    }

    public static class SprayModelEP extends TVEntryPoint<SprayModel>
    {
        public SprayModelEP()
        {
            super( Intl.intl("Spray Model") );
        }

        private static final IRenameGroup s_nameGroup = md -> {
            // The rename group is the spray models.
            return md.getSprayModels().flatten();
        };

        @Override
        public IRenameGroup getRenameGroup( PyroMod pm, SprayModel refObj )
        {
            return s_nameGroup;
        }
    }

///////////////////////////////////////////////////////////////////////////////////

    private static boolean isOwnParent( PyroMod md, Set<?> objs, Composite target )
    {
        // Walks from the target up through its parents, the target included, and returns true if
        // any of them is among the dragged objects.
        for (IPyroObject pobj = target; pobj != null; pobj = pobj.getParent())
        {
            if (objs.contains( pobj ))
                return true;
        }

        return false;
    }

    /**
     * True when every object is an instance of type, or, for a group, when its member type is type
     * or a subtype of it. An empty collection gives true.
     */
    private static boolean allOfType( Collection<?> objs, Class type )
    {
        for (Object obj : objs)
        {
            if (obj instanceof Composite)
            {
                if (!type.isAssignableFrom( ((Composite) obj).getType() ))
                    return false;
            }
            else
            {
                if (!type.isInstance( obj ))
                    return false;
            }
        }

        return true;
    }

    private static ImageIcon newMgrIcon( Icon baseIcon )
    {
        // A null base icon gives null, so the group gets no icon. Otherwise the base is drawn with
        // the s_mgrIcon overlay, with 3 passed to DecoratedIcon as written.
        return (baseIcon == null) ? null :
               new DecoratedIcon( baseIcon, s_mgrIcon, 3 );
    }

///////////////////////////////////////////////////////////////////////////////////

    private static class ResultsNode
    {
    }
    /**
     * The single shared marker, compared by identity as in SliceMgrEP.getTreeviewParent. It can be
     * declared after the static block because only methods read it.
     */
    private static final ResultsNode RESULTS_NODE = new ResultsNode();
}
