package eltabex.domain.devices.statistics;

import java.awt.Color;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.TriConsumer;

/**
 * Where a statistics device measures: a point, a rectangle, a box, a whole mesh, or a line of
 * points (or of small boxes) recorded as an array.
 */
public interface IStatGeom extends IGeom
{
    /** Most points of a time-varying array (each point is an output of the device). */
    int MAX_ARRAY_POINTS = 100;

    /** The extent a spatial statistic works over. */
    enum SpatialType { AREA, VOLUME }

    /** How an array of points is recorded. */
    enum ArrayProfile
    {
        STEADY_STATE(Intl.intl("Steady-State"), Intl.intl("A profile along the line at the end of the simulation")),
        TIME_VARYING(Intl.intl("Time Varying"), Intl.intl("The value at each point over time"));

        public final String name;
        public final String description;

        ArrayProfile(String name, String description)
        {
            this.name = name;
            this.description = description;
        }
    }

    /** The kinds of statistics geometry. */
    enum Type
    {
        /**
         * Each converter returns null for geometry of another kind. GRID and the array types never
         * come from plain geometry.
         */
        POINT(Intl.intl("Point"), Intl.intl("Record at a single point"), null, false,
            g -> g instanceof thunderheadeng.geometry.objs.Point p ? new Point(p.loc) : null),
        RECTANGLE(Intl.intl("Plane"), Intl.intl("Record over an axis-aligned rectangle"), SpatialType.AREA, false,
            g -> g instanceof AARectangle r ? new Rectangle(r) : null),
        BOX(Intl.intl("Volume"), Intl.intl("Record over an axis-aligned box"), SpatialType.VOLUME, false,
            g -> g instanceof AABoxGeom b ? new Box(b.min, b.max) : null),
        GRID(Intl.intl("Mesh"), Intl.intl("Record over an entire mesh"), SpatialType.VOLUME, false, g -> null),
        POINT_ARRAY(Intl.intl("Point Array"), Intl.intl("Record at points along a line"), null, true, g -> null),
        BOX_ARRAY(Intl.intl("Box Array"), Intl.intl("Record over boxes along a line"), null, true, g -> null);

        public final String name;
        public final String tooltip;
        /** The extent of the geometry, null for points. */
        public final SpatialType spatial;
        /** Whether the geometry is an array of points. */
        public final boolean array;
        /** Makes a statistics geometry of this type from plain geometry, or null. */
        public final Function<IGeom, IStatGeom> toStatGeom;

        Type(String name, String tooltip, SpatialType spatial, boolean array, Function<IGeom, IStatGeom> toStatGeom)
        {
            this.name = name;
            this.tooltip = tooltip;
            this.spatial = spatial;
            this.array = array;
            this.toStatGeom = toStatGeom;
        }

        public boolean isSpatial() { return spatial != null; }

        @Override
        public String toString() { return name; }
    }

    /** Replaces a referenced object: @return the geometry using the replacement, or null if not referenced. */
    @FunctionalInterface
    interface Replacer<T>
    {
        IStatGeom apply(StatisticsDevc devc, T old, T replacement);
    }

    /** How the device follows a model object its geometry refers to. */
    record DependencyInfo<T extends IPyroObject>(Class<T> type, BiConsumer<StatisticsDevc, DepList> takeSnapshot,
        TriConsumer<StatisticsDevc, T, Set<T>> removeInvalidRepl, Replacer<T> replaceDep)
    {
    }

    Type getType();

    /** @return the array profile, null when the geometry is not an array */
    default ArrayProfile getArrayProfile() { return null; }

    /**
     * This follows the profile rather than Type.array, so a geometry is an array only if it
     * returns a profile.
     */
    default boolean isArray() { return getArrayProfile() != null; }

    /** @return the number of measuring points */
    default int getNumPoints() { return 1; }

    /** @return how many outputs a device with the geometry has (its pins) */
    default int getNumDevcOutputs() { return getNumDevcOutputs(getArrayProfile()); }

    /** @return how many of the outputs are in use */
    default int getNumEnabledDevcOutputs() { return getNumDevcOutputs(); }

    /** @return the outputs of a geometry with the profile (null for no array) */
    static int getNumDevcOutputs(ArrayProfile profile)
    {
        // A non-array geometry has one output. A steady-state profile has none, since it is
        // written once at the end. A time-varying one always reserves MAX_ARRAY_POINTS.
        if (profile == null)
            return 1;
        return switch (profile)
        {
            case STEADY_STATE -> 0;
            // This is a fixed count whatever numPoints is, so the pin count does not change as
            // points are edited. getNumEnabledDevcOutputs says how many are used.
            case TIME_VARYING -> MAX_ARRAY_POINTS;
        };
    }

    /** @return whether the geometries are the same (equals, also for subclasses of plain geometry) */
    default boolean surrogateEquals(IStatGeom other) { return equals(other); }

    /** @return how the device follows the model objects the geometry refers to (raw: each has its own type) */
    @SuppressWarnings("rawtypes")
    default Stream<DependencyInfo> streamDependencies() { return Stream.empty(); }

    default DisplayGeom getDisplayGeom(IDisplayProps props, Color color)
    {
        // Areas and volumes are drawn as faces in the color. Points and arrays are drawn as
        // vertices of size 10.
        IPrimProps prims = getType().isSpatial() ? new IPrimProps.Face(color, null, 0) : new IPrimProps.Vertex(color, 10);
        return new DisplayGeom(GeomNodeUtil.newNode(this), prims);
    }

