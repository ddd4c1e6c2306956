/*
 * Models a cloud of initial particles placed in the scene: a geometry (a point or an axis-aligned
 * box), an optional particle type, a rule for the number of droplets to seed, and an insertion
 * mode. Each setter stores its value and then calls changedEvt, so observers learn of edits. While
 * in a domain the cloud also observes Particle objects and re-fires its own change event when its
 * particle changes, except for selection-only events. Drawing, getGeom and getVolume all read
 * d_geom; the first two go through getPartCloudGeom. The nested droplet-count and insertion
 * strategy types are serializable and are compared by value.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Particle;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

/**
 * Placement of an initial particle distribution.
 */
public class PartCloud extends AFDSObject implements IDirectDependent, ICustomFDSPropsContainer, IEventObserver {

    static final long serialVersionUID = 1L;
    /**
     * Alpha given to the colour of every non-point geometry in getColors, replacing the alpha of
     * the chosen colour; 51 of 255 matches the 0.2f alpha of DEF_COLOR.
     */
    private static final int VOLUME_ALPHA = 51;
    /**
     * Colour used when no particle is assigned.
     */
    private static final Color DEF_COLOR = new Color(0.7f, 0.7f, 0.9f, 0.2f);

    /**
     * setGeom only stores Point or AABoxGeom subtypes, but the three-argument constructor stores
     * whatever geometry it is given.
     */
    private IGeom d_geom;
    private Particle d_particle; // maybe null
    /**
     * Defaults to DropDensityCount, so the seeded count follows the geometry's volume.
     */
    private IDropletCount d_initDropCount;
    private IInsertion d_insertion;

    //------------------------------------
    // deprecated legacy data fields
    //------------------------------------

    @Deprecated
    private UnitDouble d_density; // replaced by d_insertion when deserialized


    //------------------------------------
    // constructors
    //------------------------------------

    public PartCloud() {
        // Starts as a zero-size box at the origin, so getVolume gives 0 and the default
        // DropDensityCount yields round(0 * 10) = 0 drops until a real geometry is set.
        this(Intl.intl("Particle Cloud"), null, new AABoxGeom(GeomConstants.PNT3D_ORIGIN, GeomConstants.PNT3D_ORIGIN));

    }

    public PartCloud(String description, Particle particle, IGeom geom) {
        super(description);
        d_geom = geom;
        d_particle = particle;
        d_initDropCount = new DropDensityCount();
        d_insertion = new InsertOnce();
    }


    //------------------------------------
    // interface
    //------------------------------------

    @Override
    public boolean equals(Object obj) {
        // Geometry and description are not part of the comparison. The particle is compared with
        // Objects.equals, so two clouds with no particle match. Tags are compared by identity.
        if (!(obj instanceof PartCloud partCloud)) {
            return false;
        }
        return d_initDropCount.equals(partCloud.getInitDrops()) &&
                Objects.equals(d_particle, partCloud.getParticle()) && d_insertion.equals(partCloud.d_insertion) &&
                getCustomFDSProps().equals(partCloud.getCustomFDSProps()) &&
                Util.identitySetsEqual(getTags(), partCloud.getTags());
    }

