/*
 * Models a rectangular mesh as a pair of corner points plus one array of cell widths per axis, and
 * plugs it into the editor's geometry, display, tagging, undo and event systems. The constructors
 * turn cell counts into uniform widths, then setGeom stores the corners and widths and fires a
 * change event. GridGeom is a snapshot of those corners and widths; transforms and drag handles
 * work on that snapshot, and setGeom(IGeom) copies a finished snapshot back into the grid.
 * Refining and coarsening go through an undo operation that swaps whole imprinted copies of the
 * grid. While attached to a domain, the grid listens for grid and GridRefinement events and
 * re-fires a name-change event when any of them changes in a way beyond selection, visibility or
 * name.
 */
package eltabex.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.geom.Geometry;
import eltabex.geom.TexCoordGenerator;
import eltabex.geom.Util;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class Grid extends NamedPyroObject implements IGridObj, IPyroGeomSrc,
    ICustomFDSPropsContainer, ITaggable, IDirectDependent, IEventObserver {
    static final long serialVersionUID = 1L;

    /**
     * Face indices pair the min and max side of each axis in X, Y, Z order, so face / 2 gives the
     * axis and an odd index is the max side.
     */
    public final static int FACE_MIN_X = 0;
    public final static int FACE_MAX_X = 1;
    public final static int FACE_MIN_Y = 2;
    public final static int FACE_MAX_Y = 3;
    public final static int FACE_MIN_Z = 4;
    public final static int FACE_MAX_Z = 5;

    /**
     * DEFAULT_CELL_SIZE is the width the get*DivisionLength methods fall back to when an axis has
     * no cells.
     */
    public static final double DEFAULT_CELL_SIZE = 0.2;
    public static final int DEFAULT_NUM_X_CELLS = 50;
    public static final int DEFAULT_NUM_Y_CELLS = 50;
    public static final int DEFAULT_NUM_Z_CELLS = 15;

    /**
     * Corners of the grid's extent; the line positions along each axis are built from the min
     * corner outward.
     */
    private UnitPoint3D d_minPoint;
    private UnitPoint3D d_maxPoint;

    /**
     * Cell widths, not positions, listed from the min side; each array's length is the cell count
     * on that axis, and summing widths from the min corner gives the grid lines.
     */
    private UnitDouble[] d_x;
    private UnitDouble[] d_y;
    private UnitDouble[] d_z;
    private String d_fyi;
    private Color d_color;
    private Set<Tag> d_tags;
    private boolean d_visible;
    /**
     * One props object serves every record type, since both setCustomFDSProps and
     * getCustomFDSProps ignore the record type.
     */
    private CustomFDSProps d_customProps;

    /**
     * These deprecated fields are still serialized, copied by imprint and reachable through their
     * accessors.
     */
    @Deprecated
    private boolean d_syncTimeStep = true;

    @Deprecated
    private boolean d_evacuation;
    @Deprecated
    private boolean d_evacHumans;
    @Deprecated
    private UnitDouble d_evacZOffset;

    /** Creates a new Grid with the given name, a 10 x 10 x 3 m extent at the origin
     * and 20 x 20 x 6 cells.
     * 
     * @param name
     */
    public Grid(String name) {
        // Each axis gets an even split, so 10 m over 20 cells and 3 m over 6 cells both give 0.5 m
        // cells.
        this(name, Geometry.UP3D_ZERO, new UnitPoint3D(10, 10, 3, SI.METER),
            20, 20, 6);
    }

    /** Creates a new Grid with given minimum and maximum points.
     * 
     * @param minPoint
     * @param xCells The number of cells in the X direction.
     * @param yCells The number of cells in the Y direction.
     * @param zCells The number of cells in the Z direction.
     * @param maxPoint
     */
    public Grid(String name, UnitPoint3D minPoint, UnitPoint3D maxPoint,
            int xCells, int yCells, int zCells) {
        // Each axis is divided evenly between the two corner coordinates; for example, 50 cells
        // from 0 to 10 m yield fifty widths of 0.2 m.
        this(name, minPoint, maxPoint,
            makeUniformDivisions(xCells, minPoint.xu(), maxPoint.xu()),
            makeUniformDivisions(yCells, minPoint.yu(), maxPoint.yu()),
            makeUniformDivisions(zCells, minPoint.zu(), maxPoint.zu()));
    }

    /**
     * Reads the snapshot's private fields directly, which the enclosing class may do for its
     * nested class.
     */
    public Grid(String name, GridGeom geom) {
        this(name, geom.min, geom.max, geom.dx, geom.dy, geom.dz);
    }

    /** Creates a new Grid with given minimum and maximum points.
     * The grid's faces will be partitioned according to the size of the cells
     * in each dimension.
     *
     * @param minPoint
     * @param maxPoint
     * @param xCellWidths Widths of the cells along the X direction.
     * @param yCellWidths Widths of the cells along the Y direction.
     * @param zCellWidths Widths of the cells along the Z direction.
     */
    public Grid(String name, UnitPoint3D minPoint, UnitPoint3D maxPoint,
            UnitDouble[] xCellWidths, UnitDouble[] yCellWidths, UnitDouble[] zCellWidths) {
        // Every field gets its default before setGeom runs, because setGeom ends by firing the
        // change event.
        super();
        d_visible = true;
        d_evacuation = false;
        d_evacHumans = false;
        d_evacZOffset = new UnitDouble(1, SI.METER);
        d_customProps = CustomFDSProps.EMPTY;
        d_tags = Collections.emptySet();
        setName(name);
        setGeom(minPoint, maxPoint, xCellWidths, yCellWidths, zCellWidths);
    }

    /**
     * The corner points and width arrays are kept as given, without copying; imprint is the path
     * that copies the arrays element by element.
     */
    private void setGeom(UnitPoint3D minPoint, UnitPoint3D maxPoint, UnitDouble[] xCellWidths, UnitDouble[] yCellWidths, UnitDouble[] zCellWidths) {
        d_minPoint = minPoint;
        d_maxPoint = maxPoint;
        d_x = xCellWidths;
        d_y = yCellWidths;
        d_z = zCellWidths;

        changedEvt();
    }

    @SuppressWarnings("deprecation")
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        // Fields absent from older streams are filled in after the default read; the version
        // checks apply only when the stream is an EltaBexObjectInputStream.
        in.defaultReadObject();
        if (in instanceof EltaBexObjectInputStream && 
            ((EltaBexObjectInputStream)in).getVersion() < 29) {
            d_visible = true;
        }
        if (in instanceof EltaBexObjectInputStream && 
            ((EltaBexObjectInputStream)in).getVersion() < 30) {
            d_evacuation = false;
            d_evacHumans = false;
            d_evacZOffset = new UnitDouble(1, SI.METER);
        }
        // Custom props are reset only for streams older than version 84, and only when the field
        // came back null.
        if (in instanceof EltaBexObjectInputStream && 
            ((EltaBexObjectInputStream)in).getVersion() < 84 &&
                d_customProps == null) {
            d_customProps = CustomFDSProps.EMPTY;
        }
        // The tag set is restored for any stream, so getTags never hands a null set to the tag
        // helpers.
        if (d_tags == null) {
            d_tags = Collections.emptySet();
        }
    }

    @Override
    public Set<Tag> getTags() { return d_tags; }
    /**
     * The given set is stored as is and a change event follows; the three dependency methods below
     * pass straight to the ITaggable static helpers with this grid.
     */
    @Override
    public void setTags(Set<Tag> tags) { d_tags = tags; changedEvt(); }
    @Override
    public void takeDepSnapshot(DepList deps) { ITaggable.addTagsToDepSnapshot(this, deps); }
    @Override
    public <T extends IPyroObject> void
    removeInvalidReplacements(T old, Set<T> objs) { ITaggable.removeInvalidTagReplacements(old, objs); }
    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement) { ITaggable.taskReplaceTagDep(undo, old, replacement, this); }

    /**
     * Once added to a domain, the grid observes general events from every Grid and every
     * GridRefinement there, which feed update below.
     */
    @Override
    protected void addToDomain(PyroMod domain, IPyroObject parent) {
        super.addToDomain(domain, parent);
        domain.getEvents().addObserverInDomain(this, Grid.class, true, true, Events.EVT_GENERAL);
        domain.getEvents().addObserverInDomain(this, GridRefinement.class, true, true, Events.EVT_GENERAL);
    }

    /**
     * Observers are removed before the superclass detaches the grid, while the domain's event hub
     * is still reachable.
     */
    @Override
    protected void removeFromDomain(PyroMod domain) {
        domain.getEvents().removeObserverInDomain(this);
        super.removeFromDomain(domain);
    }

    /**
     * A grid is changed when grids or refinements are added or removed, or when they change in
     * ways other than selection, visibility or name. Because the re-fired event is itself a name
     * change, it falls into the excluded kinds, so grids reacting to one another do not start a
     * further round of changes through this path.
     */
    @Override
    public void update(Events events) {
        //n.b. RefinementRegions are dependent on Grids, but not members of a
        //grid, so adding/removing/updating them is equivalent to affecting the 
        //Grid
        IEventRecord<Grid> gridEvents = events.getEvents(Grid.class);
        if(gridEvents.hasAddedObjs() || 
            gridEvents.hasRemovedObjs() ||
            (gridEvents.hasChangedObjs() &&
             !gridEvents.areChangesExclusiveTo(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_NAME_CHANGED))) {
            this.changedEvt(PyroMod.EVT_NAME_CHANGED);
        }
        IEventRecord<GridRefinement> refinementEvents = events.getEvents(GridRefinement.class);
        if(refinementEvents.hasAddedObjs() || 
            refinementEvents.hasRemovedObjs() ||
            (refinementEvents.hasChangedObjs() &&
             !refinementEvents.areChangesExclusiveTo(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_NAME_CHANGED))) {
            this.changedEvt(PyroMod.EVT_NAME_CHANGED);
        }
    }

    /**
     * Snapshot of a grid's corners and widths used as scene geometry; it holds no primitives, so
     * counts are zero and picking, searching and collecting do nothing. Only the bounding box,
     * transform and drag handles do real work.
     */
    public static class GridGeom implements IGeom, IManipulatable {

        private static final long serialVersionUID = -7586528457893615416L;

        private final UnitPoint3D min;
        private final UnitPoint3D max;
        private final UnitDouble[] dx;
        private final UnitDouble[] dy;
        private final UnitDouble[] dz;

        public GridGeom(UnitPoint3D minPoint, UnitPoint3D maxPoint, UnitDouble[] x,
            UnitDouble[] y, UnitDouble[] z) {

            min = minPoint;
            max = maxPoint;
            dx = x;
            dy = y;
            dz = z;
        }

        @Override
        public IGeom optimize(IPointOptimizer pool) {
            return this;
        }

        @Override
        public int getNumPrims(int types) {
            return 0;
        }

        @Override
        public Iterator<Byte> iteratePrimTypes(int offset) {
            return Collections.emptyIterator();
        }

        @Override
        public boolean isAxisAlignedBlock(TransformInfo parentXform) {
            return true;
        }

        @Override
        public boolean isShell() {
            return Boolean.FALSE;
        }

        @Override
        public IDOF getDOF() {
            return IDOF.ALIGNED;
        }

        @Override
        public IDOF getRetainingDOF() {
            return IDOF.ALIGNED;
        }

        /**
         * Transforms the corners, then rectifies them so p1 is the per-axis minimum and p2 the
         * maximum. The swizzle says which output axis each input axis lands on, and the result
         * array for that output axis is sized from the source axis's cell count.
         */
        @Override
        public IGeom transform(TransformInfo ti, int options) {
            if(ti.isIdentity()) {
                return this;
            }

            Matrix4d xform = ti.getMatrix();

            UnitPoint3D p1 = Geometry.xform(xform, min);
            UnitPoint3D p2 = Geometry.xform(xform, max);

            UnitPoint3D[] rect = thunderheadeng.units.GeomUtil.rectify(p1, p2);
            p1 = rect[0];
            p2 = rect[1];

            //we might map axes through a swizzle (reordering of axes) or reflecting them
            //(changing sign of positions)
            int[] swizzle = getSwizzle(xform);

            UnitDouble[][] result = new UnitDouble[3][];
            result[swizzle[0]] = new UnitDouble[dx.length];
            result[swizzle[1]] = new UnitDouble[dy.length];
            result[swizzle[2]] = new UnitDouble[dz.length];
            xform(xform, dx, 0, swizzle, result);
            xform(xform, dy, 1, swizzle, result);
            xform(xform, dz, 2, swizzle, result);
            return new GridGeom(p1, p2, result[0], result[1], result[2]);
        }

        /**
         * Each width is placed alone in the pos component of a vector, transformed as a direction
         * (vecmath's Matrix4d.transform(Vector3d) ignores translation), read back from the
         * destination component and converted into the width's own unit. A negative result means
         * the axis was reflected, so the width is stored mirrored: with 5 widths, index 0 goes to
         * index 4 and its sign is dropped.
         */
        private void xform(
            Matrix4d xform, UnitDouble[] arr, int pos, int[] swizzle, UnitDouble[][] result) {
            Unit u = Geometry.LU;
            double[] data = new double[]{0.0, 0.0, 0.0};
            double[] data2 = new double[3];
            Vector3d tempvec = new Vector3d();

            UnitDouble[] resultArr = result[swizzle[pos]];
            for(int m=0; m < arr.length; m++) {
                data[pos] = arr[m].getValue(u);
                tempvec.set(data);
                xform.transform(tempvec);
                tempvec.get(data2);
                Unit unit = arr[m].getUnit();
                double newval = u.getConverterTo(unit).convert(data2[swizzle[pos]]);
                int rm=m;
                if(newval < 0) {
                    rm=(resultArr.length - m - 1);
                    newval = -newval;
                }
                resultArr[rm] = new UnitDouble(newval,unit);
            }
        }

        //primitive algorithm: try to extract row, column and depth vectors. look for match of absolute value
        //of each row/col/vec with an axis, and check for duplicates
        private int[] getSwizzle(Matrix4d xform) {
            Vector3d x = new Vector3d(1,0,0);
            Vector3d y = new Vector3d(0,1,0);
            Vector3d z = new Vector3d(0,0,1);
            xform.transform(x);
            xform.transform(y);
            xform.transform(z);
            x.normalize();
            y.normalize();
            z.normalize();

            int sx;
            if(theUtil.eq(Math.abs(x.x), 1.0, 1.0e-6)) {
                sx = 0; //x -> x
            } else if(theUtil.eq(Math.abs(x.y), 1.0, 1.0e-6)) {
                sx = 1; //x -> y
            } else {
                sx = 2; //x -> z
            }
            int sy;
            if(theUtil.eq(Math.abs(y.x), 1.0, 1.0e-6)) {
                sy = 0; //y -> x
            } else if(theUtil.eq(Math.abs(y.y), 1.0, 1.0e-6)) {
                sy = 1; //y -> y
            } else {
                sy = 2; //y -> z
            }
            int sz;
            if(theUtil.eq(Math.abs(z.x), 1.0, 1.0e-6)) {
                sz = 0;
            } else if(theUtil.eq(Math.abs(z.y), 1.0, 1.0e-6)) {
                sz = 1;
            } else {
                sz = 2;
            }

            // Checks, only when assertions are on, that the three picks form a permutation of the
            // axes.
            assert sx != sy && sx != sz && sy != sz;

            return new int[]{sx,sy,sz};
        }

        /**
         * Grows the caller's box by both corners in Geometry.LU and returns that same box.
         */
        @Override
        public AABox getBoundingBox(AABox aabb) {
            min.add(aabb, Geometry.LU);
            max.add(aabb, Geometry.LU);
            return aabb;
        }

        @Override
        public boolean canExplode() {
            return false;
        }

        @Override
        public Collection<IGeom> explode(Collection<IGeom> prims) {
            return prims;
        }

        @Override
        public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
            IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
            ITest<AABox> tester) {
            //do nothing
        }

        @Override
        public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
            ConvexHull region, IBoxCollector isects) throws CancelObjectPicking { }

        @Override
        public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) { }

        @Override
        public void getAll(IResult<? super IPrimitive> result) { }

        /**
         * Builds a plain axis-aligned box from the corners and wraps each of its handles, so that
         * a drag yields a GridGeom snapped to grid lines instead of a free box.
         */
        @Override
        public void generateManipHandles(Consumer<? super IHandle> handles) {
            AABoxGeom bg = new AABoxGeom(min.getPoint3dValue(Geometry.LU), max.getPoint3dValue(Geometry.LU));
            bg.generateManipHandles(handle -> handles.accept(new Handle(this, handle)));
        }

        /**
         * Delegates the drag itself to the wrapped box handle. Between begin and end it holds the
         * absolute line positions of the original grid on each axis, which convert uses to snap
         * the box faces.
         */
        private static class Handle implements IHandle {

            private final GridGeom geom;
            private final IHandle handle;
            private double[] d_x;
            private double[] d_y;
            private double[] d_z;

            public Handle(GridGeom originalGeom, IHandle handle) {
                geom = originalGeom;
                this.handle = handle;
            }

            @Override
            public boolean equals(Object obj) {
                // Two wrappers are equal when they wrap equal box handles, whichever grid snapshot
                // they came from.
                return obj == this || (obj instanceof Handle && ((Handle)obj).handle.equals(handle));
            }

            @Override
            public IGeomNode getGeom() {
                return handle.getGeom();
            }

            @Override
            public Pair<SnapMode,IIsectFilter> getPickFilter() {
                return handle.getPickFilter();
            }

            @Override
            public ISnapConstraint getConstraint(Point3d handleLoc) {
                return handle.getConstraint(handleLoc);
            }

            /**
             * The line positions are captured from the snapshot taken at drag start, so every
             * modify during the drag snaps against the same lines.
             */
            @Override
            public void begin(Point3d handleLoc, ISnapConstraint constraint) {
                handle.begin(handleLoc, constraint);
                d_x = convertDivisionsToDoublePositions(geom.min.xu(), geom.max.xu(), geom.dx);
                d_y = convertDivisionsToDoublePositions(geom.min.yu(), geom.max.yu(), geom.dy);
                d_z = convertDivisionsToDoublePositions(geom.min.zu(), geom.max.zu(), geom.dz);
            }

            @Override
            public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
                Object mod = handle.modify(constraintInfo, newLoc);
                return convert(mod);
            }

            /**
             * Any failure while ending or converting gives a null result. The position arrays are
             * cleared afterwards, so modify needs a fresh begin before it can be used again.
             */
            @Override
            public Object end() {
                Object result = null;
                try {
                    result = convert(handle.end());
                } catch(Exception e) { //we don't care
                }
                d_z = null;
                d_y = null;
                d_x = null;
                return result;
            }

            private GridGeom convert(Object mod) throws ManipException {
                if(!(mod instanceof AABoxGeom)) {
                    return null;
                }

                AABoxGeom bg = (AABoxGeom)mod;

                Pair<Double,Integer> minx = snapCoordinate(d_x, bg.min.x);
                Pair<Double,Integer> maxx = snapCoordinate(d_x, bg.max.x);
                Pair<Double,Integer> miny = snapCoordinate(d_y, bg.min.y);
                Pair<Double,Integer> maxy = snapCoordinate(d_y, bg.max.y);
                Pair<Double,Integer> minz = snapCoordinate(d_z, bg.min.z);
                Pair<Double,Integer> maxz = snapCoordinate(d_z, bg.max.z);

                return new GridGeom(
                    new UnitPoint3D(minx.v1, miny.v1, minz.v1, Geometry.LU),
                    new UnitPoint3D(maxx.v1, maxy.v1, maxz.v1, Geometry.LU),
                    trimDivs(geom.dx, minx.v2, maxx.v2),
                    trimDivs(geom.dy, miny.v2, maxy.v2),
                    trimDivs(geom.dz, minz.v2, maxz.v2));
            }

            /**
             * Returns the snapped coordinate and its line index. With fewer than two lines the
             * value passes through with index 0. Between two lines the nearer one wins, and an
             * exact midpoint goes to the upper line. Past either end, lines repeat at the spacing
             * of the end cell, so the index can go below zero or past the last line. With lines
             * {0,1,2,3}: -2.4 gives (-2,-2), 4.6 gives (5,5) and 1.4 gives (1,1).
             */
            private Pair<Double, Integer> snapCoordinate(double[] divs, double val) {
                if(divs.length < 2) {
                    return new Pair<>(val, 0);
                }

                // Binary search needs ascending positions, which holds when every width is
                // positive.
                int pos = Arrays.binarySearch(divs, val);

                if(pos >= 0) {
                    return new Pair<>(val, pos);
                }

                int insertPos = -pos - 1;

                if(insertPos == 0) {
                    //extend at the beginning
                    double dv = divs[1] - divs[0];
                    int count = (int)Math.round((val - divs[0]) / dv);
                    return new Pair<>(divs[0] + dv*count, count);
                } else if(insertPos == divs.length) {
                    //extend at the end
                    double dv = divs[divs.length-1] - divs[divs.length-2];
                    int count = (int)Math.round((val - divs[divs.length-1]) / dv);
                    return new Pair<>(divs[divs.length-1] + dv*count, count + (divs.length-1));
                } else {
                    double v1 = divs[insertPos-1];
                    double v2 = divs[insertPos];
                    return (val - v1) < (v2 - val) ?
                        new Pair<>(v1, insertPos-1) : new Pair<>(v2, insertPos);
                }
            }

            /**
             * min and max are line indices; cells run from min to max-1, so max is decremented
             * first and an empty range throws ManipException. Missing cells before index 0 repeat
             * the first width, and those past the end repeat the last. For widths a,b,c with lines
             * -2 and 5, the result is a,a,a,b,c,c,c, which is seven cells.
             */
            private static UnitDouble[] trimDivs(UnitDouble[] divs, int min, int max)
                throws ManipException {
                // An axis with no cells is returned unchanged, whatever indices were snapped.
                if(divs.length == 0) {
                    return divs;
                }

                if(--max < min) {
                    throw new ManipException();
                }

                List<UnitDouble> newDivs = new ArrayList<>();
                if(min < 0) {
                    int num = Math.min(max, -1) - min + 1;
                    for(int m=0; m < num; m++) {
                        newDivs.add(divs[0]);
                    }
                    min = 0;
                }
                for(int m=min; m <= Math.min(divs.length-1, max); m++) {
                    newDivs.add(divs[m]);
                }
                if(max >= divs.length) {
                    int num = max + 1 - Math.max(min, divs.length);
                    for(int m=0; m < num; m++) {
                        newDivs.add(divs[divs.length-1]);
                    }
                }
                return newDivs.toArray(new UnitDouble[newDivs.size()]);
            }
        }
    }

    /**
     * Each call wraps a new snapshot of the current corners and width arrays in a geometry node.
     */
    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getGridGeom());
    }

    public IGeom getGridGeom() {
        return new GridGeom(d_minPoint, d_maxPoint, d_x, d_y, d_z);
    }

    /**
     * Flattens the node and applies its local geometry; the IGeom overload quietly ignores
     * anything that is not a GridGeom, so the grid stays unchanged in that case.
     */
    @Override
    public void setGeom(IGeomNode geom) {
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        if(geom instanceof GridGeom) {
            GridGeom gg = (GridGeom)geom;
            setGeom(gg.min, gg.max, gg.dx, gg.dy, gg.dz);
        }
    }

    /**
     * Uses the domain's default surface when the grid is attached, adds world-origin texture
     * coordinates, and draws faces in the grid's own color, or in that surface's color when the
     * grid has none.
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        Surface surf = null;
        if(getDomain() != null) {
            surf = getDomain().getSimParams().getMisc().getSurfDefault();
        }
        IGeomNode geom = getGeom();

        PlanarCoordMapper texGen = TexCoordGenerator.newGenerator(
            geom, TexOrigin.DEF_WORLD);
        IPropertySet elements = Elements.newElements("teciuv0x193fa", texGen);
        geom = geom.applyLocalElements(elements);

        Color color = resolveColor(getColor(), surf);

        return new DisplayGeom(geom, new IPrimProps.Face(color, surf, 2));
    }

    private static Color resolveColor(Color c, Surface s) {
        if(c != null) return c;
        return s.getColor();
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    /**
     * Fires only on an actual change, and with the visibility event kind that update excludes, so
     * hiding a grid does not make other grids re-fire.
     */
    @Override
    public void setVisible(boolean visible) {
        if(d_visible != visible) {
            d_visible = visible;
            changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
        }
    }
    
    public TexOrigin getTextureOrigin() {
        return TexOrigin.DEF_WORLD;
    }

    /**
     * A missing note reads as an empty string, never null.
     */
    @Override
    public String getFYI() {
        return d_fyi == null ? "" : d_fyi;
    }

    @Override
    public void setFYI(String fyi) {
        d_fyi = fyi;
        changedEvt();
    }

    /**
     * The volume comes from the two corners alone; the cell widths do not enter into it.
     */
    public UnitDouble getVolume() {
        return Util.calcVolume(d_minPoint, d_maxPoint);
    }

    public boolean syncTimeStep() {
        return d_syncTimeStep;
    }

    public void setSyncTimeStep(boolean sync) {
        d_syncTimeStep = sync;
        changedEvt();
    }

    @Override
    public void setColor(Color c) {
        d_color = c;
        changedEvt();
    }
    
    @Override
    public Color getColor() {
        return d_color;
    }
    
    /**
     * The evacuation setters fire a change event only when the value differs.
     */
    public void setEvacuation(boolean flag) {
        if (d_evacuation != flag) {
            d_evacuation = flag; 
            changedEvt();
        }
    }

    public boolean getEvacuation() {
        return d_evacuation;
    }

    public void setEvacHumans(boolean flag) {
        if (d_evacHumans != flag) {
            d_evacHumans = flag; 
            changedEvt();
        }
    }

    public boolean getEvacHumans() {
        return d_evacHumans;
    }
    
    public void setEvacZOffset(UnitDouble ud) {
        // The check compares references, so a new UnitDouble with the same value still counts as a
        // change.
        if (d_evacZOffset != ud) {
            d_evacZOffset = ud;
            changedEvt();
        }
    }
    
    public UnitDouble getEvacZOffset() {
        return d_evacZOffset;
    }

    /**
     * The superclass clone is shallow; imprinting then gives the clone its own width arrays
     * instead of sharing this grid's arrays.
     */
    @Override
    public Object clone() {
        Grid clone = (Grid)super.clone();
        clone.imprint(this);
        return clone;
    }

    /**
     * Holds the grid to change plus detached copies of its state before and after. perform
     * imprints the after copy onto the target and returns the same operation with the two copies
     * swapped, so undo and redo just alternate between the two imprints.
     */
    private static class RefineGridOp implements UndoFramework.UndoOp {
        private final Grid d_target;
        private final Grid d_original;
        private final Grid d_refined;

        public RefineGridOp(Grid target, double factor) {
            d_target = target;
            d_original = new Grid(target.getName());
            d_original.imprint(target);
            d_refined = new Grid(target.getName());
            d_refined.imprint(target);

            // Factors of 1 or more are rounded to a whole split count, so 2.4 splits each cell in
            // two; smaller factors coarsen instead.
            if (1.0<=factor) {
                d_refined.refine((int) Math.round(factor));
            } else {
                d_refined.coarsen(factor);
            }
        }

        private RefineGridOp(Grid target, Grid orignal, Grid refined) {
            d_target = target;
            d_original = orignal;
            d_refined = refined;
        }

        @Override
        public UndoFramework.UndoOp perform() {
            d_target.imprint(d_refined);
            return new RefineGridOp(d_target, d_refined, d_original);
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }

    /**
     * The change is applied at once, and the inverse operation that perform returns is what the
     * undo session records.
     */
    public void taskRefine(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, double factor) {
        undo.insertEntry(new RefineGridOp(this, factor).perform());
    }

    /**
     * Each axis is rebuilt as uniform cells whose count is the old count times the factor,
     * rounded, but never below three or the old count, whichever is smaller. For example, 50 cells
     * at 0.5 give 25, and 4 cells at 0.1 give 3. Any non-uniform spacing is lost.
     */
    private void coarsen(double factor) {
        int minDivsOnAxis = 3;
        
        d_x = makeUniformDivisions(
                getRefinedDivisionsN(getXDivisions().length, minDivsOnAxis, factor), 
                getMinPoint().xu(),
                getMaxPoint().xu()
        );
        d_y = makeUniformDivisions(
                getRefinedDivisionsN(getYDivisions().length, minDivsOnAxis, factor), 
                getMinPoint().yu(),
                getMaxPoint().yu()
        );
        d_z = makeUniformDivisions(
                getRefinedDivisionsN(getZDivisions().length, minDivsOnAxis, factor), 
                getMinPoint().zu(),
                getMaxPoint().zu()
        );
        
        changedEvt();
    }

    /**
     * Splits every cell on every axis into the same number of equal parts, so non-uniform spacing
     * keeps its proportions.
     */
    private void refine(int cellsPerDiv) {
        d_x = getRefinedDivisions(getXDivisions(), cellsPerDiv);
        d_y = getRefinedDivisions(getYDivisions(), cellsPerDiv);
        d_z = getRefinedDivisions(getZDivisions(), cellsPerDiv);
        
        changedEvt();
    }
    
    /**
     * Each width is replaced by cellsPerDiv copies of its share: widths [0.2, 0.4] split by 2
     * become [0.1, 0.1, 0.2, 0.2]. One UnitDouble instance fills each run.
     */
    private static UnitDouble[] getRefinedDivisions(UnitDouble[] divs, int cellsPerDiv) {
        assert 0 < cellsPerDiv;
        UnitDouble[] refined = new UnitDouble[divs.length * cellsPerDiv];
        for (int i = 0; i < divs.length; i++) {
            UnitDouble div = divs[i];
            UnitDouble refDiv = new UnitDouble(div.getValueNoUnit() / cellsPerDiv, div.getUnit());
            int insertAt = i * cellsPerDiv;
            Arrays.fill(refined, insertAt, insertAt + cellsPerDiv, refDiv);
        }
        return refined;
    }

    /**
     * The lower bound is capped at the original count, so an axis with fewer than three cells is
     * never asked for more cells than it had.
     */
    private int getRefinedDivisionsN(int origDivs, int minDivs, double factor) {
        minDivs = Math.min(origDivs, minDivs);
        
        return (int) Math.round(Math.max(minDivs, origDivs * factor));
    }

    /**
     * The restore copy is a fresh grid with the same name and every field imprinted from this one.
     */
    @Override
    public Grid getRestoreObject() {
        return IImprintable.imprintOn(new Grid(getName()), this);
    }

    /**
     * Copies every field from another grid while updates are paused, then resumes and fires a
     * single change event. The width arrays are new arrays holding the same elements, and the tag
     * set, corners and props objects are shared. A non-Grid argument only trips the assertion and
     * otherwise changes nothing.
     */
    @Override
    public void imprint(IGridObj refObject) {
        if (refObject instanceof Grid) {
            Grid refGrid = (Grid) refObject;
            assert this!=refGrid;
            pauseUpdates(false);
            d_fyi = refGrid.d_fyi;
            setName(refGrid.getName());
            d_minPoint = refGrid.d_minPoint;
            d_maxPoint = refGrid.d_maxPoint;
            d_x = new UnitDouble[refGrid.d_x.length];
            for (int m = 0; m < refGrid.d_x.length; m++) {
                d_x[m] = refGrid.d_x[m];
            }
            d_y = new UnitDouble[refGrid.d_y.length];
            for (int m = 0; m < refGrid.d_y.length; m++) {
                d_y[m] = refGrid.d_y[m];
            }
            d_z = new UnitDouble[refGrid.d_z.length];
            for (int m = 0; m < refGrid.d_z.length; m++) {
                d_z[m] = refGrid.d_z[m];
            }
            d_color = refGrid.d_color;
            d_syncTimeStep = refGrid.d_syncTimeStep;
            d_evacuation = refGrid.d_evacuation;
            d_evacHumans = refGrid.d_evacHumans;
            d_evacZOffset = refGrid.d_evacZOffset;
            d_customProps = refGrid.d_customProps;
            d_tags = refGrid.d_tags;
            setForceWrite(refGrid.isForceWrite());
            resumeUpdates();
            changedEvt();
        } else {
            assert false;
        }
    }
    
    /**
     * Grids are equal when their widths match element by element and their name, tags (compared by
     * identity), color, time-step flag and corners match. Notes, visibility, evacuation settings
     * and custom props are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Grid)) return false; 
        
        Grid g = (Grid) o;

        if (!(d_x.length==g.d_x.length && d_y.length==g.d_y.length && d_z.length==g.d_z.length)) return false;
        for (int m=0; m<d_x.length; m++) {
           if (!d_x[m].equals(g.d_x[m])) return false; 
        }
        for (int m=0; m<d_y.length; m++) {
            if (!d_y[m].equals(g.d_y[m])) return false; 
        }
        for (int m=0; m<d_z.length; m++) {
            if (!d_z[m].equals(g.d_z[m])) return false; 
        }
        
        boolean equal = getName().equals(g.getName()) 
            && eltabex.util.Util.identitySetsEqual( getTags(), g.getTags() )
            && ( d_color == null ? g.d_color == null : d_color.equals(g.d_color) ) 
            && d_syncTimeStep==g.d_syncTimeStep 
            && ( d_minPoint == null ? g.d_minPoint == null : d_minPoint.equals(g.d_minPoint) )
            && ( d_maxPoint == null ? g.d_maxPoint == null : d_maxPoint.equals(g.d_maxPoint) )
            ;
        
        return equal;
    }
    
    /**
     * Widths are computed in meters as (max - min) / numDivs, and one instance fills every slot.
     * For example, 0 to 10 m in 50 cells gives 0.2 m each. A count of zero yields an empty array,
     * and a negative count throws.
     */
    public static UnitDouble[] makeUniformDivisions(int numDivs, UnitDouble min, UnitDouble max) {
        UnitDouble[] divs = new UnitDouble[numDivs];
        Unit u = SI.METER;
        double width = (max.getValue(u) - min.getValue(u)) / numDivs;
        Arrays.fill(divs, new UnitDouble(width, u));
        return divs;
    }

    @Override
    public UnitPoint3D getMinPoint() {
        return d_minPoint;
    }
    
    @Override
    public UnitPoint3D getMaxPoint() {
        return d_maxPoint;
    }
    
    public UnitDouble[] getXDivisions() {
        return d_x;
    }

    /**
     * Returns only the first cell's width, which stands for the whole axis only when the spacing
     * is uniform; an axis with no cells gets the default size.
     */
    public UnitDouble getXDivisionLength() {
        if(d_x.length > 0) {
            return d_x[0];
        }
        return new UnitDouble(DEFAULT_CELL_SIZE, Geometry.LU);
    }

    public UnitDouble[] getYDivisions() {
        return d_y;
    }

    public UnitDouble getYDivisionLength() {
        if(d_y.length > 0) {
            return d_y[0];
        }
        return new UnitDouble(DEFAULT_CELL_SIZE, Geometry.LU);
    }

    public UnitDouble[] getZDivisions() {
        return d_z;
    }

    public UnitDouble getZDivisionLength() {
        if(d_z.length > 0) {
            return d_z[0];
        }
        return new UnitDouble(DEFAULT_CELL_SIZE, Geometry.LU);
    }
    
    /**
     * The total is the product of the three per-axis cell counts.
     */
    public long getNumCells() {
        return getXDivisions().length * getYDivisions().length * getZDivisions().length;
    }
    
    /**
     * Builds the grid lines as running sums of the widths starting at minPos, giving one more
     * entry than there are cells. For example, min 0 with widths [0.5, 0.5, 1] gives [0, 0.5, 1,
     * 2]. The last entry comes from the sum, not from maxPos.
     */
    private static UnitDouble[] convertDivisionsToPositions(UnitDouble minPos, 
                                                            UnitDouble maxPos, 
                                                            UnitDouble[] divisions) {
        UnitDouble[] positions = new UnitDouble[divisions.length + 1];
        positions[0] = minPos;

        for(int i = 1; i < positions.length; i++) {
            positions[i] = positions[i - 1];
            positions[i] = positions[i].add(divisions[i - 1]);
        }

        return positions;
    }

    /**
     * Same running sums as plain doubles in Geometry.LU, which is the form the drag handles
     * binary-search.
     */
    private static double[] convertDivisionsToDoublePositions(UnitDouble minPos,
        UnitDouble maxPos, UnitDouble[] divisions) {

        double[] positions = new double[divisions.length + 1];
        positions[0] = minPos.getValue(Geometry.LU);

        for(int i = 1; i < positions.length; i++) {
            positions[i] = positions[i - 1];
            positions[i] += divisions[i - 1].getValue(Geometry.LU);
        }
        return positions;
    }

    // axis: 0 = X, 1 = Y, anything else = Z
    public UnitDouble[] getLinePositions(int axis) {
        switch(axis) {
        case 0:
            return getXLinePositions();
        case 1:
            return getYLinePositions();
        default:
            return getZLinePositions();
        }
    }
    
    public UnitDouble[] getXLinePositions() {       
        return convertDivisionsToPositions(d_minPoint.xu(), 
                                           d_maxPoint.xu(), 
                                           d_x);
    }
    
    public UnitDouble[] getYLinePositions() {
        return convertDivisionsToPositions(d_minPoint.yu(),
                                           d_maxPoint.yu(),
                                           d_y);
    }
    
    public UnitDouble[] getZLinePositions() {
        return convertDivisionsToPositions(d_minPoint.zu(),
                                           d_maxPoint.zu(),
                                           d_z);
    }
    
    /**
     * The name doubles as the identifier, so it is only as unique as the grid names are.
     */
    public String getUniqueID() {
        return getName();
    }

    public int getCellCount() {
        return d_x.length * d_y.length * d_z.length;
    }

    /**
     * Reports the first width on each axis. An entry of uniform is set to false when its axis has
     * uneven widths, but it is never set to true, so the caller must fill the array with true
     * beforehand.
     */
    public UnitPoint3D getCellSize(boolean[] uniform) {
        return new UnitPoint3D(
            getDivisionSize(getXDivisions(), uniform, 0),
            getDivisionSize(getYDivisions(), uniform, 1),
            getDivisionSize(getZDivisions(), uniform, 2));
    }

    /**
     * Any width differing from the first by more than 1e-6 m marks the axis as non-uniform and
     * stops the scan. An axis with no cells fails at divs[0].
     */
    private UnitDouble getDivisionSize(UnitDouble[] divs, boolean[] uniform, int dir) {
        double tol = 1e-6;
        UnitDouble ud0 = divs[0];
        for(UnitDouble div : divs) {
            if(tol < ud0.diff(div).getValue(SI.METER)) {
                uniform[dir] = false;
                return ud0;
            }
        }
        return ud0;
    }

    @Override
    public void getAll(Consumer<Object> result, IIsectFilter filter) { }

    @Override
    public String toString() {
        return String.format("Grid[name=%s]", getName());
    }

    /**
     * The grid offers a single custom record type, and setCustomFDSProps stores the given props
     * whatever record type is passed.
     */
    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) {
        recTypes.add("MESH");
    }

    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props) {
        d_customProps = props;
        changedEvt();
    }

    @Override
    public CustomFDSProps getCustomFDSProps(String recType) {
        return d_customProps;
    }
}
