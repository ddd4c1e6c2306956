/*
 * Holds the values of the drawing tools' properties and turns drawn geometry into model objects
 * with them. Values live in one map keyed by typed keys, and get falls back to each key's default
 * when no value is stored. newObject first reshapes the drawn geometry with finalizeGeom into the
 * form the object type needs, then builds the object from that geometry plus the current values.
 * updateObject rebuilds an existing object from its own geometry and keeps the old instance when
 * name, colors and surfaces come out the same.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinement;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * The properties the drawing tools give the objects they draw (surface, color, wall height and
 * thickness, particle settings ...), and the making of those objects from drawn geometry. Each
 * property has a typed key and a default; values set by the tool properties dialog override it.
 */
public class DrawProps {
    /** A typed property key; keys are equal when their names are. */
    public static final class Prop<T> {
        public final String key;
        private final T d_default;

        public Prop(String key) {
            this(key, null);
        }

        public Prop(String key, T def) {
            this.key = key;
            d_default = def;
        }

        @Override
        public boolean equals(Object o) {
            // Comparing by key alone lets a key made on the spot, such as new
            // Prop<String>("VENT"), find a value stored under another instance with the same name.
            return o instanceof Prop<?> p && p.key.equals(key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /** Whether a tool draws in 3D (walls, blocks) or on a plane. */
    public enum GeomSpace {
        S2D, S3D
    }

    /** How a new mesh's cells are given. */
    public enum MeshCellType {
        FIXED_SIZE, FIXED_COUNT
    }

    /** The kinds of objects the tools make. */
    public enum ObjType {
        OBSTRUCTION(Obstruction.class), HOLE(Hole.class), VENT(Vent.class), INIT(InitRegion.class),
        PART_CLOUD(PartCloud.class), MESH_SPLIT(null), MESH(Grid.class), MESH_REFINEMENT(GridRefinement.class),
        SLICE_2D(PlanarSlice.class), SLICE_3D(VolumeSlice.class), DEVICE(IDevice.class), PARTICLE(PartCloud.class),
        HVAC_NODE(HvacNode.class), HVAC_DUCT(HvacDuct.class), ZONE(Zone.class), ROOM(Obstruction.class);

        /**
         * Null for MESH_SPLIT, so getName never asks the model for a free name for it.
         */
        public final Class<?> type;

        ObjType(Class<?> type) {
            this.type = type;
        }
    }

    public static final Prop<String> NAME = new Prop<>("name");
    /**
     * With this default, the working plane lies at z = 0 until a location is set.
     */
    public static final Prop<UnitDouble> LOCATION = new Prop<>("location", new UnitDouble(0, SI.METER));
    public static final Prop<Vector3d> ORIENTATION = new Prop<>("orientation", new Vector3d(0, 0, -1));
    public static final Prop<Vector3d> NORMAL_SOLID = new Prop<>("normalSolid", new Vector3d(0, 0, 1));
    public static final Prop<UnitDouble> HEIGHT = new Prop<>("height", new UnitDouble(3.0, SI.METER));
    public static final Prop<UnitDouble> THICKNESS = new Prop<>("thickness", new UnitDouble(0.2, SI.METER));
    public static final Prop<Surface> SURFACE = new Prop<>("surface");
    public static final Prop<Boolean> SPECIFY_SURFACE = new Prop<>("specifySurface", false);
    public static final Prop<Boolean> REMOVE_TEX_UV = new Prop<>("removeTexUV", false);
    public static final Prop<Color> COLOR = new Prop<>("color");
    public static final Prop<Boolean> SPECIFY_COLOR = new Prop<>("specifyColor", false);
    public static final Prop<Boolean> THICKEN = new Prop<>("thicken", false);
    public static final Prop<Boolean> PERMIT_HOLES = new Prop<>("permitHoles", true);
    public static final Prop<Particle> PARTICLES = new Prop<>("particles");
    public static final Prop<PartCloud.IDropletCount> DROP_COUNT = new Prop<>("dropCount",
            new PartCloud.ConstDropletCount());
    public static final Prop<Pair<PartCloud.IInsertion, ControlBridge>> INSERTION = new Prop<>("insertion",
            new Pair<>(new PartCloud.InsertOnce(), null));
    public static final Prop<InitRegion> INIT = new Prop<>("init");
    public static final Prop<IDevice> DEVC = new Prop<>("devc");
    public static final Prop<int[]> CELL_COUNT = new Prop<>("cellCount", new int[] { 10, 10, 10 });
    public static final Prop<UnitDouble[]> CELL_SIZE = new Prop<>("cellSize", new UnitDouble[] {
            new UnitDouble(0.2, SI.METER), new UnitDouble(0.2, SI.METER), new UnitDouble(0.2, SI.METER) });
    public static final Prop<MeshCellType> CELL_TYPE = new Prop<>("cellType", MeshCellType.FIXED_SIZE);
    public static final Prop<GridRefinement.RefinementAmount> REFINEMENT_AMOUNT = new Prop<>("refinementAmount");
    public static final Prop<Geometry.Axis> AXIS = new Prop<>("axis");
    public static final Prop<IQuantity> SLICE_QUANTITY = new Prop<>("sliceQuantity");
    public static final Prop<Boolean> SLICE_VECTOR = new Prop<>("sliceVector", false);
    public static final Prop<Boolean> SLICE_CENTERED = new Prop<>("sliceCentered", false);
    public static final Prop<GeomSpace> GEOM_SPACE = new Prop<>("geomSpace", GeomSpace.S3D);

    /**
     * Translucent red face (alpha 96 of 255) given to mesh split previews.
     */
    private static final IPrimProps SPLIT_PROPS = new IPrimProps.Face(new Color(255, 0, 0, 96), null, 0);

    private final PyroMod d_domain;
    private final Map<Prop<?>, Object> d_values = new HashMap<>();

    public DrawProps(PyroMod domain) {
        d_domain = domain;
        set(INIT, new InitRegion());
    }

    public PyroMod getDomain() {
        return d_domain;
    }

    /** @return the value set for the key, else the key's default */
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop) {
        // Uses containsKey rather than a null check, so a key explicitly set to null stays null
        // and does not fall back to its default.
        return d_values.containsKey(prop) ? (T) d_values.get(prop) : prop.d_default;
    }

    public <T> void set(Prop<T> prop, T value) {
        d_values.put(prop, value);
    }

    /** A copy whose values can change without changing these. */
    public DrawProps copy() {
        DrawProps p = new DrawProps(d_domain);
        // The map is new, but it holds the same value objects, including this instance's INIT
        // region, which replaces the one the constructor made.
        p.d_values.putAll(d_values);
        return p;
    }

    /** @return the surface drawn objects get: the chosen one, else the model default */
    public Surface getSurface() {
        Surface s = get(SURFACE);
        // Falls back to the model's default surface only when no surface is chosen; with neither a
        // surface nor a model, the result is null.
        return s != null ? s : d_domain == null ? null : d_domain.getDefaultSurface();
    }

    /** @return the name for a new object of the type: the one entered for it, else a free generated one */
    public String getName(ObjType type) {
        // The per-type name is stored under the enum constant's name, for example "VENT". A blank
        // entry counts as none, and the entry is trimmed.
        String name = get(new Prop<String>(type.name()));
        if (name != null && !name.isBlank())
            return name.trim();
        if (d_domain != null && type.type != null && d_domain.getNames(type.type) != null)
            return d_domain.getNames(type.type).generateName();
        // Last resort, used when there is no model, the type has no class, or the model has no
        // name set for that class. For example, MESH_SPLIT gives "M" + "esh_split" = "Mesh_split".
        return type.name().charAt(0) + type.name().substring(1).toLowerCase();
    }

    /** @return a new object of the type with the geometry and these properties, or null if the type is not drawn */
    public IPyroGeomSrc newObject(ObjType type, IGeomNode geom) {
        // finalizeGeom may return null for geometry the type cannot use; in that case no object is
        // made.
        IGeomNode g = finalizeGeom(null, type, geom);
        if (g == null)
            return null;
        String name = getName(type);
        IPyroGeomSrc obj = switch (type) {
            case OBSTRUCTION -> new Obstruction(name, g, new Surface[] { getSurface() });
            case HOLE -> new Hole(name, g);
            case VENT -> new Vent(name, getSurface(), (AARectangle) g.getLocalGeom());
            case INIT -> newInit(name, (AABoxGeom) g.getLocalGeom());
            case PART_CLOUD -> newCloud(name, g.getLocalGeom());
            // the split's preview: the drawn rectangle, shown but never added
            case MESH_SPLIT -> new GenericGeomSrc(name, g, ix -> SPLIT_PROPS);
            case MESH -> new Grid(name, (Grid.GridGeom) g.getLocalGeom());
            case MESH_REFINEMENT -> newRefinement(name, (AABoxGeom) g.getLocalGeom());
            case SLICE_2D -> newSlice2d((PlanarSlice.SliceGeom) g.getLocalGeom());
            case SLICE_3D -> newSlice3d(name, (AABoxGeom) g.getLocalGeom());
            // newDevice returns null when no device template is set, so newObject can return null
            // here even with valid geometry.
            case DEVICE -> newDevice(((Point) g.getLocalGeom()).loc);
            case PARTICLE -> newParticle(name, g.getLocalGeom());
            case HVAC_NODE -> newNode(name, ((Point) g.getLocalGeom()).loc);
            case HVAC_DUCT -> newDuct(name, (HvacDuct.DuctGeom) g.getLocalGeom());
            case ZONE -> new Zone(name, (Point) g.getLocalGeom());
            case ROOM -> new Obstruction(name, g, new Surface[] { getSurface() });
        };
        // a null color means the object shows its surface's color
        if (obj instanceof FDSObject f && get(COLOR) != null)
            f.setColors(get(COLOR));
        return obj;
    }

    private InitRegion newInit(String name, AABoxGeom box) {
        // The template's temperature and density are copied; its name and box are not.
        InitRegion init = new InitRegion(name, box);
        InitRegion tmpl = get(INIT);
        if (tmpl != null) {
            init.setTemperature(tmpl.getTemperature());
            init.setDensity(tmpl.getDensity());
        }
        return init;
    }

    private GridRefinement newRefinement(String name, AABoxGeom box) {
        GridRefinement r = new GridRefinement(name, box);
        // Without a chosen amount, the refinement keeps whatever its constructor gives it.
        if (get(REFINEMENT_AMOUNT) != null)
            r.setRefinementAmount(get(REFINEMENT_AMOUNT));
        return r;
    }

    /** A slice on the drawn rectangle's plane; without an entered name it takes its default name. */
    private PlanarSlice newSlice2d(PlanarSlice.SliceGeom g) {
        // The name passed to newObject is not used here; a null name is handed over when none was
        // entered.
        String name = get(new Prop<String>(ObjType.SLICE_2D.name()));
        return new PlanarSlice(g.plane, new UnitDouble(g.loc, Geometry.LU), get(SLICE_QUANTITY), get(SLICE_VECTOR),
                get(SLICE_CENTERED), name == null || name.isBlank() ? null : name.trim());
    }

    private VolumeSlice newSlice3d(String name, AABoxGeom box) {
        // The six bounds are taken from the box's min and max corners, each in model length units.
        return new VolumeSlice(name, new UnitDouble(box.min.x, Geometry.LU), new UnitDouble(box.max.x, Geometry.LU),
                new UnitDouble(box.min.y, Geometry.LU), new UnitDouble(box.max.y, Geometry.LU),
                new UnitDouble(box.min.z, Geometry.LU), new UnitDouble(box.max.z, Geometry.LU), get(SLICE_QUANTITY),
                get(SLICE_VECTOR), get(SLICE_CENTERED));
    }

    /** A copy of the device template at the point, with the orientation (or, on a solid, the normal) set. */
    private IDevice newDevice(Point3d p) {
        IDevice tmpl = get(DEVC);
        if (tmpl == null)
            return null;
        // Cloning the template keeps each placed device separate from the template and from the
        // others.
        IDevice d = (IDevice) tmpl.clone();
        String name = get(new Prop<String>(ObjType.DEVICE.name()));
        if (name != null && !name.isBlank())
            d.setName(name.trim());
        // Free devices take the point and the orientation value; devices attached to a solid take
        // the point and the solid's face normal.
        if (d instanceof IFreePointDevice f)
            f.setLocation(f.getLocation().setPoint(p).setOrientation(get(ORIENTATION)));
        else if (d instanceof IAttachedPointDevice a)
            a.setLocation(a.getLocation().setLocation(new UnitPoint3D(p, Geometry.LU)).setFaceNormal(get(NORMAL_SOLID)));
        return d;
    }

    /** A particle location: one particle at the point (as the model menu's particle location). */
    private PartCloud newParticle(String name, IGeom point) {
        PartCloud loc = newCloud(name, point);
        // Overrides the DROP_COUNT value that newCloud has just applied, so a particle location
        // always starts with one droplet.
        loc.setInitDrops(new PartCloud.ConstDropletCount(1));
        return loc;
    }

    private HvacNode newNode(String name, Point3d p) {
        HvacNode node = new HvacNode(name);
        node.setLocation(p);
        return node;
    }

    private HvacDuct newDuct(String name, HvacDuct.DuctGeom g) {
        HvacDuct duct = new HvacDuct(name);
        // The duct joins the two nodes that finalizeGeom chose for the drawn line.
        duct.setNodes(g.node1, g.node2);
        return duct;
    }

    private PartCloud newCloud(String name, IGeom geom) {
        PartCloud cloud = new PartCloud(name, get(PARTICLES), geom);
        // The drop count and the insertion are applied only when set. Of the insertion pair, only
        // the first element is used here.
        if (get(DROP_COUNT) != null)
            cloud.setInitDrops(get(DROP_COUNT));
        if (get(INSERTION) != null && get(INSERTION).v1 != null)
            cloud.setInsertion(get(INSERTION).v1);
        return cloud;
    }

    /**
     * @return the object remade with the current properties and the same geometry (the old object
     *         if nothing about it changes)
     */
    public IPyroGeomSrc updateObject(IPyroGeomSrc old, ObjType type) {
        // Rebuilds the object from the old object's own geometry, so only property changes can
        // differ between the two.
        IPyroGeomSrc obj = newObject(type, old.getGeom());
        if (obj == null)
            return old;
        // When the rebuilt and old objects are both FDSObjects and their names, color arrays and
        // surfaces match, the old instance is returned, so callers can compare references to
        // detect a change.
        if (old instanceof FDSObject o && obj instanceof FDSObject n && Objects.equals(o.getName(), n.getName())
                && java.util.Arrays.equals(o.getColors(), n.getColors()) && sameSurfaces(o, n))
            return old;
        return obj;
    }

    private static boolean sameSurfaces(FDSObject a, FDSObject b) {
        // Obstruction surface arrays are compared element by element, while vent surfaces are
        // compared by identity. Any other FDSObject pair counts as having the same surfaces.
        if (a instanceof Obstruction oa && b instanceof Obstruction ob)
            return java.util.Arrays.equals(oa.getSurfaces(), ob.getSurfaces());
        if (a instanceof Vent va && b instanceof Vent vb)
            return va.getSurface() == vb.getSurface();
        return true;
    }

    /**
     * @return the drawn geometry in the form the type needs (vents a rectangle, initial regions
     *         a box), or null if it cannot become one
     */
    public IGeomNode finalizeGeom(IPyroGeomSrc src, ObjType type, IGeomNode geom) {
        if (geom == null)
            return null;
        // Nested geometry is flattened first, so each case checks the single resulting local
        // shape.
        IGeom g = geom.flatten().getLocalGeom();
        switch (type) {
            case VENT -> {
                if (g instanceof AARectangle)
                    return GeomNodeUtil.newNode(g);
                // Other shapes fall back to their bounding box; a null from construct becomes a
                // null result.
                AABox b = g == null ? null : g.getBoundingBox(new AABox());
                AARectangle r = b == null || !b.isValid() ? null : AARectangle.construct(b.getMin(), b.getMax(), 1e-9, false);
                return r == null ? null : GeomNodeUtil.newNode(r);
            }
            case INIT, PART_CLOUD -> {
                if (g instanceof AABoxGeom)
                    return GeomNodeUtil.newNode(g);
                // Any shape with a valid bounding box becomes that box.
                AABox b = g == null ? null : g.getBoundingBox(new AABox());
                return b == null || !b.isValid() ? null : GeomNodeUtil.newNode(new AABoxGeom(b));
            }
            case MESH_SPLIT -> {
                // Only a drawn rectangle can split a mesh; any other shape gives null.
                return g instanceof AARectangle ? GeomNodeUtil.newNode(g) : null;
            }
            case MESH, MESH_REFINEMENT, SLICE_3D -> {
                AABox b = g == null ? null : g.getBoundingBox(new AABox());
                if (b == null || !b.isValid())
                    return null;
                // The bounding box becomes the volume; only MESH also gets cells, from
                // newGridGeom.
                return GeomNodeUtil.newNode(type == ObjType.MESH ? newGridGeom(b) : new AABoxGeom(b));
            }
            case SLICE_2D -> {
                if (g instanceof PlanarSlice.SliceGeom)
                    return GeomNodeUtil.newNode(g);
                // The slice takes the rectangle's axis plane and its value on that axis, together
                // with the model's meshes.
                return g instanceof AARectangle r ? GeomNodeUtil.newNode(new PlanarSlice.SliceGeom(r.d_plane,
                        r.d_planeVal, d_domain.getGridManager().flatten(Grid.class))) : null;
            }
            case DEVICE, PARTICLE, HVAC_NODE, ZONE -> {
                AABox b = g == null ? null : g.getBoundingBox(new AABox());
                // The point objects take the center of the shape's bounds. For example, a line
                // from (0,0,0) to (2,0,0) gives the point (1,0,0).
                return b == null || !b.isValid() ? null : GeomNodeUtil.newNode(new Point(b.getCenter()));
            }
            case HVAC_DUCT -> {
                if (g instanceof HvacDuct.DuctGeom)
                    return GeomNodeUtil.newNode(g);
                if (!(g instanceof LineSeg l))
                    return null;
                // Each end of the line goes to the nearest node that can take another duct. Both
                // ends on the same node, or no such node, gives null.
                HvacNode a = nearestNode(l.p1), b = nearestNode(l.p2);
                return a == null || b == null || a == b ? null : GeomNodeUtil.newNode(new HvacDuct.DuctGeom(a, b, null));
            }
            case ROOM -> {
                if (g instanceof WallGeom)
                    return geom;
                AABox b = g == null ? null : g.getBoundingBox(new AABox());
                // A box with zero width or depth cannot enclose a room and gives null.
                if (b == null || !b.isValid() || b.getWidth() == 0 || b.getDepth() == 0)
                    return null;
                // walls around the drawn rectangle, inside it (left of its counterclockwise outline)
                double z = b.getMinZ();
                PolyLine outline = new PolyLine(new Point3d(b.getMinX(), b.getMinY(), z),
                        new Point3d(b.getMaxX(), b.getMinY(), z), new Point3d(b.getMaxX(), b.getMaxY(), z),
                        new Point3d(b.getMinX(), b.getMaxY(), z), new Point3d(b.getMinX(), b.getMinY(), z));
                // The thickness is taken as absolute, so a negative value still makes walls
                // inward. The box height is the wall height: a box from (0,0,0) to (4,3,2.5) gives
                // a closed five-point outline at z = 0 with walls 2.5 high.
                return GeomNodeUtil.newNode(new WallGeom(outline, WallGeom.Alignment.LEFT,
                        Math.abs(get(THICKNESS).getValue(Geometry.LU)), b.getHeight(), 0));
            }
            default -> {
                // Obstructions and holes take the drawn geometry unchanged.
                return geom;
            }
        }
    }

    /** The cells of a new mesh over the box: the set count, or as many of the set size as fit (at least one). */
    private Grid.GridGeom newGridGeom(AABox b) {
        int[] n = get(CELL_COUNT);
        // Any cell type other than FIXED_COUNT, including a null one, sizes the cells. For
        // example, a width of 4 with 0.2 cells gives 20 cells, and a width of 0.05 rounds 0.25 to
        // 0, which is then raised to 1.
        if (get(CELL_TYPE) != MeshCellType.FIXED_COUNT) {
            UnitDouble[] size = get(CELL_SIZE);
            double[] ext = { b.getWidth(), b.getDepth(), b.getHeight() };
            n = new int[3];
            for (int i = 0; i < 3; i++)
                n[i] = Math.max(1, (int) Math.round(ext[i] / size[i].getValue(Geometry.LU)));
        }
        // A temporary unnamed Grid is built only to get its cell geometry.
        return (Grid.GridGeom) new Grid("", new UnitPoint3D(b.getMin(), Geometry.LU),
                new UnitPoint3D(b.getMax(), Geometry.LU), n[0], n[1], n[2]).getGridGeom();
    }

    /** @return the model's HVAC node nearest to p that can take one more duct, or null if there is none */
    private HvacNode nearestNode(Point3d p) {
        HvacNode best = null;
        // Nodes are found among the model's obstructions. Because the test is strict, a tie keeps
        // the node met first.
        for (HvacNode n : d_domain.getObstructions().flatten(HvacNode.class))
            if (HvacDuct.getNodeFilter().test(n) && (best == null || n.getLocation().distance(p) < best.getLocation().distance(p)))
                best = n;
        return best;
    }
}