    /**
     * defaultReadObject must run first so that the legacy d_density field is filled. A non-null
     * value becomes an InsertOnce with that value as mass per volume, replacing the insertion that
     * was read. Clearing the field afterwards means later writes don't carry it.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        if (d_density != null) {
            d_insertion = new InsertOnce(d_density);
            d_density = null;
        }
    }

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) {
        // Declares INIT as the custom record type these objects accept.
        recTypes.add("INIT");
    }

    @Override
    public boolean isControllable() {
        return true;
    }

    public Particle getParticle() {
        return d_particle;
    }

    public void setParticle(Particle particle) {
        d_particle = particle;
        changedEvt();
    }

    public IDropletCount getInitDrops() {
        return d_initDropCount;
    }

    public void setInitDrops(IDropletCount numInitDrops) {
        d_initDropCount = numInitDrops;
        changedEvt();
    }

    public IInsertion getInsertion() {
        return d_insertion;
    }

    public void setInsertion(IInsertion insert) {
        d_insertion = insert;
        changedEvt();
    }


    //------------------------------------
    // colors
    //------------------------------------

    @Override
    public void setColors(Color... c) {
    }

    @Override
    public Color[] getColors() {
        return getColors(getPartCloudGeom());
    }

    public Color[] getColors(IGeom geom) {
        Color color = DEF_COLOR;
        // The colour is chosen in steps: DEF_COLOR when there is no particle, otherwise the
        // particle's default colour, overridden by the colour of a ConstColoring. Any other
        // coloring kind keeps the particle's default colour.
        if (d_particle != null) {
            color = d_particle.getDefaultColor();
            IColoring partColoring = d_particle.getColoring();
            if (partColoring != null) {
                if (partColoring instanceof ConstColoring) {
                    color = ((ConstColoring) partColoring).color;
                }
            }
        }

        // Boxes are drawn translucent while points keep the alpha of the chosen colour; for
        // example, opaque red (255,0,0,255) on a box becomes (255,0,0,51).
        if (!(geom instanceof Point)) {
            color = new Color(color.getRed(), color.getGreen(), color.getBlue(), VOLUME_ALPHA);
        }
        return new Color[]{color};
    }

    @Override
    public IFDSObjProps getFragGenerator() {
        return null;
    }


    //------------------------------------
    // dependencies
    //------------------------------------

    @Override
    public void takeDepSnapshot(DepList deps) {
        super.takeDepSnapshot(deps);
        // A STRONG link to the particle makes it a dependency of this cloud.
        deps.add(DLink.STRONG, d_particle);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Only when the replaced object is this cloud's particle, the candidate set is narrowed
        // with Util.keepIfNullOrMatchesType against Particle; other dependencies are left to the
        // base class.
        if (old == d_particle) {
            Util.keepIfNullOrMatchesType(objs, Particle.class);
        } else {
            super.removeInvalidReplacements(old, objs);
        }
    }

    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
                               IPyroObject old, IPyroObject replacement) {
        super.taskReplaceDep(undo, old, replacement);
        // The base class handles its own references first. A replaced Particle is then swapped
        // inside the undo session through setParticle, so the change fires an event and can be
        // undone.
        if (old instanceof Particle) {
            Tasks.taskReplaceRef(undo, Particle.class, old, replacement, this::setParticle);
        }
    }


    //------------------------------------
    // domain membership
    //------------------------------------

    @Override
    protected void addToDomain(PyroMod domain, IPyroObject parent) {
        super.addToDomain(domain, parent);
        // Observing Particle objects on the general channel is what makes update run when the
        // cloud's particle is edited.
        domain.getEvents().addObserverInDomain(this,
                Particle.class, false, false, EventChannel.EVT_GENERAL);
    }

    @Override
    protected void removeFromDomain(PyroMod domain) {
        // The observer is removed before the base class detaches the object, the reverse of the
        // order used in addToDomain.
        domain.getEvents().removeObserverInDomain(this);
        super.removeFromDomain(domain);
    }


    //------------------------------------
    // IEventObserver interface
    //------------------------------------

    private static final Predicate<Object> s_ignoreSel = Filters.reject(PyroMod.EVT_SEL);

    @Override
    public void update(Events events) {
        // Only changes to this cloud's own particle count; edits to other particles are ignored.
        if (events.isChanged(getParticle(), s_ignoreSel)) {
            changedEvt();
        }
    }

    
    //------------------------------------
    // rendering
    //------------------------------------

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        IGeom geom = getPartCloudGeom();

        Color[] colors = getColors(geom);

        IPrimProps sprops;
        // A point is drawn as a vertex of size 10, and a box as faces. Both use the colour from
        // getColors, which was computed from the same converted geometry.
        if (geom instanceof Point) {
            sprops = new IPrimProps.Vertex(colors[0], 10.0);
        } else {
            sprops = new IPrimProps.Face(colors[0], null, 2);
        }
        return new DisplayGeom(GeomNodeUtil.newNode(geom), sprops);
    }


    //------------------------------------
    // geometry
    //------------------------------------

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getPartCloudGeom());
    }

    public IGeom getPartCloudGeom() {
        // A plain AABoxGeom is turned into a new BlockGeom with the same corners on every call,
        // and the stored d_geom is left unchanged; any other geometry, a BlockGeom included, is
        // returned as is.
        if (d_geom instanceof AABoxGeom && !(d_geom instanceof BlockGeom)) {
            AABoxGeom aabox = (AABoxGeom) d_geom;
            return new BlockGeom(aabox.min, aabox.max);
        }
        return d_geom;
    }

    @Override
    public void setGeom(IGeomNode geom) {
        // The node is flattened to its local geometry and then passed through the filtered setter
        // below.
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        // A geometry type the filter rejects is ignored without notice: the field stays unchanged
        // and no event fires.
        if (getGeomTypeFilter().test(geom.getClass())) {
            d_geom = geom;
            changedEvt();
        }
    }

    public Predicate<Class<? extends IGeom>> getGeomTypeFilter() {
        // The filter accepts Point and any AABoxGeom subclass, which are the two shapes
        // getDisplayGeom distinguishes.
        return type ->
                Point.class.isAssignableFrom(type) ||
                        AABoxGeom.class.isAssignableFrom(type);
    }

    public UnitDouble getVolume() {
        // The volume comes from the bounding box of the stored geometry, so a Point gives 0 and a
        // 2 x 3 x 1 box gives 6.
        AABox bounds = d_geom.getBoundingBox(new AABox());
        double dx = bounds.getWidth();
        double dy = bounds.getDepth();
        double dz = bounds.getHeight();
        return new UnitDouble(dx * dy * dz, SIUS.unit(56));
    }

    /**
     * Strategy that turns a cloud into a droplet count; implementations may read the cloud, as
     * DropDensityCount does with its volume.
     */
    public static interface IDropletCount extends Serializable {
        public abstract int getNumDrops(PartCloud cloud);
    }