    /** A point. */
    class Point extends thunderheadeng.geometry.objs.Point implements IStatGeom
    {
        private static final long serialVersionUID = 1L;

        public Point(Point3d loc) { super(loc); }

        @Override
        public Type getType() { return Type.POINT; }

        @Override
        public Point transform(TransformInfo ti, int options) { return new Point(ti.transform(loc)); }
    }

    /** An axis-aligned rectangle. */
    class Rectangle extends AARectangle implements IStatGeom
    {
        private static final long serialVersionUID = 1L;

        public Rectangle(AARectangle r) { super(r.d_plane, r.d_planeVal, r.d_minx, r.d_miny, r.d_maxx, r.d_maxy, r.flipped); }

        @Override
        public Type getType() { return Type.RECTANGLE; }

        @Override
        public IPolygon transform(TransformInfo ti, int options)
        {
            IPolygon g = super.transform(ti, options);
            // A transform that yields a plain AARectangle is wrapped again so it keeps its
            // statistics type. Any other polygon is returned as it is.
            return g instanceof AARectangle r && !(g instanceof Rectangle) ? new Rectangle(r) : g;
        }
    }

    /** An axis-aligned box. */
    class Box extends AABoxGeom implements IStatGeom
    {
        private static final long serialVersionUID = 1L;

        public Box(Point3d p1, Point3d p2) { super(p1, p2); }

        @Override
        public Type getType() { return Type.BOX; }

        @Override
        public IGeom transform(TransformInfo ti, int options)
        {
            IGeom g = super.transform(ti, options);
            // This is rewrapped the same way as Rectangle, so a plain AABoxGeom result stays a
            // statistics Box.
            return g instanceof AABoxGeom b && !(g instanceof Box) ? new Box(b.min, b.max) : g;
        }
    }

    /** The whole of a mesh; follows the mesh. */
    class GridGeom extends AABoxGeom implements IStatGeom
    {
        private static final long serialVersionUID = 1L;

        public final Grid grid;

        public GridGeom(Grid grid)
        {
            // The box is the mesh bounds at the moment of construction. Equality and hashing go by
            // the mesh instance only.
            super(grid.getGeom().getBoundingBox(new AABox()));
            this.grid = grid;
        }

        @Override
        public Type getType() { return Type.GRID; }

        /** The mesh decides where the geometry is. */
        @Override
        public IGeom transform(TransformInfo ti, int options) { return this; }

        @Override
        @SuppressWarnings("rawtypes")
        public Stream<DependencyInfo> streamDependencies()
        {
            // The mesh is a required dependency, and only meshes (or null) count as replacements.
            // A new GridGeom is made only when this grid is the one replaced and the replacement
            // is not null. Otherwise null means it is not referenced.
            return Stream.of(new DependencyInfo<Grid>(Grid.class,
                (devc, deps) -> deps.add(DLink.REQUIRED, grid),
                (devc, old, objs) -> Util.keepIfNullOrMatchesType(objs, Grid.class),
                (devc, old, repl) -> old == grid && repl != null ? new GridGeom(repl) : null));
        }

        @Override
        public boolean equals(Object obj) { return obj instanceof GridGeom g && g.grid == grid; }

        @Override
        public int hashCode() { return System.identityHashCode(grid); }
    }

    /**
     * Points evenly spaced from p1 to p2; for BOX_ARRAY each point is the center of a box of size
     * delta.
     */
    class LinearArray extends LineSeg implements IStatGeom
    {
        private static final long serialVersionUID = 1L;

        public final ArrayProfile profile;
        public final Point3d delta;
        public final int numPoints;

        public LinearArray(ArrayProfile profile, Point3d p1, Point3d p2, Point3d delta, int numPoints)
        {
            super(p1, p2);
            this.profile = profile;
            this.delta = delta;
            // A count of zero or less becomes one point.
            this.numPoints = Math.max(1, numPoints);
        }

        @Override
        public Type getType()
        {
            // Any non-zero component of delta makes boxes. For example, delta (0, 0, 0.1) gives
            // BOX_ARRAY and (0, 0, 0) gives POINT_ARRAY.
            return delta.x != 0 || delta.y != 0 || delta.z != 0 ? Type.BOX_ARRAY : Type.POINT_ARRAY;
        }

        @Override
        public ArrayProfile getArrayProfile() { return profile; }

        @Override
        public int getNumPoints() { return numPoints; }

        @Override
        public int getNumEnabledDevcOutputs()
        {
            // A time-varying array uses one output per point up to the reserved count: 40 points
            // use 40 outputs, and 250 use 100. A steady-state array uses none.
            return profile == ArrayProfile.TIME_VARYING ? Math.min(numPoints, MAX_ARRAY_POINTS) : 0;
        }

        @Override
        public LinearArray transform(TransformInfo ti, int options)
        {
            // Only the end points move. The same delta is passed on untransformed, so box sizes
            // stay along the original axes.
            return new LinearArray(profile, ti.transform(p1), ti.transform(p2), delta, numPoints);
        }

        @Override
        public boolean equals(Object obj)
        {
            // These are the same fields hashCode combines, so equal arrays hash alike.
            return obj instanceof LinearArray a && a.profile == profile && a.numPoints == numPoints
                && a.p1.equals(p1) && a.p2.equals(p2) && a.delta.equals(delta);
        }

        @Override
        public int hashCode() { return Objects.hash(profile, numPoints, p1, p2, delta); }
    }
}