    public static class ConstDropletCount implements IDropletCount {
        static final long serialVersionUID = 1L;
        /**
         * Fixed count that does not depend on the cloud; the no-argument constructor uses 100.
         */
        public final int d_dropCount;

        public ConstDropletCount() {
            this(100);
        }

        public ConstDropletCount(int count) {
            d_dropCount = count;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ConstDropletCount cdc)) {
                return false;
            }
            return d_dropCount == cdc.d_dropCount;
        }

        @Override
        public int getNumDrops(PartCloud cloud) {
            return d_dropCount;
        }
    }

    public static class PerCellCount implements IDropletCount {
        static final long serialVersionUID = 1L;
        /**
         * Particles per cell, and whether they sit at cell centres; both fields take part in
         * equals.
         */
        public final int partPerCell;
        public final boolean cellCentered;

        public PerCellCount() {
            this(1, false);
        }

        public PerCellCount(int count, boolean cellCentered) {
            partPerCell = count;
            this.cellCentered = cellCentered;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PerCellCount cpc)) {
                return false;
            }
            return partPerCell == cpc.partPerCell &&
                    cellCentered == cpc.cellCentered;
        }

        @Override
        public int getNumDrops(PartCloud cloud) {
            return 0;
        }
    }

    public static class DropDensityCount implements IDropletCount {
        static final long serialVersionUID = 1L;
        public final UnitDouble d_density;

        public DropDensityCount() {
            this(SIUS.newud(10.0, 55));
        }

        public DropDensityCount(UnitDouble density) {
            d_density = density;
        }

        @Override
        public int getNumDrops(PartCloud cloud) {
            // The count is volume times density, rounded to the nearest integer, with both values
            // converted to the unit codes shown. For example, a 2 x 3 x 1 box at the default
            // density 10 gives 60, while a volume of 0.04 gives round(0.4) = 0.
            double volume = cloud.getVolume().getValue(SIUS.unit(56));
            double dropDens = d_density.getValue(SIUS.unit(55));

            return (int) Math.round(volume * dropDens);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DropDensityCount ddc)) {
                return false;
            }
            return d_density.equals(ddc.d_density);

        }
    }

    public static interface IInsertion extends Serializable {
    }

    /**
     * Inserts particles a single time; massPerVolume is the value that readObject builds from
     * legacy density data.
     */
    public static class InsertOnce implements IInsertion {
        private static final long serialVersionUID = 1L;
        public final UnitDouble massPerVolume;

        public InsertOnce() {
            this(SIUS.newud(1.0, 4));
        }

        public InsertOnce(UnitDouble massPerVolume) {
            this.massPerVolume = massPerVolume;
        }

        @Override
        public boolean equals(Object obj) {
            // theUtil.equal is used for the mass value, so its handling of null applies.
            return (obj instanceof InsertOnce) &&
                    theUtil.equal(((InsertOnce) obj).massPerVolume, massPerVolume);
        }
    }

    public static class InsertPeriodically implements IInsertion {
        private static final long serialVersionUID = 1L;

        public final UnitDouble dt;
        public final UnitDouble massPerTime;

        /**
         * The default is a 0.01 s interval together with a mass rate of 1.0 in unit code 76.
         */
        public InsertPeriodically() {
            this(new UnitDouble(0.01, SI.SECOND),
                    SIUS.newud(1.0, 76));
        }

        public InsertPeriodically(UnitDouble dt, UnitDouble massPerTime) {
            this.dt = dt;
            this.massPerTime = massPerTime;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof InsertPeriodically insert)) {
                return false;
            }
            // dt is compared with its own equals, so dt must be non-null on this object.
            return dt.equals(insert.dt) &&
                    theUtil.equal(massPerTime, insert.massPerTime);
        }
    }

    //------------------------------------
    // imprinting
    //------------------------------------

    @Override
    public IModelObj getRestoreObject() {
        // The restore snapshot is a clone that imprint can later copy back onto the live object.
        return (PartCloud) clone();
    }

    @Override
    public void imprint(IModelObj refObj) {
        if (refObj instanceof PartCloud refCloud) {
            // Updates are paused so that the three setter events fire as one batch when
            // resumeUpdates runs. The base class state is imprinted before the insertion, particle
            // and droplet count.
            pauseUpdates();

            super.imprint(refObj);

            setInsertion(refCloud.getInsertion());
            setParticle(refCloud.getParticle());
            setInitDrops(refCloud.getInitDrops());

            resumeUpdates();
        } else {
            // A reference object of another class only trips an assertion when assertions are
            // enabled; otherwise nothing is copied.
            assert false;
        }
    }

    //------------------------------------
    // Property interfaces
    //------------------------------------

    public static final Composite.IObjectProp insertionProp =
            new Composite.AObjectProp<PartCloud, IInsertion>(PartCloud.class) {

                @Override
                public void set(PartCloud obj, IInsertion prop) {
                    obj.setInsertion(prop);
                }

                @Override
                public Object get(PartCloud obj) {
                    return obj.getInsertion();
                }
            };

    public static final Composite.IObjectProp initDropsProp =
            new Composite.AObjectProp<PartCloud, IDropletCount>(PartCloud.class) {

                @Override
                public void set(PartCloud obj, IDropletCount prop) {
                    obj.setInitDrops(prop);
                }

                @Override
                public Object get(PartCloud obj) {
                    return obj.getInitDrops();
                }
            };

    public static final Composite.IObjectProp partProp =
            new Composite.AObjectProp<PartCloud, Particle>(PartCloud.class) {

                @Override
                public void set(PartCloud obj, Particle prop) {
                    obj.setParticle(prop);
                }

                @Override
                public Object get(PartCloud obj) {
                    return obj.getParticle();
                }

                // Particles are compared by identity here, unlike PartCloud.equals, which uses
                // Objects.equals on the particle.
                @Override
                public boolean equal(Particle obj1, Particle obj2) {
                    return obj1 == obj2;
                }
            };
}
